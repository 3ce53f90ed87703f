/*
 * Waits for the device cache to offer a device to connect to, and reports the outcome once to the
 * host through onWaitFinished on the UI thread. startWaiting schedules a timeout of maxDuration
 * seconds and registers for cache-change broadcasts, checking the cache right away. The timeout
 * reports null, as does any allowed device when the host's policy type is None, while a device
 * matching the policy is reported after a 3000 ms delay. Reporting calls stopWaiting first, which
 * cancels the timeout, removes the delayed report and unregisters the receiver, so later events
 * don't report again.
 */
package tv.belsario.repackaged;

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
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;

public class DeviceWaiter {
    private static final String LOG_TAG = "f0";

    private Future<?> scheduledTask;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set once a delayed report is posted, so further cache changes don't post another; it is
     * volatile because stopWaiting may clear it from whichever thread runs the timeout task.
     */
    private volatile boolean reportPending;
    private DeviceWaitHost listener;
    private BroadcastReceiver cacheChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d(LOG_TAG, "DEVICE_CACHE_ALLOWED_DEVICES_CHANGED_EVENT received");
            onDeviceChange();
        }
    };

    public DeviceWaiter(DeviceWaitHost listener) {
        this.listener = listener;
    }

    public void startWaiting(Long maxDuration) {
        scheduleFinish(maxDuration);
        registerReceiver2();
    }

    public void stopWaiting() {
        cancelScheduledTask();
        handler.removeCallbacksAndMessages(null);
        reportPending = false;
        unregisterReceiver2();
    }

    private void scheduleFinish(Long maxDuration) {
        scheduledTask = AsyncManager.scheduleTask(new Runnable() {
            @Override
            public void run() {
                finishWaiting();
            }
        }, maxDuration, TimeUnit.SECONDS);
    }

    private void registerReceiver2() {
        LocalBroadcastManager.getInstance(BelsarioContext.getInstance().getApplicationContext()).registerReceiver(
                cacheChangeReceiver,
                new IntentFilter("tv.belsario.action.DEVICE_CACHE_CHANGED"));

        // Checks immediately, so devices cached before registration are not missed while waiting
        // for the next broadcast.
        onDeviceChange();
    }



    private void cancelScheduledTask() {
        if (scheduledTask != null) {
            scheduledTask.cancel(true);
        }
    }

    private void unregisterReceiver2() {
        LocalBroadcastManager.getInstance(BelsarioContext.getInstance().getApplicationContext()).unregisterReceiver(cacheChangeReceiver);
    }

    private void onDeviceChange() {
        Logger.d(LOG_TAG, "onDeviceChange Called");

        // no allowed device yet
        if (DeviceCache.getInstance().getAllowedDevices().size() == 0) {
            return;
        }

        DeviceSearchPolicy searchPolicy = listener.getSearchPolicy();
        if (searchPolicy.getType() == DeviceSearchPolicy.Type.None) {
            Logger.v(LOG_TAG, "invoke finishWaiting as we got one allowed device when policy is set to None");
            finishWaiting();
            return;
        }

        // The policy is evaluated again on every change; a null selection just keeps waiting.
        searchPolicy.evaluate();
        ScreenDevice deviceToConnect = searchPolicy.getSelectedDevice();
        if (deviceToConnect == null) {
            Logger.v(LOG_TAG, "device not found based on the set policy, wait for the next device");
        } else {
            Logger.v(LOG_TAG, "invoke finishWaiting as the device found for the specified policy");
            if (!reportPending) {
                reportPending = true;
                handler.postDelayed(()->{
                    // The selection is read again when the delay ends, so the device reported is
                    // the policy's choice 3000 ms later, which can differ from the one found now.
                    notifyFinished(searchPolicy.getSelectedDevice());
                }, 3000);
            }
        }
    }

    private void finishWaiting() {
        notifyFinished(null);
    }

    private void notifyFinished(ScreenDevice device) {
        stopWaiting();
        AsyncManager.runOnUI(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onWaitFinished(device);
                }
            }
        });
    }
}
