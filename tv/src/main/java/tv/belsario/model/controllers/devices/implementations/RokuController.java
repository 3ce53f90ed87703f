/*
 * Controls a Roku screen device through two protocol controllers. DIAL checks whether the app is
 * running and launches it. ECP sends remote keys, wakes the device, opens the app store and polls
 * the install state. The shared Roku config is read on each call to choose which controller
 * answers the installed check and whether a running app gets a wake-up; fixed defaults apply when
 * the config can't be read. launchApp stores its callback in a field, and each DIAL result path
 * reports through that field and then clears it.
 */
package tv.belsario.model.controllers.devices.implementations;

import androidx.annotation.VisibleForTesting;

import java.util.HashMap;

import tv.belsario.config.api.ConfigDBException;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.model.controllers.KeyCode;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.model.controllers.services.dial.DIALController;
import tv.belsario.model.controllers.services.ecp.ECPController;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.JSONReader;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class  RokuController extends DeviceController {

    public static final String LOG_TAG = "RokuController";

    public DIALController   mDIALController;
    public ECPController    mECPController;
    public ScreenDeviceConfig mScreenDeviceConfig;
    /**
     * Callback of the launch in progress. launchApp sets it, and each path sets it back to null
     * after reporting success or failure, so later completions find it null and report nothing.
     */
    public IAppConnectionController.IAppConnectionCallback    mConnectionCallback;

    public RokuController(DeviceInstance deviceInstance) {

        super(deviceInstance);

        mScreenDeviceConfig = deviceInstance.getConfig();

        // Both controllers take their app identifier from the device config and their service from
        // the device's service map. The casts throw ClassCastException if an entry is not an
        // SSDPServiceInstance; a missing entry passes the cast as null.
        mECPController = new ECPController(
                mScreenDeviceConfig.mAppStoreId,
                (SSDPServiceInstance) deviceInstance.mServices.get(ServiceType.ECP));
        mDIALController = new DIALController(
                mScreenDeviceConfig.mDialName,
                (SSDPServiceInstance) deviceInstance.mServices.get(ServiceType.DIAL));

    }

    /**
     * Lets tests inject prebuilt ECP and DIAL controllers instead of building them from the
     * device's services.
     */
    @VisibleForTesting
    public RokuController(DeviceInstance deviceInstance, ECPController ecpController, DIALController dialController) {

        super(deviceInstance);

        mScreenDeviceConfig = deviceInstance.getConfig();
        mECPController = ecpController;
        mDIALController = dialController;

    }

    @Override
    public int getResponsivenessCheckLevel() {
        return 1;
    }

    @Override
    public void isAppRunning(ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, "isAppRunning invoked");
        mDIALController.cmdIsAppRunning(callback);
    }

    @Override
    public void isAnyAppRunning(ICommandCallback<Boolean> callback) {
        // "Any app running" is answered with the same DIAL check as this app.
        isAppRunning(callback);
    }

    @Override
    public void isAppInstalled(final ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, "isAppInstalled invoked");
        // Starts empty so that a ConfigDBException from the lookup falls through to the "dial"
        // default below.
        String appStatusMethod = "";
        try {
            appStatusMethod = ConfigManager.getInstance().getScreenDeviceConfig(DeviceType.ROKU.mConfigName).mAppStatusMethod;
        } catch (ConfigDBException e) {
            Logger.e(LOG_TAG, "Got ConfigDBException, config not fetched yet? ", e);
        }

        if (appStatusMethod == null || appStatusMethod.isEmpty()) {
            appStatusMethod = "dial";
        }

        // The comparison is case-sensitive. For example, "ecpanddial" or "v1" selects ECP, while
        // "dial", "ECP" or any other value selects DIAL.
        if (appStatusMethod.equals("ecpanddial") || appStatusMethod.equals("v1")) {
            Logger.v(LOG_TAG, "Using ECP to verify isAppInstalled");
            mECPController.cmdIsAppAvailable(callback);
        } else {
            Logger.v(LOG_TAG, "Using DIAL to verify isAppInstalled");
            mDIALController.cmdIsAppAvailable(callback);
        }
    }

    @Override
    public boolean canLaunchAppStore() {
        // Reads the canLaunchAppStore flag from the device config JSON, passing true as the
        // fallback value.
        return JSONReader.getBoolean(mScreenDeviceConfig.mJson, "controllerInfo.canLaunchAppStore", true);
    }

    @Override
    public void launchAppStore(final ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, "launchAppStore invoked");
        // Home is pressed first, and the app store is launched whether or not Home succeeded. Only
        // the app store result reaches the caller.
        mECPController.cmdSendKey(KeyCode.KEY_CODE_HOME, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean value) {
                mECPController.cmdLaunchAppStore(callback);
            }

            @Override
            public void onFailure(BelsarioError error) {
                mECPController.cmdLaunchAppStore(callback);
            }
        });
    }

    @Override
    public void confirmAppInstall(final ICommandCallback<Boolean> callback) {

        // The wake-up result is discarded. The delayed Select below runs regardless, and only its
        // result reaches the caller.
        mECPController.cmdWakeUp(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean value) {
            }

            @Override
            public void onFailure(BelsarioError error) {
            }
        });

        // Wait 2 seconds after the wakeup before sending select
        AsyncManager.runOnUIDelayed(new Runnable() {
            @Override
            public void run() {
                mECPController.cmdSendKey(KeyCode.KEY_CODE_SELECT, callback);
            }
        }, 2000);

    }

    @Override
    public void pollAppInstalled(final ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, "Polling for app install success");
        mECPController.cmdPollAppInstalled(callback);
    }

    @Override
    public void cancelAppInstall(ICommandCallback<Boolean> callback) {
        // Cancelling the install is done by pressing Home on the device.
        mECPController.cmdSendKey(KeyCode.KEY_CODE_HOME, callback);
    }

    @Override
    public boolean launchApp(HashMap<String, String> params, boolean reconnect, final IAppConnectionController.IAppConnectionCallback callback) {

        Logger.v(LOG_TAG, "launchApp invoked");

        mConnectionCallback = callback;

        // Three outcomes. If the app is running, it gets a wake-up and success is reported. If it
        // is not running and this is a reconnect, failure is reported. Otherwise the app is
        // launched through DIAL, and that result arrives later through mConnectionCallback.
        isAppRunning(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isRunning) {
                if (isRunning) {
                    wakeupApp();
                    Logger.v(LOG_TAG, "Roku app is already running");
                    if (mConnectionCallback != null) {
                        mConnectionCallback.onConnectionSuccess();
                        mConnectionCallback = null;
                    }
                } else {
                    if (reconnect) {
                        // Reports through the parameter, not the field. No launch is tried when
                        // reconnecting to an app that is not running.
                        callback.onConnectionFailure(BelsarioError.newError("GENERIC_ERROR", "App is not running"));
                        return;
                    }

                    Logger.v(LOG_TAG, "Roku app is not running; launching it");
                    launchAppWithDIAL(params);
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.v(LOG_TAG, "Roku app - failed to launch!");
                if (mConnectionCallback != null) {
                    mConnectionCallback.onConnectionFailure(error);
                    mConnectionCallback = null;
                }
            }
        });

        // Returns at once; the real outcome arrives only through the callback.
        return true;
    }

    @Override
    public void sendKey(KeyCode key, ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, "sendKey with key = " + key);
        mECPController.cmdSendKey(key, callback);
    }

    /**
     * Sends a wake-up only when the configured method is "ecp" in any case. For example, "ECP"
     * wakes the app, while an empty value becomes "none" and is skipped. The ECP call gets a null
     * callback, so its result is never seen here.
     */
    public final void wakeupApp() {
        String appWakeupMethod = "";
        try {
            appWakeupMethod = ConfigManager.getInstance().getScreenDeviceConfig(DeviceType.ROKU.mConfigName).mAppWakeupMethod;
        } catch (ConfigDBException e) {
            Logger.e(LOG_TAG, "Got ConfigDBException, config not fetched yet? ", e);
        }

        if (appWakeupMethod == null || appWakeupMethod.isEmpty()) {
            appWakeupMethod = "none";
        }

        if (appWakeupMethod.equalsIgnoreCase("ecp")) {
            Logger.v(LOG_TAG, "Using ECP to wakeup app");
            mECPController.cmdWakeUp(null);
        } else {
            Logger.v(LOG_TAG, "Ignoring app wakeup as the appWakeupMethod is " + appWakeupMethod);
        }
    }

    public final void launchAppWithDIAL(HashMap<String,String> launchParams) {
        Logger.i(LOG_TAG, "Launching Roku app using DIAL");
        // Null parameters become an empty map, so DIAL always receives a map.
        if (launchParams == null) {
            launchParams = new HashMap<>();
        }
        mDIALController.cmdLaunchApp(launchParams, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean value) {
                Logger.v(LOG_TAG, "Roku app launched successfully");
                if (mConnectionCallback != null) {
                    mConnectionCallback.onConnectionSuccess();
                    mConnectionCallback = null;
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.v(LOG_TAG, "Roku app launch failed, calling connection failure");
                if (mConnectionCallback != null) {
                    mConnectionCallback.onConnectionFailure(error);
                    mConnectionCallback = null;
                }
            }
        });
    }

}
