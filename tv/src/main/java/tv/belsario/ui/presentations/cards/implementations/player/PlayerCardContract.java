/*
 * Ties the player cards to their controller: the views forward play, pause, stop, seek, caption
 * toggles and device changes, and are told to refresh for the video, show a status message,
 * loading or paused states, and ad or playback progress.
 */
package tv.belsario.ui.presentations.cards.implementations.player;

import tv.belsario.core.VideoInfo;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.base.BaseCardViewController;

/**
 * Contract between the player card views and their controller.
 */
public interface PlayerCardContract {

    interface Controller extends BaseCardViewController {

        void onPlayButtonClick();
        void onPauseButtonClick();
        void onStopButtonClick();
        void onSeekVideoPosition(long position);
        void onClosedCaptionsButtonClick(boolean enable);
        /**
         * Passes the current video and position along with the device change.
         */
        void onChangedDeviceClick(VideoInfo videoInfo, long position);
    }

    interface View extends BaseCardView<Controller> {

        void updateUIForVideo();
        void updateStatus(VideoStatusMessage status);
        void showLoadingStatus();
        void showPausedStatus();
        /**
         * Ad progress is reported apart from the video's own playing progress.
         */
        void updateAdStatus(long position, long duration);
        void updatePlayingStatus(long position, long duration);
    }
}
