package tv.belsario.model.controllers.devices.extensions.disconnection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import tv.belsario.api.BelsarioContext;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.services.sync.extensions.connection.SyncCheckHelloCommand;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.MetaCommand;
import tv.belsario.utils.BelsarioError;

/**
 * Monitors connection status to a device, and notifies the DisconnectionListener
 * when the device is no longer connected.
 * 
 * Please note:
 * 
 * This disconnection monitor acts independently of device client. It does not
 * rely on onConnected/onDisconnected callbacks of the device client.
 * Instead, the disconnection monitor checks the connection status to the
 * client by issuing check commands to the client.
 * 
 * Architecture:
 * 
 * Application enters foreground ---> Start inactivity check timer - Check
 * time since last S&C message timestamp - If grace period seems to have elapsed
 * - Start looped Sync Hello check command - Start looped device client
 * check command as secondary check.
 * 
 * 
 * Application enters background ---> Stop Inactivity check timer - Cancel
 * Hello check command, if any Cancel device client check command as secondary
 * check, if any
 * 
 */

public class DisconnectionMonitor {

    /**
     * Check states shown by toString(). NOT_CHECKING is the state after startMonitoring() resets
     * and prints as "-".
     */
    public static final int CHECKING = 1;
    public static final int CHECK_SUCCESS = 2;
    public static final int CHECK_FAILURE = 3;
    public static final int NOT_CHECKING = 4;

    /**
     * All values are in milliseconds. inactiveTimeout is how long without a message before checks
     * start. deviceTimeout and syncTimeout bound the whole retried app and sync check. FIRST_TIME
     * applies to each check until it has succeeded once.
     */
    public enum ConnectionCheckMode {
        ACTIVE(5000L,
                10000L,
                30000L),
        PASSIVE(
                5000L,
                10000L,
                30000L),
        FIRST_TIME(
                5000L,
                60000L,
                60000L);

        public long inactiveTimeout;
        public long deviceTimeout;
        public long syncTimeout;

        ConnectionCheckMode(long inactive, long device, long sync) {
            inactiveTimeout = inactive;
            deviceTimeout = device;
            syncTimeout = sync;
        }
    }

    public interface DisconnectionListener {
        void onAppDisconnected();
        void onSyncDisconnected();
    }

    public static final String LOG_TAG = "DisconnectionMonitor";

    // Disconnection monitor runs inactivity check every INACTIVITY_CHECK_INTERVAL milliseconds.
    public static final int INACTIVITY_CHECK_INTERVAL = 2000;

    // Device client whose connection is monitored
    public DeviceController mMonitoredDeviceClient;

    // Connected device client state
    public DisconnectionListener mDisconnectionListener;
    public Future mInactivityCheckTimerTask;
    public boolean mIsDoingResponsivenessChecks;
    public ConnectionCheckMode mMode;
    public long mGap;

    public Command mSyncCheckCommand;
    public boolean mSyncCheckSucceededOnce;
    public int mSyncCheckStatus;

    public Command mAppCheckCommand;
    public boolean mAppCheckSucceededOnce;
    public int mAppCheckStatus;
    public BroadcastReceiver mApplicationBackgroundReceiver;
    public BroadcastReceiver mApplicationForegroundReceiver;


    /**
     * Public constructor
     * 
     * @param controller - Device client whose connection status to be monitored
     */
    public DisconnectionMonitor(DeviceController controller) {
        mMonitoredDeviceClient = controller;
        mMode = ConnectionCheckMode.PASSIVE;
    }

    /** 
     * Starts disconnection monitoring.
     * 
     * @param listener - listener to be notified of device as well as sync disconnection.
     */
    public void startMonitoring(DisconnectionListener listener) {
        Logger.i(LOG_TAG, "Start Monitoring " +mMonitoredDeviceClient);

        // NOTE #1 - Reset things
        stopMonitoring();
        // Clearing the "succeeded once" flags makes the longer FIRST_TIME timeouts apply again for
        // a new monitoring session.
        mSyncCheckStatus = mAppCheckStatus = NOT_CHECKING;
        mSyncCheckSucceededOnce = mAppCheckSucceededOnce = false;

        // NOTE #2 - Store the new registration
        mDisconnectionListener = listener;

        // NOTE #3 - Register for application background/foreground notifications, as we want to stop monitoring when the app is in background
        registerApplicationStateReceivers();

        // NOTE #4 - Start actual monitoring!
        resumeMonitoring();
    }

    /**
     * Stops disconnection monitoring.
     */
    public void stopMonitoring() {
        Logger.i(LOG_TAG, "Stop Monitoring " +mMonitoredDeviceClient);
        
        // NOTE #1 - Make sure monitoring is paused
        pauseMonitoring();

        // NOTE #2 - Unregister
        mDisconnectionListener = null;

        // NOTE #3 - Unregister for application background/foreground notifications
        unregisterApplicationStateReceivers();
    }

    /*
     * Tries to comprehensively check if device is responsive based on time since
     * last message
     */
    @VisibleForTesting
    public void doResponsivenessChecks() {
        // The timer fires every 2000 ms. This guard stops a new batch of commands from starting
        // while one is running. Only onSyncSuccess() and pauseMonitoring() clear the flag. An app
        // check success alone does not clear it.
        if (mIsDoingResponsivenessChecks) {
            // No need to take any action
            return;
        }

        mIsDoingResponsivenessChecks = true;

        // Set checking status for both check commands
        mSyncCheckStatus = mAppCheckStatus = CHECKING;

        // Note #1 - Check sync
        checkSync();

        // Note #2 - Check app
        checkApp();
    }

    @NonNull
    @Override
    public String toString() {
        // Example output: "PASSIVE | 6000 | CHECKING | app=C | sync=C".
        return String.format(Locale.US, "%s | %d | %s | app=%s | sync=%s", mMode, mGap,
                mIsDoingResponsivenessChecks ? "CHECKING" : "NOT CHECKING",
                getStatusString(mAppCheckStatus), getStatusString(mSyncCheckStatus));
    }

    public final void resumeMonitoring() {
        Logger.i(LOG_TAG, "Resume Monitoring " +mMonitoredDeviceClient);
        
        // The null check keeps at most one timer alive, so a foreground broadcast during active
        // monitoring adds no second timer.
        if (mInactivityCheckTimerTask == null) {

            // An initial delay of 0 runs the first inactivity check immediately, then every
            // INACTIVITY_CHECK_INTERVAL ms.
            mInactivityCheckTimerTask = AsyncManager.scheduleTaskAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    onInactivityCheck();
                }
            }, 0, INACTIVITY_CHECK_INTERVAL, TimeUnit.MILLISECONDS);
            
        }

        
    }

    public final void pauseMonitoring() {
        Logger.i(LOG_TAG, "Pause Monitoring " +mMonitoredDeviceClient);

        // NOTE #1 - Cancel running check commands
        if (mAppCheckCommand != null) {
            mAppCheckCommand.cancel();
        }
        if (mSyncCheckCommand != null) {
            mSyncCheckCommand.cancel();
        }

        // NOTE #2 - Mark responsiveness checks as canceled
        mIsDoingResponsivenessChecks = false;

        // NOTE #3 - Stop timer task
        if (mInactivityCheckTimerTask != null) {
            // Passing true allows interrupting a tick that is in progress.
            mInactivityCheckTimerTask.cancel(true);
            mInactivityCheckTimerTask = null;
        }

        
    }

    public final void onInactivityCheck() {

        Logger.d(LOG_TAG, "onInactivityCheck() " + toString());

        // NOTE #1 - Get client specific info.
        mMode = mMonitoredDeviceClient.isVideoPlaying() ? ConnectionCheckMode.ACTIVE
                : ConnectionCheckMode.PASSIVE;

        // NOTE #2 - Get how long it has been since the SyncClient last received
        // a message from the opponent.
        mGap = mMonitoredDeviceClient.getSyncVideoClient().getTimeSinceLastMessage();

        // NOTE #3 - If it has been too long since the last message received,
        // run connection checks
        if (mGap > getInactivityTimeout()) {

            doResponsivenessChecks();

        }

        Logger.v(LOG_TAG, toString());

    }

    /**
     * Checks sync with the device
     */
    public final void checkSync() {

        Logger.d(LOG_TAG, "Checking sync status");
        mSyncCheckStatus = CHECKING;

        // NOTE #1 - Send SYNC HELLO with a timeout of 4000
        SyncCheckHelloCommand checkSyncCommand = new SyncCheckHelloCommand(
                mMonitoredDeviceClient.getSyncVideoClient());
        checkSyncCommand.setTimeout(4000);
        // Each hello attempt is bounded by 4000 ms. The retried command is bounded by
        // getSyncTimeout(): 60000 ms until the first success, then 30000 ms in ACTIVE or PASSIVE
        // mode.
        mSyncCheckCommand = new MetaCommand(checkSyncCommand).setTimeout(getSyncTimeout()).setRetries(50);
        mSyncCheckCommand.execute(new ICommandCallback<Boolean>() {

            @Override
            public void onSuccess(Boolean response) {
                onSyncSuccess();
            }

            @Override
            public void onFailure(BelsarioError error) {
                onSyncCheckFailure();
            }
        });
    }

    /**
     * Checks app 
     */
    public final void checkApp() {

        Logger.d(LOG_TAG, "Checking app status");

        Command appStatusCheckCommand = null;
        int level = mMonitoredDeviceClient.getResponsivenessCheckLevel();
        switch (level) {
            case 1:
            case 3:
                // NOTE #1 -Check app status
                appStatusCheckCommand = new AppStatusCheckCommand(mMonitoredDeviceClient);
                break;
            case 2:
                // NOTE #1 -Check if is any app running
                appStatusCheckCommand = new IsAnyAppRunningCheckCommand(mMonitoredDeviceClient);
                break;
            default:
                break;
        }

        // For levels other than 1, 2 and 3 there is no app check. Counting it as an immediate
        // success leaves the sync check to decide alone.
        if (appStatusCheckCommand == null) {
            // Any other level needs no check, so consider it as a success.
            mAppCheckCommand = null;
            onAppCheckSuccess();
            return;
        }

        // NOTE #2 - Give the check command a 4 sec command timeout (don't want to wait for too long)
        appStatusCheckCommand.setTimeout(4000);
        // Before the first app check success the overall limit is 60000 ms. After it, the limit is
        // 10000 ms.
        mAppCheckCommand = new MetaCommand(appStatusCheckCommand).setTimeout(getDeviceTimeout())
                .setRetries(50);
        mAppCheckCommand.execute(new ICommandCallback() {

            @Override
            public void onSuccess(Object response) {
                onAppCheckSuccess();
            }

            @Override
            public void onFailure(BelsarioError error) {
                onAppCheckFailure();
            }
        });
    }

    /**
     * A sync success ends the whole batch and cancels any app check still running. The next batch
     * starts only when a later tick sees the gap over the timeout again.
     */
    public final void onSyncSuccess() {
        Logger.d(LOG_TAG, "Sync check successful!");
        // NOTE #1 - Mark status as SUCCESS
        mSyncCheckStatus = CHECK_SUCCESS;
        // NOTE #2 - Mark as successful once
        mSyncCheckSucceededOnce = true;

        // NOTE #3 - Cancel commands
        if (mSyncCheckCommand != null) {
            mSyncCheckCommand.cancel();
            mSyncCheckCommand = null;
        }
        if (mAppCheckCommand != null) {
            mAppCheckCommand.cancel();
            mAppCheckCommand = null;
        }

        // NOTE #4 - Stop current batch of responsiveness checks
        mIsDoingResponsivenessChecks = false;
    }

    public final void onSyncCheckFailure() {

        Logger.d(LOG_TAG, "Sync check failed!");
        // NOTE #1 - Mark status as FAILURE
        mSyncCheckStatus = CHECK_FAILURE;

        // NOTE #2 - Notify disconnection monitor about failure
        onFailure();
    }

    /**
     * This does not end the batch. The batch stays open until the sync check succeeds or either
     * check fails.
     */
    public final void onAppCheckSuccess() {

        Logger.d(LOG_TAG, "App check successful!");
        // NOTE #1 - Mark status as SUCCESS
        mAppCheckStatus = CHECK_SUCCESS;
        // NOTE #2 - Mark as successful once
        mAppCheckSucceededOnce = true;

        // NOTE #3 - Let's wait for sync check status

    }

    public final void onAppCheckFailure() {

        Logger.d(LOG_TAG, "App check failed!");
        // NOTE #1 - Mark status as FAILURE
        mAppCheckStatus = CHECK_FAILURE;

        // NOTE #2 - Notify disconnection monitor about failure
        onFailure();
    }

    /**
     * Either check failing ends monitoring. An app check failure reports onAppDisconnected(), a
     * sync check failure reports onSyncDisconnected().
     */
    public final void onFailure() {
        if (mSyncCheckCommand != null) {
            mSyncCheckCommand.cancel();
            mSyncCheckCommand = null;
        }
        if (mAppCheckCommand != null) {
            mAppCheckCommand.cancel();
            mAppCheckCommand = null;
        }

        // The listener is cleared right after notifying it, so it hears about a disconnection at
        // most once. Afterwards nothing is checked until startMonitoring() is called again.
        if (mDisconnectionListener != null) {
            if (mAppCheckStatus == CHECK_FAILURE) {
                mDisconnectionListener.onAppDisconnected();
            } else {
                mDisconnectionListener.onSyncDisconnected();
            }
            mDisconnectionListener = null;
        }
        // This also cancels the timer and unregisters the foreground/background receivers.
        stopMonitoring();
    }

    public final void registerApplicationStateReceivers() {
        // A foreground broadcast restarts the timer and a background broadcast stops it and the
        // checks. The listener stays registered in both cases.
        mApplicationForegroundReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                resumeMonitoring();
            }
        };
        LocalBroadcastManager.getInstance(BelsarioContext.getInstance().getApplicationContext())
                .registerReceiver(mApplicationForegroundReceiver,
                        new IntentFilter("tv.belsario.action.APPLICATION_ENTERED_FOREGROUND"));


        mApplicationBackgroundReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                pauseMonitoring();
            }
        };
        LocalBroadcastManager.getInstance(BelsarioContext.getInstance().getApplicationContext())
                .registerReceiver(mApplicationBackgroundReceiver,
                        new IntentFilter("tv.belsario.action.APPLICATION_ENTERED_BACKGROUND"));
    }

    public final void unregisterApplicationStateReceivers() {
        if (mApplicationForegroundReceiver != null) {
            LocalBroadcastManager.getInstance(BelsarioContext.getInstance().getApplicationContext())
                    .unregisterReceiver(mApplicationForegroundReceiver);
        }


        if (mApplicationBackgroundReceiver != null) {
            LocalBroadcastManager.getInstance(BelsarioContext.getInstance().getApplicationContext())
                    .unregisterReceiver(mApplicationBackgroundReceiver);
        }
    }

    // Utility Functions
    public final long getInactivityTimeout() {
        return mMode.inactiveTimeout;
    }

    public final long getDeviceTimeout() {
        // Example: in PASSIVE mode this gives 60000 before the first success and 10000 after it.
        return mAppCheckSucceededOnce ? mMode.deviceTimeout :
                ConnectionCheckMode.FIRST_TIME.deviceTimeout;
    }

    public final long getSyncTimeout() {
        return mSyncCheckSucceededOnce ? mMode.syncTimeout :
                ConnectionCheckMode.FIRST_TIME.syncTimeout;
    }

    public final String getStatusString(@ConnectionCheckStatus int status) {
        switch (status) {
            case CHECKING:
                return "C";
            case CHECK_SUCCESS:
                return "S";
            case CHECK_FAILURE:
                return "F";
            default:
                return "-";
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({CHECKING, CHECK_SUCCESS,
            CHECK_FAILURE, NOT_CHECKING})
    public @interface ConnectionCheckStatus {
    }
}
