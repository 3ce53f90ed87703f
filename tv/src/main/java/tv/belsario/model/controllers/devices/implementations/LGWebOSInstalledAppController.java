/*
 * Drives a WebOS TV for an app that has to be installed on it, sending every device command
 * through one WebOSController built from the device's LG_WEBOS service. At construction it
 * requests the device OS version, which sets the pairing PIN length, and silently reconfirms an
 * earlier pairing. Install queries, the app-store launch, install confirmation and install polling
 * go straight to the WebOSController. launchApp wakes the TV and then launches the installed app
 * whatever the wake outcome, adding this device's unique id to the launch parameters.
 */
package tv.belsario.model.controllers.devices.implementations;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.model.controllers.devices.base.WebSocketMetricsSubscriber;
import tv.belsario.model.controllers.services.common.wsprocessor.WebSocketMetricsListener;
import tv.belsario.model.controllers.services.webos.WebOSController;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.sdkutils.Version;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.JSONReader;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class LGWebOSInstalledAppController extends DeviceController
        implements WebSocketMetricsSubscriber {
    public static final String LOG_TAG = "LGWebOSInstalledAppController";

    public WebOSController mWebOSController;
    public ScreenDeviceConfig mScreenDeviceConfig;

    /**
     * Key under which launchInstalledApp sends this device's unique id to the TV app.
     */
    public static final String LG_WEBOS_LAUNCH_PARAM_KEY = "deviceid";

    public static final String LG_WEB_OS_WAKE_UP_KEY_FALLBACK = "0";
    public static final String MINIMUM_LG_WEB_OS_VERSION_FALLBACK = "4.1.0";

    /**
     * Filled in asynchronously by requestLGWebOSVersion; it stays null until the reply arrives and
     * is empty if the reply lacks a version.
     */
    public String mDeviceWebOSVersion;

    public LGWebOSInstalledAppController(DeviceInstance instance) {
        super(instance);
        mScreenDeviceConfig = instance.getConfig();
        // The LG_WEBOS entry of the service map is cast to SSDPServiceInstance; an entry of
        // another type throws ClassCastException here.
        mWebOSController = new WebOSController(mScreenDeviceConfig,
                (SSDPServiceInstance) instance.mServices.get(ServiceType.LG_WEBOS));

        // Ping the WebOS device for its version right away
        requestLGWebOSVersion();

        // Reconfirm pairing as soon as we create a controller instance
        reconfirmPairingWithoutPrompt();

    }

    // ---------------------------------------------------------------------------
    // Instance methods --------------------------------------------------------------
    // ---------------------------------------------------------------------------

    @Override
    public int getResponsivenessCheckLevel() {
        return 0;
    }

    // ---------------------------------------------------------------------------
    // App Running and App installed API
    // ---------------------------------------------------------------------------

    @Override
    public void isAppRunning(final ICommandCallback<Boolean> appRunningCB) {
        // cmdIsThisAppRunning takes no app id, so which app it checks is decided inside the
        // WebOSController.
        mWebOSController.cmdIsThisAppRunning(appRunningCB);
    }

    @Override
    public int getNumberOfPairingDigits() {
        try {
            // Example: with version "5.0.0" against minimum "4.1.0" the PIN has 8 digits, while
            // "3.5.0" gives the base class count. An IllegalArgumentException from the comparison
            // is logged and falls back to the base count.
            return (Version.isAGreaterThanOrEqualToB(mDeviceWebOSVersion, getMinimumLGWebOSVersionFor8digitPin())) ? 8 : super.getNumberOfPairingDigits();
        } catch (IllegalArgumentException e) {
            Logger.w(LOG_TAG, e.getMessage());
        }
        return super.getNumberOfPairingDigits();

    }

    @Override
    public void checkPairing(
            final ICommandCallback<Boolean> pairingCheckCB) {
        mWebOSController.cmdCheckPairingKey(pairingCheckCB);
    }

    @Override
    public void confirmPairing(String pinCode,
                               final ICommandCallback<Boolean> pairingConfirmCB) {
        Logger.v(LOG_TAG, "Confirming pin");
        mWebOSController.cmdConfirmPairingKey(pinCode, pairingConfirmCB);
    }

    /**
     * Called from the constructor and from isAppInstalled when the controller is not connected.
     * The outcome is only logged, and nothing is passed back to callers.
     */
    public void reconfirmPairingWithoutPrompt() {
        mWebOSController.reconfirmPairingWithoutPrompt(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                // Both a null reply and false are logged as not paired.
                if (aBoolean != null && aBoolean) {
                    Logger.v(LOG_TAG, "Successfully reconfirmed pairing");
                } else {
                    Logger.v(LOG_TAG, "Not paired");
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.e(LOG_TAG, "Failure in reconfirming pairing");
            }
        });
    }

    // ---------------------------------------------------------------------------
    // App installation API
    // ---------------------------------------------------------------------------

    @Override
    public boolean requiresAppInstall() {
        return true;
    }

    @Override
    public void isAppInstalled(
            final ICommandCallback<Boolean> appInstalledCB) {

        // If controller is not in a connected state, try to reconnect
        if (!mWebOSController.isConnected()) {
            // The reconfirmation is asynchronous and is not awaited, so the availability query
            // below is sent right away.
            reconfirmPairingWithoutPrompt();
        }

        mWebOSController.cmdIsAppAvailable(appInstalledCB);
    }

    @Override
    public boolean canLaunchAppStore() {
        // Reads controllerInfo.canLaunchAppStore from the device config JSON, passing true as the
        // fallback argument.
        return JSONReader.getBoolean(mScreenDeviceConfig.mJson,
                "controllerInfo.canLaunchAppStore", true);
    }

    @Override
    public void launchAppStore(
            final ICommandCallback<Boolean> appInstallCB) {
        mWebOSController.cmdLaunchAppStoreAndWaitForRunning(appInstallCB);
    }

    @Override
    public boolean canConfirmAppInstall() {
        // Reads controllerInfo.canConfirmAppInstall from the device config JSON, passing true as
        // the fallback argument.
        return JSONReader.getBoolean(mScreenDeviceConfig.mJson,
                "controllerInfo.canConfirmAppInstall", true);
    }

    @Override
    public void confirmAppInstall(final ICommandCallback<Boolean> cb) {
        mWebOSController.cmdConfirmAppInstall(cb);
    }

    @Override
    public void pollAppInstalled(final ICommandCallback<Boolean> cb) {
        mWebOSController.cmdPollAppInstalled(cb);
    }

    @Override
    public void cancelAppInstall(final ICommandCallback<Boolean> cb) {
    }

    // ---------------------------------------------------------------------------
    // App launch API
    // ---------------------------------------------------------------------------

    @Override
    public boolean launchApp(final HashMap<String, String> params, boolean forceLaunch,
                             final IAppConnectionController.IAppConnectionCallback appConnectionCB) {
        Logger.v(LOG_TAG, "Waking up TV");
        String wakeUpKey = getWakeUpKey();
        // The wake result is ignored: both success and failure go on to launchInstalledApp, so a
        // launch is tried even when the wake fails. The caller's callback is captured here rather
        // than stored in a field, so overlapping launches each keep their own callback.
        mWebOSController.cmdWakeUp(wakeUpKey, false, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isAwake) {
                launchInstalledApp(params, forceLaunch, appConnectionCB);
            }

            @Override
            public void onFailure(BelsarioError error) {
                launchInstalledApp(params, forceLaunch, appConnectionCB);
            }
        });

        // Returns true before any outcome is known; the real result comes only through
        // appConnectionCB.
        return true;
    }

    // ---------------------------------------------------------------------------
    // Metrics subscriber
    // ---------------------------------------------------------------------------

    @Override
    public void setListener(@NonNull WebSocketMetricsListener metricsListener) {
        mWebOSController.setListener(metricsListener);
    }

    // ---------------------------------------------------------------------------
    // Helper methods
    // ---------------------------------------------------------------------------

    public final void requestLGWebOSVersion() {
        mWebOSController.getDeviceInfo(new ICommandCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                if (response != null) {
                    mDeviceWebOSVersion = parseDeviceOSVersion(response);
                    Logger.d(LOG_TAG, "Requested LG WebOS version: " + mDeviceWebOSVersion);
                } else {
                    Logger.e(LOG_TAG, "Error requesting LG WebOS version: empty response");
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                String message = (error != null) ? error.getLocalizedMessage() : "Unknown error";
                Logger.e(LOG_TAG, "Failure requesting LG WebOS version: " + message);
            }
        });
    }

    public final String parseDeviceOSVersion(JSONObject payload) {
        String deviceOSVersion = "";
        JSONObject pyld = payload.optJSONObject("payload");
        // Returns "" when the "payload" object is missing, and optString also yields "" when
        // "deviceOSVersion" is absent.
        if (pyld != null) deviceOSVersion = pyld.optString("deviceOSVersion");

        return deviceOSVersion;
    }

    public final String getMinimumLGWebOSVersionFor8digitPin() {
        String minVersion;
        try {
            // Any exception in the config chain selects the fallback "4.1.0".
            minVersion = ConfigManager.getInstance().getSystemConfig().getLGWebOSVersionFor8DigitPinCode();
        } catch (Exception exc) {
            minVersion = MINIMUM_LG_WEB_OS_VERSION_FALLBACK;
        }

        Logger.v(LOG_TAG, String.format(Locale.US, "Using version %s as minimum for 8 digit pairing", minVersion));

        return minVersion;
    }

    public final String getWakeUpKey() {
        String wakeUpKey;
        try {
            // Any exception in the config chain selects the fallback key "0".
            wakeUpKey = ConfigManager.getInstance().getSystemConfig().getLGWebOSWakeUpKey();
        } catch (Exception exc) {
            wakeUpKey = LG_WEB_OS_WAKE_UP_KEY_FALLBACK;
        }

        return wakeUpKey;
    }

    public final void launchInstalledApp(final HashMap<String, String> params, boolean forceLaunch,
                                    final IAppConnectionController.IAppConnectionCallback appConnectionCB) {
        Logger.v(LOG_TAG, "Invoking launchInstalledApp ...");
        HashMap<String, String> inParams = params;
        // A null map is replaced with a new one; otherwise the caller's own map gets the device id
        // added in place.
        if (inParams == null) {
            inParams = new HashMap<>();
        }
        String deviceIDParamKey = LG_WEBOS_LAUNCH_PARAM_KEY;
        inParams.put(deviceIDParamKey, mDeviceInstance.mBelsarioUniqueDeviceID);
        // This uses cmdLaunchApp for the installed app, where the web-app controller uses
        // cmdLaunchWebApp.
        mWebOSController.cmdLaunchApp(inParams, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean obj) {
                // Success is reported as soon as the launch command succeeds; no sync check
                // follows.
                Logger.v(LOG_TAG, "App launched, waiting for hello rsp");
                if (appConnectionCB != null) {
                    appConnectionCB.onConnectionSuccess();
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.w(LOG_TAG, "Could not launch app!");
                if (appConnectionCB != null) {
                    appConnectionCB.onConnectionFailure(error);
                }
            }
        });
    }
}
