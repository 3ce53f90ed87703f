/*
 * Launches the receiver web app on a device through its web API service, then waits until the sync
 * channel connects. launchAppAndConnect stores the caller's callback and sets an RSVP, then checks
 * whether any web app is running. If one is, a timer polls the sync client's connection state; if
 * none is, the app is launched directly. A failed launch is retried once after the current app is
 * terminated. Every path reports to pendingCallback once and then clears it.
 */
package tv.belsario.repackaged;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.sync.channel.factory.SyncChannelConfigFactory;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class WebAppLaunchChannel extends DeviceController
{
    private static final String TAG = "td";

    private final long timeoutMillis = 1 * 1000;
    private final int  maxRetries = 4;

    /**
     * Issues the web app commands, using the app store id and service info that the constructor
     * takes from the device.
     */
    private WebAppCommands commands;
    /**
     * Callback for the launch in progress; each outcome path reports to it and then sets it to
     * null, so a late or duplicate result finds nothing to call.
     */
    private DeviceConnector.ConnectionCallback pendingCallback;

    public WebAppLaunchChannel(Device device)
    {
        super(device);
        String appStoreId = device.getDeviceConfig().mAppStoreId;
        commands = new WebAppCommands(appStoreId, (DeviceInfo)device.services.get(ServiceType.SONY_SCALAR_WEB_API));
    }

    @Override
    public int getLaunchType()
    {
        return 2;
    }

    //=========================================================================
    // Main
    //=========================================================================

    @Override
    public void isAnyAppRunning(ICommandCallback<Boolean> cb) {
        commands.isAnyWebAppRunning(cb);
    }

    @Override
    public void checkAppStatus(ICommandCallback<Boolean> cb) {
        commands.checkWebAppStatus(cb);
    }

    @Override
    public void openAppStore(String appStoreId, ICommandCallback<Boolean> cb) {
        commands.openWebAppStore(appStoreId, cb);
    }

    @Override
    public void checkDeviceStatus(ICommandCallback<Boolean> cb) {
        commands.checkWebDeviceStatus(cb);
    }

    //=========================================================================
    // Extension configuration
    //=========================================================================

    @Override
    public SyncChannelConfig getSyncChannelConfig()
    {
        return SyncChannelConfigFactory.createPubnubChannelConfig("device_id");
    }

    @Override
    public boolean launchAppAndConnect(final HashMap<String, String> appParams, boolean appRunning, DeviceConnector.ConnectionCallback cb)
    {
        // When appRunning is true, failure is reported at once and the RSVP and launch are
        // skipped; the method still returns true, as every path here does, so results arrive only
        // through the callback.
        if (appRunning) {
            cb.onConnectionFailure(BelsarioError.newError("APP_NOT_RUNNING", "App is not running"));
            return true;
        }

        // Stored before any asynchronous command, since all later steps report through this field
        // rather than through cb.
        pendingCallback = cb;

        // get appId parameter from the {@Code appParams} map, if exists
        final String appId = appParams != null? appParams.get("appid") : null;

        Logger.v(TAG, "Setting RSVP");
        new RsvpCommand().setRsvp(getDevice(), appId, SenderInfo.getInstance().deviceId, SenderInfo.senderId,
            new ICommandCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean success) {
                    Logger.v(TAG, "RSVP onSuccess()");

                    checkAppRunningAndLaunch(appParams);                }

                @Override
                public void onFailure(BelsarioError error) {
                    Logger.e(TAG, "SetRSVP failed!");
                    if (pendingCallback != null) {
                        pendingCallback.onConnectionFailure(error);
                        pendingCallback = null;
                    }
                }
            }
        );

        return true;
    }

    private void checkAppRunningAndLaunch(final HashMap<String, String> appParams) {
        Logger.v(TAG, "Calling isAnyWebAppRunning...");
        // First, check if any app is running
        commands.isAnyWebAppRunning(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean payload) {
                Logger.v(TAG, "cmdIsAnyWebAppRunning onSuccess() isRunning: "+payload);
                // When some app is running, the timer waits for the sync channel to connect before
                // anything is terminated; with none running, launchApp is called with one retry
                // allowed.
                if (payload) {
                    startSyncTimer(appParams);
                } else {
                    launchApp(appParams, true);
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.e(TAG, "Failed to check if any web app is running");
                if (pendingCallback != null) {
                    pendingCallback.onConnectionFailure(error);
                    pendingCallback = null;
                }
            }
        });
    }

    private void terminateAndLaunch(final HashMap<String, String> appParams, final boolean retryOnFailure) {
        Logger.v(TAG, "Terminating current app ...");
        commands.terminateWebApp(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean payload) {
                // Passes retryOnFailure through, so a relaunch that follows a launch failure
                // (false) cannot loop, while the timer path (true) still gets one retry.
                launchApp(appParams, retryOnFailure);
            }

            @Override
            public void onFailure(BelsarioError error) {
                if (pendingCallback != null) {
                    pendingCallback.onConnectionFailure(error);
                    pendingCallback = null;
                }
            }
        });
    }

    private void launchApp(final HashMap<String, String> appParams, final boolean retryOnFailure) {
        Logger.v(TAG, "Launching new app");
        // and then launch our app
        commands.launchWebApp(appParams, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean payload) {
                if (payload) {
                    Logger.v(TAG, "App launched, waiting for hello rsp");
                    if (pendingCallback != null) {
                        // Success here means only that the launch command returned true; the sync
                        // hello is not awaited on this path.
                        pendingCallback.onConnectionSuccess();
                        pendingCallback = null;
                    }
                    return;
                }

                // Example: a first launch returning false with retry allowed terminates the
                // current app and calls launchApp with false, so a second false ends in
                // COMMAND_FAILED.
                if (retryOnFailure) {
                    // retry after termination
                    Logger.v(TAG, "Terminating and retrying again ...");
                    terminateAndLaunch(appParams, false);
                    return;
                }
                Logger.w(TAG, "Could not launch app!");
                if (pendingCallback != null) {
                    pendingCallback.onConnectionFailure(BelsarioError.newError("COMMAND_FAILED", "Could not launch app"));
                    pendingCallback = null;
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.w(TAG, "Could not launch app!");
                if (pendingCallback != null) {
                    pendingCallback.onConnectionFailure(error);
                    pendingCallback = null;
                }
            }
        });
    }

    private void startSyncTimer(final HashMap<String, String> appParams) {
        Logger.v(TAG, "Launching timer to check sync");
        // poll once a second until the sync channel is connected;
        // if it takes too long, the current app is terminated and relaunched
        Timer timer = new Timer();
        LaunchTimerTask task = new LaunchTimerTask(timer, appParams);
        // The first check runs immediately, then one runs each second; the task cancels the timer
        // itself once it finishes.
        timer.scheduleAtFixedRate(task, 0, 1000);
    }

    //=========================================================================
    // Local classes
    //=========================================================================

    private final class LaunchTimerTask extends TimerTask
    {
        private Timer timer;
        private boolean finished;
        /**
         * Trace: checks at 0, 1, 2 and 3 s raise waitRounds to 1 through 4; if the channel is
         * still not connected at 4 s, the fifth check terminates and relaunches, so the wait is
         * about four seconds.
         */
        private final int maxWaitRounds = 4;
        private int waitRounds = 0;
        private HashMap<String, String> appParams;

        public LaunchTimerTask(Timer timer, HashMap<String, String> appParams)
        {
            this.timer = timer;
            this.finished = false;
            this.appParams = appParams;
        }

        @Override
        public void run()
        {
            // run executes on the Timer's own thread, so pendingCallback may be invoked from there
            // rather than from the thread that started the launch.
            if (finished)
                return; // safety check (shouldn't happen)

            if (syncClient.getConnectionState() != ExtensionHost.ConnectionState.CONNECTED) {
                if (waitRounds >= maxWaitRounds) {
                    Logger.v(TAG, "Timer expired. Terminating current app ...");

                    finished = true;
                    timer.cancel();

                    // Relaunches with retry allowed, so a failed launch after termination gets one
                    // more terminate-and-launch.
                    terminateAndLaunch(appParams, true);

                } else {
                    waitRounds += 1;
                    Logger.v(TAG, "No sync hello yet, starting wait round = " + waitRounds + "(" + maxWaitRounds + ")");
                }

                return;
            }

            Logger.v(TAG, "Declaring app launch success because we got sync hello");
            finished = true;
            timer.cancel();

            if (pendingCallback != null) {
                pendingCallback.onConnectionSuccess();
                pendingCallback = null;
            }
        }
    }
}
