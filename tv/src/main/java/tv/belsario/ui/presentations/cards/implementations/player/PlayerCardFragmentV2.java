/*
 * Shows the current video's title, subtitle and image above a stack of playback controls, and
 * passes the user's control actions to the card controller obtained from BaseFragment. Video data
 * comes from the CurrentVideoModel singleton and the connected device from
 * CurrentDeviceModelFactory, and both are read each time the fragment resumes. Status messages are
 * pushed in from outside through updateStatus. The views are looked up in onViewCreated, so the
 * view-facing methods check them for null, since they may be called before that point. Every
 * listener fetches the controller afresh on each event and does nothing when none is attached.
 */
package tv.belsario.ui.presentations.cards.implementations.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tv.belsario.R;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.ui.presentations.cards.base.BaseFragment;
import tv.belsario.ui.presentations.views.PlaybackControlsView;
import tv.belsario.ui.presentations.views.PlayerControlsStackView;
import tv.belsario.ui.presentations.views.TitledImageView;
import tv.belsario.ui.presentations.views.VideoControlSeekBar;
import tv.belsario.ui.presentations.views.VideoStatusView;

/**
 * Fragment that has upper portion to display current video and device info as well as lower
 * portion to display status of the video playback
 */
public class PlayerCardFragmentV2 extends BaseFragment<PlayerCardContract.Controller> implements PlayerCardContract.View {

    // ************************************************************************
    //region: PlayerCardContract.View
    // ************************************************************************
    @Override
    public void updateStatus(VideoStatusMessage status) {
        // A null message is dropped. Otherwise the same message goes to both the control stack and
        // the overlay status view, each only once onViewCreated has created it.
        if (status != null) {
            if (mPlayerControlsStackView != null) {
                mPlayerControlsStackView.updateStatus(status);
            }
            if (mVideoStatusView != null) {
                mVideoStatusView.updateStatus(status);
            }
        }
    }

    @Override
    public void updateUIForVideo() {
        // The video is read from the shared model rather than passed in, so the result reflects
        // whatever video is current at call time.
        VideoInfo currentVideo = CurrentVideoModel.getInstance().getCurrentVideo();
        // With no current video, or before onViewCreated has found the image view, the card
        // dismisses itself instead of filling in title, subtitle and image.
        if (currentVideo == null || mTitledImageView == null) {
            dismiss();
            return;
        }
        mTitledImageView.setTitle(currentVideo.getTitle());
        mTitledImageView.setSubTitle(currentVideo.getSubTitle());
        mTitledImageView.loadImageURL(currentVideo.getImageURL());
    }

    /**
     * This and the next three methods have empty bodies, so position, ad, paused and loading
     * updates are ignored. Playback state reaches the views here only through updateStatus.
     */
    @Override
    public void updatePlayingStatus(long position, long duration) {
        // Nothing for now
    }

    @Override
    public void updateAdStatus(long position, long duration) {
        // Nothing for now
    }

    @Override
    public void showPausedStatus() {
        // Nothing for now
    }

    @Override
    public void showLoadingStatus() {
        // Nothing for now
    }

    // ************************************************************************
    //endregion
    // ************************************************************************

    // ************************************************************************
    //region: Private Variables
    // ************************************************************************

    // Video status view to display text message on top of image view when video is paused, etc
    public VideoStatusView mVideoStatusView;
    // Player control stack view contains the icons to show the status of the video including play/pause button, progress bar etc.
    public PlayerControlsStackView mPlayerControlsStackView;
    // Titled image view contains the title, subtitle and image of current playing video
    public TitledImageView mTitledImageView;

    // Listener for Device Info section click which lets you change the device
    public View.OnClickListener mOnDeviceInfoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The device change request carries the current video and its current position, both
            // read from the shared model at click time rather than cached.
            PlayerCardContract.Controller controller = getCardController();
            if (controller != null) {
                controller.onChangedDeviceClick(CurrentVideoModel.getInstance().getCurrentVideo(),
                        CurrentVideoModel.getInstance().getCurrentVideoPosition());
            }
        }
    };

    // Listener for any user action in player control stack view
    public PlaybackControlsView.OnVideoControlButtonClickListener mOnVideoControlButtonClickListener = new PlaybackControlsView.OnVideoControlButtonClickListener() {

        @Override
        public void onPauseButtonClick() {
            // Each button handler fetches the controller at click time, so a click that arrives
            // while no controller is attached is silently ignored.
            PlayerCardContract.Controller controller = getCardController();
            if (controller != null) {
                controller.onPauseButtonClick();
            }
        }

        @Override
        public void onPlayButtonClick() {
            PlayerCardContract.Controller controller = getCardController();
            if (controller != null) {
                controller.onPlayButtonClick();
            }
        }

        @Override
        public void onSeek(long position) {
            // A seek from the playback controls and a position change from the seek bar listener
            // below both end in onSeekVideoPosition with the same position value.
            PlayerCardContract.Controller controller = getCardController();
            if (controller != null) {
                controller.onSeekVideoPosition(position);
            }
        }

        @Override
        public void onStopButtonClick() {
            PlayerCardContract.Controller controller = getCardController();
            if (controller != null) {
                controller.onStopButtonClick();
            }
        }

        @Override
        public void onClosedCaptionsButtonClick(boolean enable) {
            PlayerCardContract.Controller controller = getCardController();
            if (controller != null) {
                controller.onClosedCaptionsButtonClick(enable);
            }
        }
    };

    /**
     * Lambda form of the seek bar listener. It forwards the new position to the controller exactly
     * as onSeek does.
     */
    public VideoControlSeekBar.OnVideoPositionChangeListener mOnVideoPositionChangeListener = position -> {
        PlayerCardContract.Controller controller = getCardController();
        if (controller != null) {
            controller.onSeekVideoPosition(position);
        }
    };

    //endregion
    // ************************************************************************

    // ************************************************************************
    //region: Lifecycle Management
    // ************************************************************************
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The attach flag is false because a fragment's view is attached to the container by the
        // FragmentManager, not by the inflater.
        return inflater.inflate(R.layout.vzb_fragment_player_card_v2, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The status view is built in code with the activity as its context and is then layered
        // over the image, so status text appears on top of the video art.
        mVideoStatusView = new VideoStatusView(getActivity());

        mTitledImageView = (TitledImageView) view.findViewById(R.id.playerCard_titledImageView);
        mTitledImageView.stackViewOnImage(mVideoStatusView);

        mPlayerControlsStackView = (PlayerControlsStackView) view.findViewById(R.id.playerCard_playerControlsStackView);
        // The three listeners are fields created along with the fragment, so they already exist
        // when they are handed to the stack view here.
        mPlayerControlsStackView.setOnDeviceInfoClickListener(mOnDeviceInfoClickListener);
        mPlayerControlsStackView.setOnVideoControlButtonClickListener(mOnVideoControlButtonClickListener);
        mPlayerControlsStackView.setOnVideoPositionChangeListener(mOnVideoPositionChangeListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Video info is refreshed on every resume, which picks up a video change made while the
        // fragment was paused. If no video is current, this call dismisses the card.
        updateUIForVideo();
        // The connected device is read at resume time and given to the control stack, which
        // onViewCreated has already looked up.
        mPlayerControlsStackView.setDevice(CurrentDeviceModelFactory.getInstance().getConnectedDevice());
    }

    //endregion
}
