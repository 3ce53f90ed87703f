/*
 * Keeps the player card view in step with playback status sync messages. Each VideoStatusMessage
 * is stored and passed to the view, and its video status then picks either a view update or the
 * end of the card. FINISHED finishes the card. INTERRUPTED or FAILED fail it, as does an
 * INTERRUPTED or FAILED ad status while paused by an ad. Changing device also asks a new
 * EntryPointManagerV1 to switch device.
 */
package tv.belsario.ui.workflows.v1.playVideoOnTV;

import tv.belsario.core.VideoInfo;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.ui.presentations.cards.implementations.player.PlayerCardContract;
import tv.belsario.ui.workflows.common.postDeviceSelection.playVideoOnTV.PlayerCardManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.ui.workflows.v1.entryPoint.EntryPointManagerV1;
import tv.belsario.utils.Logger;

public class PlayerCardManagerV1 extends PlayerCardManager {

    // Member variables
    public VideoStatusMessage mSyncPlaybackStatus;

    public PlayerCardManagerV1(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    @Override
    public void onReceive(SyncMessage msg) {
        // If we are still not showing the mini player card, do not do anything
        if (view == null || !view.isResumed()) {
            Logger.v(LOG_TAG, "IGNORING sync status update, view is null");
            return;
        }

        if (msg instanceof VideoStatusMessage) {
            mSyncPlaybackStatus = (VideoStatusMessage) msg;
            ((PlayerCardContract.View) view).updateStatus(mSyncPlaybackStatus);

            Logger.v(LOG_TAG, "onSyncStatusUpdate: " + msg.toString());
            // A status not listed below gets only the updateStatus call above.
            switch (mSyncPlaybackStatus.getVideoStatus()) {
                // Playback progress is drawn from the message's video position and duration.
                case "PLAYING":
                    ((PlayerCardContract.View) view).updatePlayingStatus(
                            mSyncPlaybackStatus.getVideoPosition(),
                            mSyncPlaybackStatus.getVideoDuration()
                    );
                    break;
                // Buffering, loading and unknown statuses all share the same loading display.
                case "BUFFERING":
                case "LOADING":
                case "UNKNOWN":
                    ((PlayerCardContract.View) view).showLoadingStatus();
                    break;
                case "PAUSED_BY_USER":
                    ((PlayerCardContract.View) view).showPausedStatus();
                    break;
                case "PAUSED_BY_AD":
                    // While an ad pauses the video, the ad status decides whether the card fails
                    // or shows ad progress.
                    switch (mSyncPlaybackStatus.getAdStatus()) {
                        case "INTERRUPTED":
                        case "FAILED":
                            Logger.d(LOG_TAG, "INTERRUPTED VIA PAUSED_BY_AD");
                            onFailure();
                            break;
                        // Any other ad status shows ad progress from the ad position and duration.
                        default:
                            ((PlayerCardContract.View) view).updateAdStatus(
                                    mSyncPlaybackStatus.getAdPosition(),
                                    mSyncPlaybackStatus.getAdDuration()
                            );
                    }
                    break;
                case "FINISHED":
                    Logger.d(LOG_TAG, String.format("%s VIA VIDEO STATUS UPDATE", mSyncPlaybackStatus));
                    onFinish();
                    break;
                case "INTERRUPTED":
                case "FAILED":
                    Logger.d(LOG_TAG, String.format("%s VIA VIDEO STATUS UPDATE", mSyncPlaybackStatus));
                    onFailure();
                    break;
            }
        }
    }

    @Override
    public void onChangedDeviceClick(final VideoInfo video, final long pos) {
        super.onChangedDeviceClick(video, pos);

        // After the base class handles the click, a fresh EntryPointManagerV1 starts the device
        // switch, with null as its argument.
        final EntryPointManagerV1 epm = new EntryPointManagerV1();
        epm.switchDevice(null);
    }
}
