/*
 * Controls a console through DIAL, creating the DIALController lazily: enableServiceControllers
 * builds it only when the DIAL service exists and has a non-empty control URL, and each entry
 * point calls it again so that a service that appears later gets picked up. launchApp first asks
 * isAppRunning; a running app counts as connected, otherwise the app is launched over DIAL unless
 * only a reconnect was asked for. With shouldUseRelaunchHackToGetAppStatus set, a running app is
 * relaunched and the launch result is reported as its status. The test constructor injects a
 * ConfigManager and a DIAL controller.
 */
package tv.belsario.model.controllers.devices.implementations;

import android.text.TextUtils;

import androidx.annotation.VisibleForTesting;

import java.util.HashMap;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.model.controllers.services.dial.DIALController;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class XboxOneController extends DeviceController {

    public static final String LOG_TAG = "XboxOneController";

    public DIALController mDialController;

    /**
     * When true, a running app is relaunched to confirm its state, and getResponsivenessCheckLevel
     * returns 1 instead of 3.
     */
    public boolean shouldUseRelaunchHackToGetAppStatus = false;

    public XboxOneController(final DeviceInstance deviceInstance) {
        super(deviceInstance);

        enableServiceControllers();
    }

    @VisibleForTesting
    public XboxOneController(final DeviceInstance deviceInstance, ConfigManager configManager, DIALController dialMock) {
        super(deviceInstance, configManager);

        // The injected controller is kept later on, because enableServiceControllers replaces only
        // a null controller.
        mDialController = dialMock;
    }

    public DIALController getDialController(){

        // Tries lazy creation first; the result can still be null when the DIAL service is absent
        // or has no control URL.
        enableServiceControllers();

        return mDialController;
    }

    @Override
    public int getResponsivenessCheckLevel() {
        if (shouldUseRelaunchHackToGetAppStatus) {
            return 1;
        } else {
            return 3;
        }
    }

    @Override
    public void isAppRunning(final ICommandCallback<Boolean> callback) {

        enableServiceControllers();

        // With no DIAL controller the query fails with DIAL_UNAVAILABLE, whereas isAppInstalled
        // answers false in the same case.
        if (mDialController == null) {
            callback.onFailure(BelsarioError.newError("DIAL_UNAVAILABLE", "DIAL service is not available"));
            return;
        }

        mDialController.cmdIsAppRunning(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isAppRunning) {
                // Example: with the flag set and a running app, the launch result is reported, so
                // a failed relaunch becomes onFailure rather than a false status; with the flag
                // clear, the DIAL answer is passed straight through.
                if (shouldUseRelaunchHackToGetAppStatus && isAppRunning) {
                    // Relaunch the app and report the result of the launch as the app status
                    HashMap<String, String> params;
                    // The relaunch sends only appid, taken from the inherited configManager, and
                    // no deviceid, unlike launchAppWithDIAL.
                    params = new HashMap<String, String>() {{
                        put("appid", configManager.getAppID());
                    }};
                    mDialController.cmdLaunchApp(params, new ICommandCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean result) {
                            Logger.v(LOG_TAG, "App launched");
                            callback.onSuccess(result);
                        }

                        @Override
                        public void onFailure(BelsarioError error) {
                            Logger.w(LOG_TAG, "App is not running");
                            callback.onFailure(error);
                        }
                    });
                } else {
                    callback.onSuccess(isAppRunning);
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.v(LOG_TAG, "App not installed");
                callback.onFailure(error);
            }
        });
    }

    @Override
    public void isAppInstalled(final ICommandCallback<Boolean> callback) {

        enableServiceControllers();

        if (mDialController == null) {
            // Without a DIAL controller the app counts as not installed, as for a failed query.
            callback.onSuccess(false);
            return;
        }

        mDialController.cmdIsAppAvailable(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isAppAvailable) {
                callback.onSuccess(isAppAvailable);
            }

            @Override
            public void onFailure(BelsarioError error) {
                // A failed query is reported as not installed, so callers of this method never
                // receive onFailure.
                callback.onSuccess(false);
            }
        });
    }


    @Override
    public boolean launchApp(final HashMap<String, String> params, final boolean reconnectOnly, final IAppConnectionController.IAppConnectionCallback callback) {

        // Reuses isAppRunning, so the relaunch flag and the DIAL_UNAVAILABLE failure both apply to
        // launches as well.
        isAppRunning(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean responseData) {
                if (responseData.booleanValue() == true) {
                    Logger.d(LOG_TAG, "App is already running");
                    callback.onConnectionSuccess();
                } else {
                    if (!reconnectOnly) {
                        Logger.d(LOG_TAG, "App is not running; launching it");
                        launchAppWithDIAL(params, callback);
                    } else {
                        // A reconnect never launches; a stopped app ends in APP_NOT_RUNNING.
                        callback.onConnectionFailure(BelsarioError.newError("APP_NOT_RUNNING", "Screen app is not running"));
                    }
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.v(LOG_TAG, "Could not check if app is running");
                callback.onConnectionFailure(error);
            }
        });

        // Returns true on every path; the outcome arrives only through the callback.
        return true;
    }


    @VisibleForTesting
    public void launchAppWithDIAL(HashMap<String, String> params, final IAppConnectionController.IAppConnectionCallback callback) {

        // A null map is replaced; a map from the caller is modified in place.
        if (params == null)
            params = new HashMap<>();

        // Sends the full unique device id, without the URN stripping that VizioController applies.
        params.put("deviceid", mDeviceInstance.mBelsarioUniqueDeviceID);

        // Reached through launchApp only after isAppRunning has succeeded, which needs a non-null
        // controller.
        mDialController.cmdLaunchApp(params, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                Logger.v(LOG_TAG, "App launched, waiting for hello rsp");
                callback.onConnectionSuccess();
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.w(LOG_TAG, "Could not launch app!");
                callback.onConnectionFailure(error);
            }
        });
    }

    public final void enableServiceControllers() {
        // Runs at most one creation; once a controller exists, later calls leave it as it is.
        if (mDialController == null) {
            // The DIAL service may be missing or have no control URL
            SSDPServiceInstance serviceInstance = (SSDPServiceInstance)mDeviceInstance.mServices.get(ServiceType.DIAL);
            // A null service or an empty control URL leaves the controller null, so callers must
            // handle that case.
            if (serviceInstance != null && !TextUtils.isEmpty(serviceInstance.mControlURL)) {
                String dialId = mDeviceInstance.getConfig().mDialName;
                mDialController = new DIALController(dialId, serviceInstance);
            }
        }
    }

}
