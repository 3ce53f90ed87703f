/*
 * Races a timeout against the config fetch result and reports whichever arrives first to its
 * listener. startWaitingWithTimeInSeconds schedules a task that reports failure after the given
 * seconds, then registers a ConfigManager callback that reports success or failure. finishWaiting
 * cancels the timer and unregisters the callback before it notifies the listener, so the other
 * source is withdrawn before the outcome is delivered.
 */
package tv.belsario.ui.workflows.common.entryPoint.configWaiter;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.SDKMode;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * A class used to wait for config fetch to be completed
 */
public class ConfigFetchWaiter {
    public static final String LOG_TAG = "ConfigFetchWaiter";

    public final IConfigFetchWaitListener configFetchWaitListener;

    public Future<?> configFetchWaitTimer;

    public ConfigFetchWaiter(IConfigFetchWaitListener listener) {
        this.configFetchWaitListener = listener;
    }

    /**
     * The timer is scheduled before the callback is registered; both stay active until stopWaiting
     * is called.
     */
    public void startWaitingWithTimeInSeconds(Long waitingTimeInSeconds) {
        startTimer(waitingTimeInSeconds);
        addConfigFetchCallback();
    }

    /**
     * This can run more than once, directly and again through the listener's finish hooks, so both
     * steps must tolerate repeated calls.
     */
    public void stopWaiting() {
        stopTimer();
        removeConfigFetchCallback();
    }

    public final void startTimer(Long waitingTimeInSeconds) {
        configFetchWaitTimer = AsyncManager.scheduleTask(new Runnable() {
            @Override
            public void run() {
                finishWaiting(false);
            }
        }, waitingTimeInSeconds, TimeUnit.SECONDS);
    }

    public final void addConfigFetchCallback() {
        ConfigManager.getInstance().addConfigFetchCallback(configFetchCallback);
    }

    /**
     * The listener is notified only after both sources are withdrawn; a null listener just stops
     * the waiting.
     */
    public final void finishWaiting(boolean isSuccess) {
        stopWaiting();

        if (configFetchWaitListener != null) {
            configFetchWaitListener.didFinish(isSuccess);
        }
    }

    public final void stopTimer() {
        if (configFetchWaitTimer != null) {
            // Null when startTimer never ran. The cancel allows the task to be interrupted if it
            // is running.
            configFetchWaitTimer.cancel(true);
        }
    }

    /**
     * Held in a field so that the same instance that was added can later be removed from
     * ConfigManager.
     */
    public ICommandCallback<SDKMode> configFetchCallback = new ICommandCallback<SDKMode>() {
        @Override
        public void onSuccess(SDKMode mode) {
            Logger.d(LOG_TAG, "Config fetch success callback");
            finishWaiting(true);
        }

        @Override
        public void onFailure(BelsarioError error) {
            Logger.d(LOG_TAG, "Config fetch failure callback " + error.getMessage());
            finishWaiting(false);
        }
    };

    public final void removeConfigFetchCallback() {
        ConfigManager.getInstance().removeConfigFetchCallback(configFetchCallback);
    }
}
