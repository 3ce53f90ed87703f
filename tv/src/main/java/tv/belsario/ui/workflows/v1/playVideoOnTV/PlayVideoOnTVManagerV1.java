/*
 * Plays the requested video on the connected screen device and then hands over to the player card
 * child. start first needs a connected screen device. If the requested video differs from the
 * current one, it asks CurrentVideoModel to start playback and opens the player card only on
 * success; on failure it falls back to PlayOnPhoneManager. While listeners are registered, an
 * end-of-playback sync status stops the child or finishes this manager, and a device state
 * broadcast with no connected screen fails it.
 */
package tv.belsario.ui.workflows.v1.playVideoOnTV;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import tv.belsario.core.VideoInfo;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.ui.workflows.common.postDeviceSelection.playVideo.PlayOnPhoneManager;
import tv.belsario.ui.workflows.common.postDeviceSelection.playVideoOnTV.PlayVideoOnTVManager;
import tv.belsario.ui.workflows.common.postDeviceSelection.playVideoOnTV.PlayerCardManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class PlayVideoOnTVManagerV1 extends PlayVideoOnTVManager {

    // Member variables
    public VideoStatusMessage mSyncPlaybackStatus;

    public PlayVideoOnTVManagerV1(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    @Override
    public boolean start() {
        // The base start decides whether this state may run at all; if it refuses, nothing here is
        // attempted.
        if (super.start() == false) {
            return false;
        }

        final DeviceInstance device =
                CurrentDeviceModelFactory.getInstance().getConnectedScreenDevice();
        // Without a connected screen the workflow fails, but true is still returned, as on the
        // other paths where start went ahead.
        if (device == null) {
            Logger.w(LOG_TAG, "device is null, so not going to show player card");
            onFailure();
            return true;
        }

        final VideoInfo requestedVideo = CurrentVideoModel.getInstance().getRequestedVideo();
        final long posToStartPlayback = CurrentVideoModel.getInstance().getRequestedVideoPosition();
        VideoInfo currentVideo = CurrentVideoModel.getInstance().getCurrentVideo();

        // A start command is sent only for a new video. For example, requested GUID A with current
        // GUID B sends it, while matching GUIDs or no requested video go straight to the player
        // card.
        if (requestedVideo != null &&
                (currentVideo == null || !currentVideo.getGUID().equals(requestedVideo.getGUID()))) {
            Logger.d(LOG_TAG, String.format("[\"%s\" at %d on %s] Sending StartVideo",
                    requestedVideo.getTitle(), posToStartPlayback, device.mFriendlyName));

            // The player card opens only after the model reports success. On failure this manager
            // finishes into PlayOnPhoneManager, with itself as that manager's parent.
            CurrentVideoModel.getInstance().start(new ICommandCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean success) {
                    startChild(PlayerCardManager.class);
                }

                @Override
                public void onFailure(BelsarioError error) {
                    onFinish(new PlayOnPhoneManager(PlayVideoOnTVManagerV1.this));
                }
            });
        } else {
            // With no current video the log shows an empty title, so a null video never reaches
            // getTitle.
            VideoInfo video = CurrentVideoModel.getInstance().getCurrentVideo();
            Logger.d(LOG_TAG, String.format("[\"%s\" on %s] Launching Player Card",
                    (video == null) ? "" : video.getTitle(), device.mFriendlyName));
            startChild(PlayerCardManager.class);
        }

        return true;
    }

    @Override
    public boolean onChildFinished(TreeStateManager childState) {
        // Any child finishing ends this manager, whichever child it was.
        onFinish();
        return true;
    }

    @Override
    public void addModelListeners() {
        super.addModelListeners();

        // Each selected-device state broadcast runs onDeviceStateChange, which acts only when the
        // screen device is gone.
        registerBroadcastReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onDeviceStateChange();
            }
        }, new IntentFilter("tv.belsario.action.SELECTED_DEVICE_STATE_CHANGED"));

        // Registering here pairs with the removeReceiver call in removeModelListeners, so sync
        // messages stop once listeners are removed.
        CurrentVideoModel.getInstance().addReceiver(this);
    }

    @Override
    public void removeModelListeners() {
        super.removeModelListeners();

        CurrentVideoModel.getInstance().removeReceiver(this);
    }

    @Override
    public void onReceive(SyncMessage msg) {
        super.onReceive(msg);

        if (msg instanceof VideoStatusMessage) {
            mSyncPlaybackStatus = (VideoStatusMessage) msg;

            // Playback counts as ended when the video status is FINISHED, FAILED, INTERRUPTED or
            // STOPPED_ON_DISCONNECT, or when the ad status is INTERRUPTED.
            if ("FINISHED".equals(mSyncPlaybackStatus.getVideoStatus()) ||
                    "FAILED".equals(mSyncPlaybackStatus.getVideoStatus()) ||
                    "INTERRUPTED".equals(mSyncPlaybackStatus.getVideoStatus()) ||
                    "INTERRUPTED".equals(mSyncPlaybackStatus.getAdStatus()) ||
                    "STOPPED_ON_DISCONNECT".equals(mSyncPlaybackStatus.getVideoStatus())) {

                // Logs the ad status in place of the video status for a paused-by-ad message. For
                // example, video PAUSED_BY_AD with ad INTERRUPTED logs "Video INTERRUPTED".
                Logger.v(LOG_TAG, "Video " +
                        ("PAUSED_BY_AD".equals(mSyncPlaybackStatus.getVideoStatus()) ?
                                mSyncPlaybackStatus.getAdStatus() :
                                mSyncPlaybackStatus.getVideoStatus()));

                // A running child is stopped rather than this manager finishing directly; with no
                // child, this manager finishes itself.
                if (childStateManager != null) {
                    childStateManager.stop();
                } else {
                    onFinish();
                }
            }
        }
    }

    /**
     * Only the loss of a connected screen device matters here; every other state change is
     * ignored.
     */
    public final void onDeviceStateChange() {
        final DeviceInstance device = CurrentDeviceModelFactory.getInstance().getConnectedScreenDevice();
        if (device == null) {
            onFailure();
        }
    }
}
