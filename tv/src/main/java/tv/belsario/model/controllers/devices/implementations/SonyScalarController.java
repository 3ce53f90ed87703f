/*
 * Launches and connects to an app on a device reached through the Sony scalar web API, and passes
 * pairing and status queries straight to SonyScalarWebController. launchApp registers a rendezvous
 * through RSVP, then launchAppWithScalar asks whether any web app is running. If none is,
 * launchThisApp starts ours. If one is, PollSyncConnectedTask polls the inherited sync client once
 * a second; if no connection appears, terminateCurrentAppAndLaunchNewApp stops the running app and
 * relaunches. Each branch ends by reporting to the shared mConnectionCallback and clearing it, so
 * launchApp must store the callback before the chain starts.
 */
package tv.belsario.model.controllers.devices.implementations;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.model.controllers.services.rendezvous.RSVP;
import tv.belsario.model.controllers.services.sonyscalarweb.SonyScalarWebController;
import tv.belsario.model.controllers.services.sync.base.BaseSyncClient;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.sync.channel.factory.SyncChannelConfigFactory;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class SonyScalarController extends DeviceController {

    public static final  String LOG_TAG = "SonyScalarController";

    public SonyScalarWebController mScalarWebController;
    /**
     * Stored by launchApp and read from asynchronous callbacks and from the timer thread; after
     * each terminal result is reported, the field is set to null.
     */
    public IAppConnectionController.IAppConnectionCallback mConnectionCallback;

    /**
     * Period between sync checks in PollSyncConnectedTask, given to Timer.scheduleAtFixedRate as
     * milliseconds.
     */
    public final long SONY_SCALAR_SYNC_POLLING_RATE = 1000;
    public final int  SONY_SCALAR_SYNC_POLLING_MAX_TRIES = 4;



    public SonyScalarController(DeviceInstance deviceInstance) {
        super(deviceInstance);

        String appName = deviceInstance.getConfig().mAppStoreId;

        // Takes the app store id from the device config as the app name; the scalar web API
        // service entry must be an SSDPServiceInstance or null for the cast to succeed.
        mScalarWebController = new SonyScalarWebController(appName, (SSDPServiceInstance)deviceInstance.mServices.get(ServiceType.SONY_SCALAR_WEB_API));
    }

    @Override
    public int getResponsivenessCheckLevel() {
        return 2;
    }

    @Override
    public void isAnyAppRunning(ICommandCallback<Boolean> callback) {
        mScalarWebController.cmdIsAnyWebAppRunning(callback);
    }

    @Override
    public void checkPairing(ICommandCallback<Boolean> callback) {
        mScalarWebController.cmdCheckPairing(callback);
    }

    @Override
    public void confirmPairing(String pairingCode, ICommandCallback<Boolean> callback) {
        mScalarWebController.cmdConfirmPairing(pairingCode, callback);
    }

    @Override
    public void isAppInstalled(final ICommandCallback<Boolean> callback) {
        // Check if app is installed
        mScalarWebController.cmdIsAppAvailable(callback);
    }

    @Override
    public SyncChannelConfig getDefaultSyncChannelConfig() {
        return SyncChannelConfigFactory.createPubnubChannelConfig("device_id");
    }

    @Override
    public boolean launchApp(final HashMap<String, String> params, boolean isReconnecting, final IAppConnectionController.IAppConnectionCallback callback) {

        // A reconnect is not attempted: it fails at once with APP_NOT_RUNNING without contacting
        // the device or storing the callback, and the method still returns true.
        if (isReconnecting) {
            callback.onConnectionFailure(BelsarioError.newError("APP_NOT_RUNNING", "App is not running"));
            return true;
        }

        mConnectionCallback = callback;
        // Only the "appid" entry feeds the rendezvous; the whole params map is passed on later to
        // the launch command.
        String appInfo = null;
        if (params != null) {
            appInfo = params.get("appid");
        }
        Logger.v(LOG_TAG, "Setting RSVP");

        RSVP rsvp=new RSVP();
        rsvp.cmdSetRSVP(getAppID(),appInfo,mDeviceInstance.getDeviceType().mConfigName,mDeviceInstance.mBelsarioUniqueDeviceID, new ICommandCallback<Boolean>() {

            @Override
            public void onSuccess(Boolean setRSVPSuccess) {
                Logger.v(LOG_TAG, "RSVP onSuccess()");
                launchAppWithScalar(params);
            }

            @Override
            public void onFailure(BelsarioError belsarioError) {
                Logger.e(LOG_TAG, "SetRSVP failed!");
                if (mConnectionCallback != null) {
                    mConnectionCallback.onConnectionFailure(belsarioError);
                    mConnectionCallback = null;
                }
            }
        });
        
        return true;
    }

    public final void launchAppWithScalar(final HashMap<String, String> params) {

        Logger.v(LOG_TAG, "Calling isAnyWebAppRunning...");

        // Check if any app is already running
        mScalarWebController.cmdIsAnyWebAppRunning(new ICommandCallback<Boolean>() {

            @Override
            public void onSuccess(Boolean isRunning) {
                Logger.v(LOG_TAG, "cmdIsAnyWebAppRunning onSuccess() isRunning: " + isRunning);
                // A running web app may already be ours, so its sync connection is awaited first
                // instead of terminating the app straight away.
                if (isRunning) {
                    // Wait for sync to connect; if it does, the running app is ours
                    checkSyncForCurrentAppRunning(params);
                } else {
                    // With nothing running, this first launch may still retry once after a
                    // terminate if the device reports that it did not launch.
                    launchThisApp(params, true);
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.e(LOG_TAG, "Failed to check if any web app is running");
                if (mConnectionCallback != null) {
                    mConnectionCallback.onConnectionFailure(error);
                    mConnectionCallback = null;
                }
            }
        });
    }

    /**
     * Stops whatever app is running and then calls launchThisApp with the given retry flag; if the
     * terminate fails, the connection fails and no launch is made.
     */
    public final void terminateCurrentAppAndLaunchNewApp(final HashMap<String, String> params, final boolean shouldRetry) {

        Logger.v(LOG_TAG, "Terminating current app ...");

        mScalarWebController.cmdTerminateApp(new ICommandCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean success) {
                    launchThisApp(params, shouldRetry);
                }

                @Override
                public void onFailure(BelsarioError error) {
                    if (mConnectionCallback != null) {
                        mConnectionCallback.onConnectionFailure(error);
                        mConnectionCallback = null;
                    }
                }
            });
    }

    public final void launchThisApp(final HashMap<String, String> params, final boolean shouldRetry) {
        Logger.v(LOG_TAG, "Launching new app");
        // Launch this app
        mScalarWebController.cmdLaunchApp(params, new ICommandCallback<Boolean>() {

            @Override
            public void onSuccess(Boolean didLaunch) {
                // A false result with shouldRetry set terminates and relaunches with shouldRetry
                // false, so one launchThisApp(params, true) call makes at most two launch
                // attempts. For example, false then false ends in a COMMAND_FAILED failure, while
                // false then true ends in success.
                if (didLaunch) {
                    Logger.v(LOG_TAG, "App launched, waiting for hello rsp");
                    if (mConnectionCallback != null) {
                        mConnectionCallback.onConnectionSuccess();
                        mConnectionCallback = null;
                    }
                } else {
                    if (shouldRetry) {
                        Logger.v(LOG_TAG, "Terminating and retrying again ...");
                        terminateCurrentAppAndLaunchNewApp(params, false);
                    } else {
                        Logger.w(LOG_TAG, "Could not launch app!");
                        if (mConnectionCallback != null) {
                            mConnectionCallback.onConnectionFailure(BelsarioError.newError("COMMAND_FAILED", "Could not launch app"));
                            mConnectionCallback = null;
                        }
                    }
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.w(LOG_TAG, "Could not launch app!");
                if (mConnectionCallback != null) {
                    mConnectionCallback.onConnectionFailure(error);
                    mConnectionCallback = null;
                }
            }
        });
    }

    public final void checkSyncForCurrentAppRunning(final HashMap<String, String> params) {
        Logger.v(LOG_TAG, "Launching timer to check sync");
        // Each call creates its own Timer, which runs on its own background thread; the task
        // cancels that timer when it finishes, and the first check runs immediately because the
        // delay is 0.
        Timer timer = new Timer();
        timer.scheduleAtFixedRate(new PollSyncConnectedTask(timer, params), 0, SONY_SCALAR_SYNC_POLLING_RATE);
    }

    /**
     * Polls the sync client on the Timer thread until it reports CONNECTED or the try limit is
     * reached, so the connection callback may be called from that thread rather than from the
     * caller's.
     */
    public final class PollSyncConnectedTask extends TimerTask {

        /**
         * With a 1000 ms period and the first run at time 0, the runs at 0 to 3 seconds raise
         * mTries from 0 to 4 while unconnected. The run at 4 seconds sees mTries equal to 4 and
         * gives up, so the running app has about four seconds to connect.
         */
        public final int MAX_TRIES = 4;

        /**
         * Set once the task reaches a result; any later run returns at once without reporting
         * again.
         */
        public boolean mShouldStop;
        public Timer mTimer;
        public int mTries = 0;
        public HashMap<String, String> mParams;

        public PollSyncConnectedTask(Timer timer, HashMap<String, String> params) {
            mTimer = timer;
            mShouldStop = false;
            mParams = params;
        }

        @Override
        public void run() {

            if (mShouldStop) {
                return;
            }

            // mSyncVideoClient is inherited from DeviceController; a CONNECTED status is taken to
            // mean that the app already running is this one.
            if (mSyncVideoClient.getConnectionStatus() == BaseSyncClient.SyncConnectionStatus.CONNECTED) {
                Logger.v(SonyScalarController.LOG_TAG, "Declaring app launch success because we got sync hello");
                mShouldStop = true;
                mTimer.cancel();
                if (mConnectionCallback != null) {
                    mConnectionCallback.onConnectionSuccess();
                    mConnectionCallback = null;
                }
            } else {
                if (mTries >= MAX_TRIES) {
                    Logger.v(SonyScalarController.LOG_TAG, "Timer expired. Terminating current app ...");
                    mShouldStop = true;
                    mTimer.cancel();
                    // Passing true lets the relaunch after termination retry once more through
                    // launchThisApp.
                    terminateCurrentAppAndLaunchNewApp(mParams, true); // Stop this old app and launch the new app
                } else {
                    mTries++;
                    Logger.v(SonyScalarController.LOG_TAG, "No sync hello yet, starting wait round = " + mTries + "(" + MAX_TRIES + ")");
                }
            }

        }
    };
}
