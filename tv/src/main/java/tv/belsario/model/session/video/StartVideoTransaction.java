/*
 * Schedules the start of the model's requested video on the connected device, with at most one
 * start pending at a time. execute turns away an empty request or one for the video already
 * playing. If a start is already pending, it either refuses the new request or cancels the old
 * one. It then stops any current video and posts a StartVideoTask on the UI thread after a delay.
 * When the task runs, it starts playback, makes the requested video the current one and reports
 * once through the stored callback. isRunning, transactionCallback, startVideoTask and the
 * scheduled time are shared by execute, cancel and the task.
 */
package tv.belsario.model.session.video;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import tv.belsario.core.VideoInfo;
import tv.belsario.model.controllers.devices.base.AbstractDeviceController;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

@SuppressWarnings("FieldCanBeLocal")
public class StartVideoTransaction {
    // Logging
    public static final String LOG_TAG = "StartVideoTransaction";
    public final Object lock = new Object();

    public final CurrentVideoModel currentVideoModel;
    /**
     * Incremented once per scheduled transaction; it is only read to number the log lines.
     */
    public final AtomicInteger transactionCount;

    /**
     * True from the moment a task is posted until the task ends or cancel runs; volatile so a read
     * on another thread sees the latest write.
     */
    public volatile boolean isRunning;

    public ICommandCallback<Boolean> transactionCallback;
    public StartVideoTask startVideoTask;
    /**
     * Epoch milliseconds at which the pending task is due; it is set back to 0 when a task ends,
     * so the remaining time then computes to 0.
     */
    public volatile long startVideoTaskScheduledTime;

    public StartVideoTransaction(CurrentVideoModel model) {
        this.currentVideoModel = model;
        this.transactionCount = new AtomicInteger(0);
        this.isRunning = false;
    }

    /**
     * Reads the singleton model rather than an instance field, so it can be called statically; a
     * missing video is logged as "N/A".
     */
    public static void logState(final String marker) {
        VideoInfo requestedVideo = CurrentVideoModel.getInstance().getRequestedVideo();
        VideoInfo currentVideo = CurrentVideoModel.getInstance().getCurrentVideo();
        String requestTitle = (requestedVideo != null) ? requestedVideo.getTitle() : "N/A";
        String currentTitle = (currentVideo != null) ? currentVideo.getTitle() : "N/A";
        Logger.d(LOG_TAG,
                String.format("%s\n\t" +
                                "RequestedVideo = %s\n\t" +
                                "CurrentVideo = %s",
                        marker, requestTitle, currentTitle));
    }

    /**
     * Every early return fails pCallback with COMMAND_CANCELLED, so a caller gets exactly one
     * outcome whether the request is refused here or resolved later by the task or by cancel.
     */
    public void execute(final ICommandCallback<Boolean> pCallback, final boolean cancelOldRequest) {
        final VideoInfo requestedVideo = currentVideoModel.getRequestedVideo();

        // Invalid video
        if (requestedVideo == null) {
            logState("Transaction [*]: Ignoring new transaction, requestedVideo is empty");
            if (pCallback != null) {
                pCallback
                        .onFailure(BelsarioError.newError("COMMAND_CANCELLED", "Requested video is empty"));
            }
            return;
        }

        // Ignore duplicate request
        final VideoInfo currentVideo = currentVideoModel.getCurrentVideo();
        // GUIDs are compared ignoring case, so "ABC" and "abc" count as the same video and the
        // request is refused.
        if ((currentVideo != null) &&
                (currentVideo.getGUID().equalsIgnoreCase(requestedVideo.getGUID()))) {
            logState("Transaction [*]: Ignoring duplicate transaction");
            if (pCallback != null) {
                pCallback.onFailure(
                        BelsarioError.newError("COMMAND_CANCELLED", "Duplicate start video transaction"));
            }
            return;
        }

        long delay = 100;
        if (isRunning) {
            if (!cancelOldRequest) {
                // Ignore new request
                logState(String.format(Locale.US, "Transaction [*]: Ignoring new transaction, transaction already in progress (%d)", transactionCount.get()));
                if (pCallback != null) {
                    pCallback.onFailure(
                            BelsarioError.newError("COMMAND_CANCELLED", "New start video transaction cancelled"));
                }
                return;
            } else {
                // Retrieve the existing delay
                logState(String.format(Locale.US, "Transaction [*]: Cancelling previous transaction (%d)", transactionCount.get()));
                // Keeps the old due time when it is later: if the old task was due in 1500 ms, the
                // new delay becomes 1500 rather than 100, so a replacement never starts sooner
                // than the start it replaces.
                delay = Math.max(getRemainingTimeFromScheduledTransaction(), delay);

                // Cancel the current request
                cancel();
            }
        }

        // Incremented before the "Executing" log, so that line and the task's later logs carry the
        // new number.
        transactionCount.getAndIncrement();
        transactionCallback = pCallback;

        // Stop the video first and then start the queued one after the stop
        boolean stopped = currentVideoModel.stop();

        // Wait longer when a video had to be stopped first
        if (stopped) {
            // Replaces rather than adds to any carried-over delay: a remaining 1500 ms becomes
            // 2000 ms once a video has been stopped.
            delay = 2000;
        }

        logState(String.format(Locale.US, "Transaction [%d]: Executing", transactionCount.get()));
        startVideoTask = new StartVideoTask();
        // The due time is recorded before posting so that getRemainingTimeFromScheduledTransaction
        // measures against this schedule if a later execute cancels it.
        startVideoTaskScheduledTime = new Date().getTime() + delay;
        AsyncManager.runOnUIDelayed(startVideoTask, delay);
        isRunning = true;
    }

    /**
     * Does nothing when no start is pending; otherwise it removes the posted task, clears
     * isRunning and fails the stored callback. The callback field itself is left set, and execute
     * overwrites it right after calling this.
     */
    public final void cancel() {
        if (isRunning) {
            if (startVideoTask != null) {
                AsyncManager.cancelUIRunnable(startVideoTask);
                startVideoTask = null;
            }
            isRunning = false;
            if (transactionCallback != null) {
                transactionCallback.onFailure(BelsarioError.newError("COMMAND_CANCELLED", "Old start video transaction " +
                        "cancelled"));
            }
            logState(String.format(Locale.US, "Transaction [%d]: Cancelled", transactionCount.get()));
        }
    }

    /**
     * Example: scheduled at now+2000 and asked 500 ms later gives 1500; after a task ends the
     * field is 0, so the result clamps to 0.
     */
    public final long getRemainingTimeFromScheduledTransaction() {
        long currentTime = new Date().getTime();
        return Math.max(0, startVideoTaskScheduledTime - currentTime);
    }

    public class StartVideoTask implements Runnable {

        @Override
        public void run() {
            // The device and the requested video are looked up when the task runs, not when it was
            // scheduled, so changes made during the delay take effect.
            final DeviceInstance currentDevice = CurrentDeviceModelFactory.getInstance().getConnectedDevice();
            final AbstractDeviceController deviceController = (currentDevice != null) ? currentDevice.mDeviceController : null;
            final VideoInfo requestedVideo = currentVideoModel.getRequestedVideo();
            final long startPosition = currentVideoModel.getRequestedVideoPosition();
            // This failure path resets the same state as success, so a later execute is not
            // refused as "already in progress".
            if (deviceController == null || requestedVideo == null) {
                if (transactionCallback != null) {
                    transactionCallback.onFailure(BelsarioError.newError("Unable to start video. Device or Video is null"));
                    transactionCallback = null;
                }
                isRunning = false;
                startVideoTaskScheduledTime = 0;
                logState(String.format(Locale.US, "Transaction [%d]: Abandoned because requested video is empty", transactionCount.get()));
                return;
            }

            deviceController.start(requestedVideo, startPosition);

            // Once the requested video becomes current, a repeated execute for the same GUID is
            // refused as a duplicate.
            currentVideoModel.switchRequestedToCurrentVideo();

            if (transactionCallback != null) {
                transactionCallback.onSuccess(true);
                // Cleared after reporting so that the callback fires only once.
                transactionCallback = null;
            }
            isRunning = false;
            startVideoTaskScheduledTime = 0;
            logState(String.format(Locale.US, "Transaction [%d]: Finished", transactionCount.get()));
        }

    }
}
