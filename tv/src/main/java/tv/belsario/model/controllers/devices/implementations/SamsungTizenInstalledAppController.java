/*
 * Controls a Samsung Tizen installed app through a single MSF controller. The running check, the
 * installed check, the app store launch and install polling each map to one MSF command. Install
 * confirmation is switched off, and confirm and cancel do nothing. launchApp first asks whether
 * the app is running and launches it through launch() only when needed. The launch result is
 * reported through the callback kept in mConnectionCallback, which stays set after reporting.
 */
package tv.belsario.model.controllers.devices.implementations;

import androidx.annotation.NonNull;

import java.util.HashMap;

import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.model.controllers.devices.base.WebSocketMetricsSubscriber;
import tv.belsario.model.controllers.services.common.wsprocessor.WebSocketMetricsListener;
import tv.belsario.model.controllers.services.samsungmsf.MSFController;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.services.MSFServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.JSONReader;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class SamsungTizenInstalledAppController extends DeviceController implements WebSocketMetricsSubscriber {

    public static final String LOG_TAG = "SamsungTizenInstalledAppController";


    public MSFController               mMSFController;
    public IAppConnectionController.IAppConnectionCallback      mConnectionCallback;
    /**
     * Kept so canLaunchAppStore can read flags from the device config JSON.
     */
    public ScreenDeviceConfig          mScreenDeviceConfig;

    public SamsungTizenInstalledAppController(DeviceInstance deviceInstance) {

        super(deviceInstance);

        mScreenDeviceConfig = deviceInstance.getConfig();
        String appStoreID = deviceInstance.getConfig().mAppStoreId;
        // The service map entry is cast to MSFServiceInstance; any other type throws
        // ClassCastException.
        mMSFController = new MSFController(
                appStoreID,
                (MSFServiceInstance) deviceInstance.mServices.get(ServiceType.SAMSUNG_MSF));
    }

    @Override
    public int getResponsivenessCheckLevel() {
        return 1;
    }

    @Override
    public void isAppRunning(ICommandCallback<Boolean> callback) {
        mMSFController.cmdIsInstalledAppRunning(callback);
    }

    @Override
    public void isAppInstalled(ICommandCallback<Boolean> callback) {
        mMSFController.cmdIsAppAvailable(callback);
    }

    @Override
    public boolean canLaunchAppStore() {
        return JSONReader.getBoolean(mScreenDeviceConfig.mJson, "controllerInfo.canLaunchAppStore", true);
    }

    @Override
    public void launchAppStore(ICommandCallback<Boolean> callback) {
        mMSFController.cmdLaunchAppStore(callback);
    }

    @Override
    public boolean canConfirmAppInstall() {
        // No need to confirm the install for Samsung Tizen
        return false;
    }

    /**
     * Does nothing and never calls the callback; canConfirmAppInstall returning false keeps this
     * step out of the flow.
     */
    @Override
    public void confirmAppInstall(ICommandCallback<Boolean> callback) {

    }

    @Override
    public void pollAppInstalled(final ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, "Polling for app install success");
        mMSFController.cmdPollAppInstalled(callback);
    }

    /**
     * Does nothing and never calls the callback.
     */
    @Override
    public void cancelAppInstall(ICommandCallback<Boolean> callback) {

    }

    @Override
    public boolean launchApp(HashMap<String,String> finalLaunchParams, boolean reconnect, final IAppConnectionController.IAppConnectionCallback callback) {
        // Stored so that launch(), which receives no callback, can report the launch result.
        mConnectionCallback = callback;

        // A non-null map from the caller is changed in place. put adds "deviceid", or replaces an
        // existing "deviceid" value with this device's unique ID.
        if (finalLaunchParams == null) {
            finalLaunchParams = new HashMap<>();
        }
        finalLaunchParams.put("deviceid", mDeviceInstance.mBelsarioUniqueDeviceID);
        // The parameter was reassigned above, so it is not effectively final. The anonymous
        // callback needs this final copy of the reference.
        final HashMap<String,String> launchParams = finalLaunchParams;
        mMSFController.cmdIsInstalledAppRunning(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean running) {
                if (running) {
                    Logger.v(LOG_TAG, "App already running");
                    // Reports through the parameter without a null check, so callback must not be
                    // null on this path and on the reconnect path.
                    callback.onConnectionSuccess();
                } else {
                    if (reconnect) {
                        callback.onConnectionFailure(BelsarioError.newError("APP_NOT_RUNNING", "App is not running"));
                        return;
                    }

                    Logger.v(LOG_TAG, "App is not running, launching it...");
                    launch(launchParams);
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                // A failed state check does not abort. The app is launched even when reconnect is
                // true.
                Logger.v(LOG_TAG, "Failure on app state check, launching it...");
                launch(launchParams);
            }
        });

        // Returns at once; the outcome arrives later through the callback.
        return true;
    }

    @Override
    public void setListener(@NonNull WebSocketMetricsListener wsMetricsListener) {
        mMSFController.setListener(wsMetricsListener);
    }

    /**
     * Reports only through mConnectionCallback. If called before any launchApp has set it, the
     * result is only logged.
     */
    public final void launch(HashMap<String,String> launchParams) {
        mMSFController.cmdLaunchApp(launchParams, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean value) {
                Logger.v(LOG_TAG, "App launch successful");
                if (mConnectionCallback != null) {
                    mConnectionCallback.onConnectionSuccess();
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.w(LOG_TAG, "App launch failed");
                if (mConnectionCallback != null) {
                    mConnectionCallback.onConnectionFailure(error);
                }
            }
        });
    }
}
