/*
 * Controls a SmartCast device, which may need pairing before launch, through one
 * SmartcastController built from the device config and its VIZIOCAST service. App queries answer
 * at once with fixed values and never contact the device. Pairing checks and confirmations forward
 * to the SmartcastController, and requiresPairing reads the device config JSON, defaulting to
 * true. launchApp succeeds at once when only reconnecting, and otherwise sends a launch along with
 * the current pairing requirement, turning the Boolean reply into a connection success or failure.
 */
package tv.belsario.model.controllers.devices.implementations;

import java.util.HashMap;

import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.model.controllers.services.smartcast.SmartcastController;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.services.ServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.JSONReader;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Controller for Vizio SmartCast devices, which may require pairing before an app can be launched
 */
public class VizioSmartcastController extends DeviceController {

    public static final String LOG_TAG = "VizioSmartcastController";


    public SmartcastController mSmartcastController;
    /**
     * Kept so that requiresPairing can read the JSON later; it is also handed to the
     * SmartcastController.
     */
    public ScreenDeviceConfig mScreenDeviceConfig;

    public VizioSmartcastController(final DeviceInstance deviceInstance) {
        super(deviceInstance);

        mScreenDeviceConfig = deviceInstance.getConfig();
        // Passed through as found, so a device without a VIZIOCAST entry gives the controller a
        // null service.
        ServiceInstance viziocastService = deviceInstance.mServices.get(ServiceType.VIZIOCAST);
        mSmartcastController = new SmartcastController(mScreenDeviceConfig, viziocastService);
    }

    @Override
    public int getResponsivenessCheckLevel() {
        // Fixed level for this controller.
        return 0;
    }

    @Override
    public void isAppRunning(ICommandCallback<Boolean> callback) {
        // Always reports not running without asking the device; launchApp does not call this, so
        // launches are not blocked by it.
        callback.onSuccess(false);
    }

    @Override
    public void isAnyAppRunning(ICommandCallback<Boolean> callback) {
        callback.onSuccess(false);
    }

    @Override
    public void isAppInstalled(ICommandCallback<Boolean> callback) {
        // Always reports installed without asking the device.
        callback.onSuccess(true);
    }

    //-----Pairing Process

    @Override
    public boolean requiresPairing() {
        // A missing config and a missing or unreadable "controllerInfo.requiresPairing" key both
        // mean pairing is required.
        if (mScreenDeviceConfig == null)
            return true;
        else
            return JSONReader.getBoolean(mScreenDeviceConfig.mJson, "controllerInfo.requiresPairing", true);
    }

    @Override
    public int getNumberOfPairingDigits() {
        // Fixed code length for this device type, whatever the config says.
        return 4;
    }


    @Override
    public void checkPairing(ICommandCallback<Boolean> callback) {
        mSmartcastController.cmdCheckAndStartPairing(callback);
    }

    @Override
    public void confirmPairing(String pairingCode, ICommandCallback<Boolean> callback) {
        mSmartcastController.cmdConfirmPairing(pairingCode, callback);
    }


    //------App Launch Logic

    @Override
    public boolean launchApp(HashMap<String, String> params, boolean reconnectOnly, IAppConnectionController.IAppConnectionCallback callback) {
        // A reconnect is taken as successful with no call to the device.
        if (reconnectOnly) {
            if (callback != null) {
                callback.onConnectionSuccess();
            }
        } else {
            // requiresPairing() is evaluated at launch time, so a config change is seen by the
            // next launch.
            mSmartcastController.cmdAppLaunch(params, requiresPairing(), new ICommandCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean responseData) {
                    // Only a true reply means connected; false becomes a COMMAND_FAILED error,
                    // while a transport failure arrives through onFailure with its own error.
                    if (responseData) {
                        Logger.i(LOG_TAG, "App launched, waiting for hello rsp");
                        if (callback != null) {
                            callback.onConnectionSuccess();
                        }
                    } else {
                        Logger.e(LOG_TAG, "App launch failed");
                        if (callback != null) {
                            callback.onConnectionFailure(BelsarioError.newError("COMMAND_FAILED", "App launch failed"));
                        }
                    }
                }

                @Override
                public void onFailure(BelsarioError error) {
                    Logger.e(LOG_TAG, "Could not launch app!");
                    if (callback != null) {
                        callback.onConnectionFailure(error);
                    }
                }
            });
        }
        // Returns true on every path; the result is delivered only through the callback, which may
        // be null.
        return true;
    }

}
