/*
 * Shows the player card while a video is cast to a screen device and sends the card's button
 * presses to the shared current video model. start() calls show(), which finishes the state right
 * away when shouldShowPlayerCard() says no card is wanted, and fails it when the stack manager
 * returns no view. While the state is listening, broadcasts about the selected device state and
 * the current video info keep the card in step. Sync messages from the video model reach this
 * class through a weakly held inner receiver that runs them on the UI thread. Stopping the state
 * or pressing stop finishes it.
 */
package tv.belsario.ui.workflows.common.postDeviceSelection.playVideoOnTV;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import tv.belsario.api.VideoTrackInfo;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.controllers.devices.base.AbstractDeviceController;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.sync.channel.base.SyncMessageEmitter;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.presentations.cards.implementations.player.PlayerCardContract;
import tv.belsario.ui.workflows.states.types.ThreadSafeStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;

/**
 *
 * This class represents the state management of showing a player view
 * when casting to screen device.
 */
public class PlayerCardManager extends ThreadSafeStateManager implements PlayerCardContract.Controller, SyncMessageEmitter.SyncMessageReceiver {

    /*****************************************************
     Models
     *****************************************************/

    public SyncMessageEmitter.SyncMessageReceiver mSyncMessageReceiver;

    /*****************************************************
     Constructor
     *****************************************************/

    public PlayerCardManager(TreeStateManager tsm) {
        super(tsm);
    }

    /*****************************************************
     Overrides for BaseStateManager
     *****************************************************/

    @Override
    public boolean show() {
        if (!super.show()) {
            return false;
        }

        // The check runs before anything is shown. If it fails, the state finishes normally, not
        // as a failure, and view stays unset.
        if (shouldShowPlayerCard()) {
            // Show player view card
            view = BelsarioUi.getStackManager().showPlayerCard(this);
        } else {
            // Finish - the player card is not to be shown
            onFinish();
            return true;
        }

        // A null card means the stack manager showed nothing, so the state fails; this is the only
        // path where show() returns false after super.show() succeeds.
        if (view == null) {
            onFailure();
            return false;
        }

        return true;
    }

    @Override
    public boolean start() {
        if (!super.start()) {
            return false;
        }

        // The result of show() is ignored, so start() reports true even when the card was skipped
        // or could not be shown.
        show();
        return true;
    }

    @Override
    public boolean stop() {
        if (!super.stop()) {
            return false;
        }

        // Any stop that the base class accepts also finishes this state, so a stopped player card
        // does not stay active in the workflow.
        onFinish();
        return true;
    }

    @Override
    public void addModelListeners() {
        super.addModelListeners();

        // A change in the selected device state runs onDeviceStateChange(), which fails the state
        // once no screen device is connected.
        registerBroadcastReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        onDeviceStateChange();
                    }
                },
                new IntentFilter("tv.belsario.action.SELECTED_DEVICE_STATE_CHANGED"));

        // Current video info updates refresh the card through onVideoInfoUpdated().
        registerBroadcastReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        onVideoInfoUpdated();
                    }
                },
                new IntentFilter("tv.belsario.action.CURRENT_VIDEO_INFO_UPDATED"));

        // Start receiving messages from the current device

        mSyncMessageReceiver = new SyncMessageReceiver(this);

        // Each call creates a new receiver and stores it in the field, and removeModelListeners()
        // unregisters whichever receiver the field holds at that moment.
        CurrentVideoModel.getInstance().addReceiver(mSyncMessageReceiver);
    }

    @Override
    public void removeModelListeners() {
        super.removeModelListeners();

        // The receiver is removed after the base class listeners, using the same object that was
        // added, so the model stops sending messages to this manager.
        CurrentVideoModel.getInstance().removeReceiver(mSyncMessageReceiver);
    }

    /** SyncMessageReceiver Overrides */
    @Override
    public void onReceive(SyncMessage message) {
        // Messages are only logged. A null message logs "NULL" in place of a status.
        Logger.v(LOG_TAG, "Status: " + ((message != null) ? message.getStatus() : "NULL"));
    }

    /*****************************************************
     Inner Class - SyncMessageReceiver
     *****************************************************/

    /*
     * Inner class that forwards sync messages to the UI thread. It holds the
     * manager through a {@link WeakReference} so the manager can still be collected.
     */
    public static class SyncMessageReceiver implements SyncMessageEmitter.SyncMessageReceiver {

        public final
        @NonNull
        WeakReference<PlayerCardManager> playerCardManagerWeakReference;


        public SyncMessageReceiver(@NonNull final PlayerCardManager playerCardManager) {
            playerCardManagerWeakReference = new WeakReference<>(playerCardManager);
        }

        @Override
        public void onReceive(final SyncMessage message) {
            // The message is delivered later on the UI thread. The weak reference is read inside
            // the Runnable, when it runs, not when the message arrives.
            AsyncManager.runOnUI(new Runnable() {
                @Override
                public void run() {
                    PlayerCardManager playerCardManager = playerCardManagerWeakReference.get();

                    // If the manager has been collected by then, the message is dropped without
                    // any error.
                    if (playerCardManager != null) {
                        playerCardManager.onReceive(message);
                    }
                }
            });
        }
    }

    /*****************************************************
     Overrides for PlayerCardContract.Controller
     *****************************************************/

    @Override
    public void onChangedDeviceClick(VideoInfo videoInfo, long position) {
        Logger.d(LOG_TAG, "Change device clicked");
    }

    @Override
    public void onPlayButtonClick() {
        Logger.d(LOG_TAG, "Play button clicked");
        CurrentVideoModel.getInstance().play();
    }

    @Override
    public void onPauseButtonClick() {
        Logger.d(LOG_TAG, "Pause button clicked");
        CurrentVideoModel.getInstance().pause();
    }

    @Override
    public void onStopButtonClick() {
        Logger.d(LOG_TAG, "Stop button clicked");
        // Stopping passes the reason "stop_by_user" to the model and then ends this state, which
        // removes it from the workflow.
        CurrentVideoModel.getInstance().stop("stop_by_user");
        onFinish();
    }

    @Override
    public void onClosedCaptionsButtonClick(boolean feedback) {
        Logger.d(LOG_TAG, "Closed captions button clicked: enable captions = " + feedback);

        DeviceInstance device = CurrentDeviceModelFactory.getInstance().getConnectedDevice();

        // Captions need a connected device. Without one, the click is logged and ignored, and the
        // card's state is not changed.
        if (device == null) {
            Logger.w(LOG_TAG, "Not sending active tracks: connected device = null");
            return;
        }

        AbstractDeviceController deviceController = device.mDeviceController;

        // Tracks are sent only when the controller exists, reports closed caption support, has a
        // track status and a current video exists; otherwise nothing is sent.
        if (deviceController != null && deviceController.supportsClosedCaptions()) {
            // get the available tracks
            if (deviceController.getTrackStatus() == null) {
                Logger.w(LOG_TAG, "Not sending active tracks: VideoTrackStatus = null");
                return;
            }

            List<VideoTrackInfo> availableTracks = deviceController.getTrackStatus().getAvailableTracks();

            // get the current video
            VideoInfo currentVideo = CurrentVideoModel.getInstance().getCurrentVideo();

            if (currentVideo != null) {
                // When captions are turned on, the first available track of type 1 whose language
                // matches is chosen, and it becomes the only active track.
                if (feedback) {
                    // first text track with lang "en"
                    VideoTrackInfo textTrack = null;
                    for (VideoTrackInfo t : availableTracks) {
                        // This is a substring match after lowercasing, so "en", "EN" and "en-US"
                        // all match. The first match wins, and every text track's language must
                        // be non-null.
                        if (t.getType() == 1 && t.getLanguage().toLowerCase().contains("en")) {
                            textTrack = t;
                            break;
                        }
                    }

                    // If no track matches, no call is made, so the tracks already active on the
                    // device stay as they were.
                    if (textTrack != null) {
                        ArrayList<VideoTrackInfo> activeTracks = new ArrayList<VideoTrackInfo>();
                        activeTracks.add(textTrack);
                        deviceController.setActiveTracks(currentVideo, activeTracks);
                    }
                } else {
                    // Turning captions off sends an empty list of active tracks for the current
                    // video.
                    deviceController.setActiveTracks(currentVideo, new ArrayList<VideoTrackInfo>());
                }
            }
        }
    }

    @Override
    public void onSeekVideoPosition(long position) {
        Logger.d(LOG_TAG, "Seeking to: " + position);
        CurrentVideoModel.getInstance().seek(position);
    }

    /*****************************************************
     Methods
     *****************************************************/

    public final void onDeviceStateChange() {
        DeviceInstance device = CurrentDeviceModelFactory.getInstance().getConnectedScreenDevice();
        // Losing the connected screen device fails the state; while a device is still connected,
        // nothing happens.
        if (device == null) {
            onFailure();
        }
    }

    public final void onVideoInfoUpdated() {
        // This does nothing until show() has stored a card in view.
        if (view != null) {
            ((PlayerCardContract.View)view).updateUIForVideo();
        }
    }

    /**
     * Method is used to check if player card should be displayed or not.
     *
     * @return true if player card should be displayed, otherwise false
     */
    public final boolean shouldShowPlayerCard() {
        VideoInfo currentVideo = CurrentVideoModel.getInstance().getCurrentVideo();

        // The card needs a current video, so with none, show() finishes the state without showing
        // the card.
        if (currentVideo == null) {
            Logger.d(LOG_TAG, "Current video is null, so not showing the player card");
            return false;
        }

        boolean isVideoLive = currentVideo.isLive();

        // Do not show the player card if 'shouldSuppressPlayerCard' is 'yes'
        String shouldSuppressPlayerCard = BelsarioUi.getLayoutsConfig().getPlayerCardConfiguration("shouldSuppressPlayerCard", isVideoLive);
        // The config value is looked up for the live or non-live case, and only the exact string
        // "yes" suppresses the card; null, "YES" or any other value shows it.
        if (shouldSuppressPlayerCard != null && shouldSuppressPlayerCard.equals("yes")) {
            return false;
        }

        return true;
    }
}
