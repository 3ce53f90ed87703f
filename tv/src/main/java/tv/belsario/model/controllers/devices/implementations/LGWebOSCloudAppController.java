/*
 * Drives a WebOS TV for a web app that is never installed, so every install check reports true.
 * All device work is sent through one WebOSController built from the device's LG_WEBOS service,
 * and the device OS version is requested once at construction to pick the pairing PIN length.
 * launchApp stores the caller's callback in mConnectionCallback and starts an asynchronous chain:
 * wake the TV, ask whether the web app runs, then either launch it or poll the sync client once a
 * second. If sync does not connect within the poll limit, the app is launched anyway. Each step
 * reports its final outcome to the stored callback.
 */
package tv.belsario.model.controllers.devices.implementations;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.model.controllers.devices.base.WebSocketMetricsSubscriber;
import tv.belsario.model.controllers.services.common.wsprocessor.WebSocketMetricsListener;
import tv.belsario.model.controllers.services.sync.base.BaseSyncClient;
import tv.belsario.model.controllers.services.webos.WebOSController;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.sdkutils.Version;
import tv.belsario.sync.channel.factory.SyncChannelConfigFactory;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class LGWebOSCloudAppController extends DeviceController
        implements WebSocketMetricsSubscriber {
    public static final String LOG_TAG = "LGWebOSCloudAppController";

    /**
     * Wake-up key that getWakeUpKey returns when reading it from the system config throws.
     */
    public static final String LG_WEB_OS_WAKE_UP_KEY_FALLBACK = "0";
    /**
     * Minimum OS version that getMinimumLGWebOSVersionFor8digitPin returns when the config lookup
     * throws; a device at or above it gets an 8-digit PIN.
     */
    public static final String MINIMUM_LG_WEB_OS_VERSION_FALLBACK = "4.1.0";

    public WebOSController mWebOSController;
    /**
     * App id given to cmdIsAppRunning; it is set once in the constructor through
     * setWebOSCloudAppId.
     */
    public String webOSCloudAppId;

    public ScreenDeviceConfig mScreenDeviceConfig;
    /**
     * Filled in asynchronously by requestLGWebOSVersion, so it stays null until the device-info
     * reply arrives, and it is an empty string if that reply has no version.
     */
    public String mDeviceWebOSVersion;

    /**
     * Holds the caller's callback across the asynchronous wake, check and launch steps and the
     * poll task. Several paths set it to null after reporting so that no second report goes out. A
     * new launchApp call overwrites it.
     */
    public IAppConnectionController.IAppConnectionCallback mConnectionCallback;



    public LGWebOSCloudAppController(DeviceInstance instance) {
        super(instance);
        // Reads the package name through the inherited mDeviceInstance; setWebOSCloudAppId keeps a
        // built-in default id when that name is empty or starts with "tv.belsario".
        setWebOSCloudAppId(mDeviceInstance.getConfig().mPackageName);
        mScreenDeviceConfig = instance.getConfig();
        // The LG_WEBOS entry of the device's service map is cast to SSDPServiceInstance; an entry
        // of another type throws ClassCastException here.
        mWebOSController = new WebOSController(mScreenDeviceConfig,
                (SSDPServiceInstance) instance.mServices.get(ServiceType.LG_WEBOS));

        // Ping the WebOS device for its version right away
        requestLGWebOSVersion();
    }

    // ---------------------------------------------------------------------------
    // Instance methods --------------------------------------------------------------
    // ---------------------------------------------------------------------------

    @Override
    public int getResponsivenessCheckLevel() {
        return 0;
    }

    @Override
    public void isAppRunning(final ICommandCallback<Boolean> appRunningCB) {
        // Asks the TV whether the app with webOSCloudAppId is running and passes the reply
        // straight to the caller's callback.
        mWebOSController.cmdIsAppRunning(webOSCloudAppId, appRunningCB);
    }

    /**
     * Since cloud app, we cannot check if any app is running.
     * Let us return same result as isAppRunning
     *
     * @param anyAppRunningCB
     */
    @Override
    public void isAnyAppRunning(final ICommandCallback<Boolean> anyAppRunningCB) {
        mWebOSController.cmdIsAppRunning(webOSCloudAppId, anyAppRunningCB);
    }

    @Override
    public void isAppInstalled(final ICommandCallback<Boolean> appInstalledCB) {
        /*
         * The cloud app is always reported as installed
         */
        appInstalledCB.onSuccess(true);
    }

    @Override
    public int getNumberOfPairingDigits() {
        try {
            // Example: with device version "5.0.0" and minimum "4.1.0" the result is 8, while
            // "3.5.0" gives the base class count. An IllegalArgumentException from the comparison
            // is logged and also falls back to the base count.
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
        mWebOSController.cmdConfirmPairingKey(pinCode, pairingConfirmCB);
    }

    @Override
    public SyncChannelConfig getDefaultSyncChannelConfig() {
        // Builds the default sync channel as a Pubnub channel, passing the literal "device_id".
        return SyncChannelConfigFactory.createPubnubChannelConfig("device_id");
    }

    @Override
    public boolean launchApp(final HashMap<String, String> params, boolean forceLaunch,
                             final IAppConnectionController.IAppConnectionCallback appConnectionCB) {
        // A forced launch is never tried here: it reports failure at once, returns true, and
        // leaves mConnectionCallback untouched.
        if (forceLaunch) {
            if (appConnectionCB != null) {
                appConnectionCB.onConnectionFailure(BelsarioError.newError("GENERIC_ERROR", "App is not running"));
            }

            return true;
        }

        // Stored before the wake-up so that the asynchronous callbacks below, and the poll task,
        // report to this caller rather than to one from an earlier launch.
        mConnectionCallback = appConnectionCB;

        Logger.v(LOG_TAG, "Waking up TV");
        String wakeUpKey = getWakeUpKey();
        mWebOSController.cmdWakeUp(wakeUpKey, false, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isAwake) {
                Logger.v(LOG_TAG, "Wake up onSuccess(): isAwake = " + isAwake);
                if (isAwake) {
                    // Only an awake TV goes on to the running-app check; mConnectionCallback stays
                    // set so that chain can still report.
                    checkAndLaunchApp(params);
                } else if (mConnectionCallback != null) {
                    mConnectionCallback.onConnectionFailure(BelsarioError.newError("GENERIC_ERROR", "App is not awake"));
                    // Cleared after reporting so that a late callback does not notify the caller a
                    // second time.
                    mConnectionCallback = null;
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.v(LOG_TAG, "Wake up onFailure()");
                if (mConnectionCallback != null) {
                    mConnectionCallback.onConnectionFailure(error);
                    mConnectionCallback = null;
                }
            }
        });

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

    public final void setWebOSCloudAppId(String appId) {
        // This default id is kept unless appId is non-empty and does not start with "tv.belsario" in
        // any letter case.
        webOSCloudAppId = "com.lgsmartplatform.redirect.clasptvlg";

        // Example: null, "", "tv.belsario.app" and "TV.Belsario.X" all keep the default id, while
        // "com.example.player" replaces it.
        if (!TextUtils.isEmpty(appId) && !appId.toLowerCase().startsWith("tv.belsario")) {
            webOSCloudAppId = appId;
        }
    }

    public final void requestLGWebOSVersion() {
        mWebOSController.getDeviceInfo(new ICommandCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                if (response != null) {
                    // The parsed version may be an empty string when the payload lacks it, and it
                    // is later compared in getNumberOfPairingDigits.
                    mDeviceWebOSVersion = parseDeviceOSVersion(response);
                    Logger.e(LOG_TAG, "Requested LG WebOS version: " + mDeviceWebOSVersion);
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

    /**
     * Expects a reply shaped like {"payload":{"deviceOSVersion":"4.4.0"}}. It returns "" when the
     * "payload" object is missing, and optString also gives "" when the key is absent.
     */
    public final String parseDeviceOSVersion(JSONObject payload) {
        String deviceOSVersion = "";
        JSONObject pyld = payload.optJSONObject("payload");
        if (pyld != null) deviceOSVersion = pyld.optString("deviceOSVersion");

        return deviceOSVersion;
    }

    public final String getMinimumLGWebOSVersionFor8digitPin() {
        String minVersion;
        try {
            // Any exception in the config chain, such as a missing system config, selects the
            // fallback "4.1.0".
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

    public final void checkAndLaunchApp(final HashMap<String, String> params) {
        Logger.v(LOG_TAG, "Checking if app is running");
        // Unlike cmdIsAppRunning, this query takes no app id; its answer decides between waiting
        // for sync and launching.
        mWebOSController.cmdIsWebAppRunning(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isWebAppRunning) {
                Logger.v(LOG_TAG, "IsWebAppRunning response=" + isWebAppRunning);
                if (isWebAppRunning) {
                    Logger.v(LOG_TAG, "App seems to be already running. Checking sync ...");
                    // A running app is not relaunched at once: the poll task first waits for the
                    // sync client to connect.
                    checkSyncForCurrentAppRunning(params);
                } else {
                    Logger.v(LOG_TAG, "App is not running. Launching it ...");
                    launchWebApp(params);
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.v(LOG_TAG, "Call to check current running app failed!");
                // A failed running-app query ends the launch attempt and clears the stored
                // callback.
                if (mConnectionCallback != null) {
                    mConnectionCallback.onConnectionFailure(error);
                    mConnectionCallback = null;
                }
            }
        });
    }


    public final void launchWebApp(final HashMap<String, String> params) {
        Logger.v(LOG_TAG, "Invoking launchWebApp ...");
        // A null map is replaced with a new one; otherwise the caller's own map is changed in
        // place by the put below.
        HashMap<String, String> inParams = params;
        if (inParams == null) {
            inParams = new HashMap<>();
        }
        // The TV app receives this device's unique id under the key "deviceid".
        inParams.put("deviceid", mDeviceInstance.mBelsarioUniqueDeviceID);

        mWebOSController.cmdLaunchWebApp(inParams, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean obj) {
                // Success is reported as soon as the launch command succeeds, without waiting for
                // the sync hello.
                Logger.v(LOG_TAG, "App launched, waiting for hello rsp");
                if (mConnectionCallback != null) {
                    mConnectionCallback.onConnectionSuccess();
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.w(LOG_TAG, "Could not launch app!");
                if (mConnectionCallback != null) {
                    mConnectionCallback.onConnectionFailure(error);
                }
            }
        });
    }

    public final void checkSyncForCurrentAppRunning(HashMap<String, String> params) {
        Logger.v(LOG_TAG, "Launching timer to check sync");
        // Each call creates its own Timer and thread; the poll task cancels that Timer once it
        // reaches a final decision.
        final Timer timer = new Timer();
        // The first run is immediate and later runs come every 1000 ms, so the poll task's
        // callbacks fire on the Timer thread rather than the caller's.
        timer.scheduleAtFixedRate(new PollSyncConnectedTask(timer, params), 0, 1000);
    }

    // ---------------------------------------------------------------------------
    // Private class to handle sync timer
    // ---------------------------------------------------------------------------

    public final class PollSyncConnectedTask extends TimerTask {

        /**
         * Number of unconnected runs tolerated before giving up; the run after the last of them
         * relaunches the app.
         */
        public final int MAX_TRIES = 4;
        public Timer mTimer;
        /**
         * Set before cancelling so that any run happening after a final decision returns without
         * acting.
         */
        public boolean mShouldStop;
        public int mTries = 0;
        public HashMap<String, String> mParams;

        public PollSyncConnectedTask(Timer aTimer, HashMap<String, String> params) {
            mTimer = aTimer;
            mShouldStop = false;
            mParams = params;
        }

        @Override
        public void run() {
            if (mShouldStop) {
                return;
            }

            // mSyncVideoClient is inherited from DeviceController; only a CONNECTED status counts
            // as the app having answered.
            if (mSyncVideoClient.getConnectionStatus() != BaseSyncClient.SyncConnectionStatus.CONNECTED) {
                // Trace with no connection: the runs at 0, 1, 2 and 3 s raise mTries to 1, 2, 3
                // and 4, and the run at 4 s cancels and relaunches.
                if (mTries >= MAX_TRIES) {
                    Logger.v(LOG_TAG, "Timer expired. Terminating current app ...");
                    mShouldStop = true;
                    mTimer.cancel();
                    // The relaunch reports to mConnectionCallback through launchWebApp's own
                    // callbacks.
                    launchWebApp(mParams);
                } else {
                    mTries++;
                    Logger.v(LOG_TAG, "No sync hello yet, starting wait round = " + mTries + "(" + MAX_TRIES + ")");
                }
            } else {
                Logger.v(LOG_TAG, "Declaring app launch success because we got sync hello");
                mShouldStop = true;
                mTimer.cancel();
                if (mConnectionCallback != null) {
                    mConnectionCallback.onConnectionSuccess();
                    mConnectionCallback = null;
                }
            }
        }
    }
}
