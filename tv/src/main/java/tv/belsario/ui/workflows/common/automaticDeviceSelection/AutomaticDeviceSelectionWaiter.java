/*
 * Waits, with a time limit, for discovery to produce a device that satisfies the selection policy,
 * and reports the outcome to its IAutomaticDeviceSelectionWaiter on the main thread.
 * startWaitingWithTime schedules a timeout through AsyncManager and registers a local broadcast
 * receiver for device cache changes; each change, plus one immediate check, runs onDeviceChange. A
 * timeout or a device under policy None reports null, and a policy match reports the selected
 * device after a 3 s delay. stopWaiting cancels the timer, the receiver and any pending delayed
 * report.
 */
package tv.belsario.ui.workflows.common.automaticDeviceSelection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import tv.belsario.api.BelsarioContext;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;

public class AutomaticDeviceSelectionWaiter {

    public static final String LOG_TAG = "AutomaticDeviceSelectionWaiter";
    public Future<?> automaticDeviceSelectionWaitTimer;

    public IAutomaticDeviceSelectionWaiter automaticDeviceSelectionWaiter;
    /**
     * Carries only the delayed match report, so stopWaiting can drop it with
     * removeCallbacksAndMessages(null).
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public AutomaticDeviceSelectionWaiter(IAutomaticDeviceSelectionWaiter automaticDeviceSelectionWaiter) {
        this.automaticDeviceSelectionWaiter = automaticDeviceSelectionWaiter;
    }

    /**
     * The timer is scheduled before the observer registers, because addObserver's immediate check
     * may finish at once, and its stopWaiting must find the timer to cancel it.
     */
    public void startWaitingWithTime(Long timeInSeconds) {
        startTimer(timeInSeconds);
        addObserver();
    }

    public void stopWaiting() {
        stopTimer();
        removeObserver();
        mainHandler.removeCallbacksAndMessages(null);
    }

    // Helper methods

    public final void startTimer(Long timeInSeconds) {
        automaticDeviceSelectionWaitTimer = AsyncManager.scheduleTask(new Runnable() {
            @Override
            public void run() {
                // A timeout reports no device.
                finishWaiting();
            }
        }, timeInSeconds, TimeUnit.SECONDS);
    }

    public final void addObserver() {
        LocalBroadcastManager.getInstance(BelsarioContext.getInstance().getApplicationContext()).
                registerReceiver(deviceChangedBroadcast,
                        new IntentFilter("tv.belsario.action.DEVICE_CACHE_CHANGED"));

        // We can't miss the onDeviceChange event, after registering, we do a first call to onDeviceChange
        onDeviceChange();
    }

    public final void stopTimer() {
        if (automaticDeviceSelectionWaitTimer != null) {
            // cancel(true) may interrupt the task if it is already running.
            automaticDeviceSelectionWaitTimer.cancel(true);
        }
    }

    public final void removeObserver() {
        LocalBroadcastManager.getInstance(BelsarioContext.getInstance().getApplicationContext()).
                unregisterReceiver(deviceChangedBroadcast);
    }

    public final void onDeviceChange() {
        Logger.d(LOG_TAG, "onDeviceChange Called");
        // do nothing if there are no available devices
        if (DeviceCache.getInstance().getAllowedDeviceList().size() == 0) {
            return;
        }

        AutomaticDeviceSelectionState automaticDeviceSelectionState = automaticDeviceSelectionWaiter.getAutomaticDeviceSelectionState();
        // for None policy invoke finishWaiting as soon as we got one device
        if(automaticDeviceSelectionState.policy() == AutomaticDeviceSelectionState.AutomaticDeviceSelectionPolicy.None) {
            // Under None any allowed device ends the wait, reporting null rather than that device.
            Logger.v(LOG_TAG, "invoke finishWaiting as we got one allowed device when policy is set to None");
            finishWaiting();
            return;
        }

        automaticDeviceSelectionState.doAutomaticDeviceSelection();
        if(automaticDeviceSelectionState.getAutomaticallySelectedDeviceInstance() != null) {
            Logger.v(LOG_TAG, "invoke finishWaiting as the device found for the specified policy");
            // Cancels the timeout and unregisters the receiver before the delayed report is
            // posted.
            stopWaiting();
            // Reported 3 s later on the main thread, with the device that the policy selects then.
            mainHandler.postDelayed(() ->
                    finishWaitingWithDevice(automaticDeviceSelectionState.getAutomaticallySelectedDeviceInstance()), 3000);
        }
        else {
            // device not found based on the set policy, wait for the next device to be changed
            Logger.v(LOG_TAG, "device not found based on the set policy, wait for the next device");
        }
    }

    public final void finishWaiting() {
        finishWaitingWithDevice(null);
    }

    public final void finishWaitingWithDevice(final DeviceInstance deviceInstance) {
        // Stops waiting before reporting, which also removes any delayed report still queued on
        // mainHandler.
        stopWaiting();
        AsyncManager.runOnUI(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread through AsyncManager; a null callback target is skipped.
                if(automaticDeviceSelectionWaiter != null)
                    automaticDeviceSelectionWaiter.didFinishWithDevice(deviceInstance);
            }
        });
    }

    // Broadcasts

    public BroadcastReceiver deviceChangedBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d(LOG_TAG, "DEVICE_CACHE_ALLOWED_DEVICES_CHANGED_EVENT received");
            onDeviceChange();
        }
    };
}
