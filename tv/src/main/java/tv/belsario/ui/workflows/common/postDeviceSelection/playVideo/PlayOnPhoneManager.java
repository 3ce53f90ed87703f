package tv.belsario.ui.workflows.common.postDeviceSelection.playVideo;

import android.app.Activity;

import androidx.annotation.VisibleForTesting;

import tv.belsario.api.RemoteActivity;
import tv.belsario.api.BelsarioContext;
import tv.belsario.api.BelsarioStatus;
import tv.belsario.core.VideoInfo;
import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.workflows.states.types.ThreadSafeStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.Logger;

/**
 * This class represents the state of handing the requested video
 * back to the app so that it plays on the phone.
 */
public class PlayOnPhoneManager extends ThreadSafeStateManager {

    /*****************************************************
     Constructor
     *****************************************************/

    public PlayOnPhoneManager(TreeStateManager tsm) {
        super(tsm);
    }

    /*****************************************************
     Overrides for BaseStateManager
     *****************************************************/

    @Override
    public boolean start() {
        // If the base state refuses to start, return before reading the video model or clearing
        // the stack.
        if (!super.start()) {
            return false;
        }

        // TODO: Use selectedDeviceState to launch/play app
        VideoInfo requestedVideo = CurrentVideoModel.getInstance().getRequestedVideo();
        long requestedVideoPosition = CurrentVideoModel.getInstance().getRequestedVideoPosition();
        // The model stores the inverse flag, so false there means the video starts playing
        // automatically.
        boolean shouldAutoplay = !CurrentVideoModel.getInstance().shouldRequestedVideoNotAutoPlay();

        // The app video object is what gets handed back to the app, so a video without one is
        // treated as nothing to play.
        if (requestedVideo != null &&
                requestedVideo.getAppVideoObject() != null) {
            Logger.d(LOG_TAG, "Playing on phone (done).");
            // Send it to the phone
            playVideoOnPhone(requestedVideo, requestedVideoPosition, shouldAutoplay);
        } else {
            Logger.d(LOG_TAG, "Nothing to play on phone (done).");
        }

        // Both branches clear the stack and finish, so this state always ends within start().
        BelsarioUi.getStackManager().clear();

        onFinish();
        return true;
    }

    /*****************************************************
     Methods
     *****************************************************/

    @VisibleForTesting
    public void playVideoOnPhone(VideoInfo requestedVideo, long requestedVideoPosition, boolean autoPlay) {
        // Returning here skips the metrics call and leaves the requested video set in the model.
        Activity currentActivity = BelsarioUi.getStackManager().getPresentingActivity();
        if (currentActivity == null) {
            Logger.e(LOG_TAG, "Couldn't get the presenting activity to play video on phone");
            return;
        }

        Logger.d(LOG_TAG, "Playing video on phone");
        MetricsAdapter.newMobileView(requestedVideo);

        // Check the device state and attach with the BelsarioStatusCode accordingly

        CurrentDeviceModel.DeviceState deviceState = CurrentDeviceModelFactory.getInstance().getSelectedDeviceState();

        // Initialize BelsarioStatus with a default value that indicates that the call did not
        // originate from Phone or Screen Connected device flow
        BelsarioStatus belsarioStatus = new BelsarioStatus();

        // Status code 4: phone connected flow, 5: screen connected flow
        if (deviceState == CurrentDeviceModel.DeviceState.PHONE_CONNECTED) {
            belsarioStatus = new BelsarioStatus(4);
        } else if (deviceState == CurrentDeviceModel.DeviceState.SCREEN_CONNECTED) {
            belsarioStatus = new BelsarioStatus(5);
        }
        // Any device state other than the two connected ones sends the default status.
        BelsarioContext.getInstance().playVideoOnPhone(currentActivity,
                requestedVideo.getAppVideoObject(),
                requestedVideoPosition,
                autoPlay,
                belsarioStatus);

        // If currentActivity is a RemoteActivity, finish it
        // Else leave it as it is
        if (currentActivity instanceof RemoteActivity) {
            // Only a RemoteActivity is closed; the app's own activity stays open to play the
            // video.
            currentActivity.finish();
        }
        // The requested video is cleared only after the handoff, so an early return above keeps
        // it.
        CurrentVideoModel.getInstance().clearRequestedAndCurrentVideo();
    }
}
