/*
 * Shows a card with the poster, title, seek bar and remote buttons for a video playing on the
 * selected device. User actions (play, pause, stop, rewind, seek, device change) go to the
 * controller from getCardController. The controller then drives the card back through the show and
 * update methods. Those methods share mPlaybackStatus, which decides whether a full layout switch
 * is needed or only progress changes. onCreate sets up the device and an empty VideoInfo,
 * onCreateView binds every view the state methods touch, onViewCreated shows the disabled initial
 * state, and onResume resets the status and reloads the device and video.
 */
package tv.belsario.ui.presentations.cards.implementations.player;

import android.app.Activity;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import tv.belsario.R;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.controllers.services.sync.messages.PlaybackStatus;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.sdkutils.UiUtils;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.ui.presentations.cards.base.BaseFragment;
import tv.belsario.ui.presentations.views.BelsarioCompanionCardView;
import tv.belsario.ui.presentations.views.BelsarioImageView;
import tv.belsario.ui.presentations.views.BelsarioProgressSpinner;
import tv.belsario.ui.presentations.views.BelsarioVideoSeekBar;
import tv.belsario.utils.Logger;
import tv.belsario.utils.StringUtils;

public class PlayerCardFragment extends BaseFragment<PlayerCardContract.Controller>
        implements BelsarioVideoSeekBar.SeekBarTouchListener, PlayerCardContract.View {

    public final static String LOG_TAG = "PlayerCardFragment";
    /**
     * Alpha of the dark overlay on the poster in the initial, loading and ad states. The paused
     * and playing states set it to 0 so the poster shows plainly.
     */
    public final float POSTER_OVERLAY_TINT = 0.45f;

    // VARIABLES
    public final float ENABLED_VIEW_ALPHA = 1.0f;
    /**
     * Alpha given to disabled controls by toggleControls and to the seek bar during ads. Enabled
     * controls go back to ENABLED_VIEW_ALPHA.
     */
    public final float DISABLED_VIEW_ALPHA = 0.6f;
    public TextView mVideoTitle;
    public ImageView mVideoImage;
    public View mBackgroundTintView;
    public ImageView mBelsarioWaterMark;
    public RelativeLayout mLoadingLayout;
    public ViewGroup mAdLayout;
    public TextView mAdTime;
    public BelsarioProgressSpinner mAdProgress;
    public BelsarioCompanionCardView mCompanionAdBanner;
    public BelsarioVideoSeekBar mVideoProgressBar;
    public LinearLayout mVideoControlsLayout;
    public BelsarioImageView mRewind;
    public BelsarioImageView mPlay;
    public BelsarioImageView mPause;
    public BelsarioImageView mStop;
    // Indicates the most recent playback status received
    public volatile PlaybackStatus mPlaybackStatus;
    public DeviceInstance mDeviceInstance;
    /**
     * Set to an empty VideoInfo in onCreate, so isLive() in updatePlayingStatus and the device
     * change callback get an object after onCreate. It is replaced by a copy each time
     * updateUIForVideo finds a current video, so it keeps the last known video.
     */
    public VideoInfo mCopyOfCurrentVideoInfo;

    public View.OnClickListener mDeviceChangeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Logger.d(LOG_TAG, "Showing device list");

            // The position handed to the controller is the seek bar's raw progress, which rewind
            // treats as milliseconds. It stays 0 when no seek bar is bound yet.
            long position = 0;
            if (mVideoProgressBar != null)  {
                position = mVideoProgressBar.mSeekBar.getProgress();
            }

            PlayerCardContract.Controller controller = getCardController();
            if (controller != null) {
                controller.onChangedDeviceClick(mCopyOfCurrentVideoInfo, position);
            }
        }
    };
    public View.OnClickListener mOnRemoteControlButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PlayerCardContract.Controller controller = getCardController();
            // One listener serves all four remote buttons and tells them apart by view id. Play
            // and pause switch the buttons at once, before any controller reply, so the tap gets
            // an immediate visual response.
            if (v.getId() == R.id.vzb_player_playButton) {
                // Act immediately on play to change the image to a pause button
                showPlayingState();
                if(controller != null) {
                    controller.onPlayButtonClick();
                }
            } else if (v.getId() == R.id.vzb_player_pauseButton) {
                // Act immediately on pause to change the image to a play button
                showPausedStatus();
                if(controller != null) {
                    controller.onPauseButtonClick();
                }
            } else if (v.getId() == R.id.vzb_player_stopButton) {
                if(controller != null) {
                    controller.onStopButtonClick();
                }
            } else if (v.getId() == R.id.vzb_player_rewindButton) {
                rewind();
            }
            // Haptic feedback fires for every button, even when no controller is attached and the
            // action is dropped.
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
    };

    /*-------------------
     * Override methods
     *-------------------*/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The device is read once at creation, and only this value labels the friendly name text
        // in onCreateView.
        mDeviceInstance = CurrentDeviceModelFactory.getInstance().getSelectedDevice();
        mCopyOfCurrentVideoInfo = new VideoInfo();
        // A retained instance keeps these fields across configuration changes while onCreateView
        // builds fresh views. That is why the view fields are reassigned there.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View playerView = inflater.inflate(R.layout.vzb_fragment_player, container, false);

        // Set image
        mVideoImage = playerView.findViewById(R.id.vzb_player_posterView);

        // Set title
        mVideoTitle = playerView.findViewById(R.id.vzb_player_titleTextView);

        // Set background view and handle its singleTaps
        mBackgroundTintView = playerView.findViewById(R.id.vzb_player_backgroundTintView);
        mBackgroundTintView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mode 1 is live
                if (mVideoProgressBar.getMode() == 1)
                    return;

                // Taps only toggle the seek bar between touched and idle while status is PLAYING.
                // In loading, ad, paused or unknown states a tap does nothing.
                if (mPlaybackStatus == PlaybackStatus.PLAYING && !mVideoProgressBar.isShowing()) {
                    // While a video is playing, a tap on the background shows the controls
                    mVideoProgressBar.showTouchedState();
                } else if (mPlaybackStatus == PlaybackStatus.PLAYING && mVideoProgressBar.isShowing()) {
                    mVideoProgressBar.showIdleState(true);
                }
            }
        });

        // Set Belsario icon
        mBelsarioWaterMark = playerView.findViewById(R.id.vzb_player_belsarioIconView);

        // Set Ad layout elements
        mAdLayout = playerView.findViewById(R.id.vzb_player_adsContainer);
        mAdTime = playerView.findViewById(R.id.vzb_player_adProgressTextView);
        mAdProgress = playerView.findViewById(R.id.vzb_player_adProgressbar);

        mCompanionAdBanner = playerView.findViewById(R.id.playerCard_companionBanner);

        mLoadingLayout = playerView.findViewById(R.id.vzb_player_loadingContainer);

        mVideoProgressBar = playerView.findViewById(R.id.vzb_player_seekBar);
        // Registers this fragment so a finished drag on the seek bar arrives in
        // onSeekBarTouchUpEvent and becomes a controller seek.
        mVideoProgressBar.setCallback(this);
        // Controls layout
        mVideoControlsLayout = playerView.findViewById(R.id.vzb_player_controllerGroup);

        mPlay = playerView.findViewById(R.id.vzb_player_playButton);
        mPause = playerView.findViewById(R.id.vzb_player_pauseButton);
        mRewind = playerView.findViewById(R.id.vzb_player_rewindButton);
        mStop = playerView.findViewById(R.id.vzb_player_stopButton);
        for (BelsarioImageView v : new BelsarioImageView[]
                { mPlay, mPause, mStop, mRewind }) {
            v.setHapticFeedbackEnabled(true);
            v.setOnClickListener(mOnRemoteControlButtonClicked);
        }

        // Set device details
        if (mDeviceInstance != null) {
            TextView deviceFriendlyNameTV = playerView.findViewById(R.id.vzb_player_deviceFriendlyNameTextView);
            // The friendly name goes into the string resource's format template. When no device
            // was selected at creation the label is left as inflated.
            deviceFriendlyNameTV.setText(String.format(getString(R.string.vzb_player_device_details), mDeviceInstance.mFriendlyName));
            deviceFriendlyNameTV.setOnClickListener(mDeviceChangeClickListener);
        }

        // Click listener for tap to change text
        TextView tapToChangeText = playerView.findViewById(R.id.vzb_player_tapToChangeTextView);
        tapToChangeText.setOnClickListener(mDeviceChangeClickListener);

        // Click listener for device change icon
        ImageView castIcon = playerView.findViewById(R.id.vzb_player_castIconView);
        castIcon.setOnClickListener(mDeviceChangeClickListener);
        // On landscape tablets, the cast icon shows the selected device's thumbnail
        if (UiUtils.isTablet(getActivity()) && UiUtils.isLandscape(getActivity())) {
            // The thumbnail comes from getSelectedDevice() at inflate time, not from the
            // mDeviceInstance read in onCreate.
            castIcon.setImageResource(UiUtils.getDeviceInstanceThumbnailResource(getSelectedDevice()));
        }

        return playerView;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts with every control disabled and the loading container visible. Nothing is enabled
        // until the controller reports playback through a status method.
        showInitialState();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // UNKNOWN differs from PLAYING and PAUSED_BY_AD, so the next playing or ad update redraws
        // its full layout instead of only moving progress.
        mPlaybackStatus = PlaybackStatus.UNKNOWN;
        // Both checks can dismiss the card, one when no device is selected and the other when the
        // model has no current video.
        updateUIForDevice();
        updateUIForVideo();
    }

    /*---------------------------------
     * Override methods - Video Card
     *---------------------------------*/

    @Override
    public void updateUIForVideo() {
        VideoInfo videoInfo = CurrentVideoModel.getInstance().getCurrentVideo();
        if (videoInfo != null) {
            Logger.d(LOG_TAG, "In SetPosterAndTitle - videoInfo = " + videoInfo.toString());

            // Set image
            String posterUrl = videoInfo.getImageURL();
            UiUtils.getImageAsync(mVideoImage, posterUrl);

            // The poster turns grayscale when the theme attribute is false. A saturation of 0 in
            // the color matrix removes all color.
            boolean shouldDisplayVideoImageInColor = UiUtils.resolveBooleanFromAttr(getActivity(), R.attr.vzb_isPlayerCardImageColored);
            if (!shouldDisplayVideoImageInColor) {
                // Adding grayscale to image
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                mVideoImage.setColorFilter(filter);
            }

            // Set title
            Logger.d(LOG_TAG, "Title = " + videoInfo.getTitle());
            mVideoTitle.setText(videoInfo.getTitle());

            // Set the mode - live (1) or VOD (0)
            mVideoProgressBar.setMode(videoInfo.isLive() ? BelsarioVideoSeekBar.MODE_LIVE : BelsarioVideoSeekBar.MODE_VOD);

            // The copy keeps the live flag and device change data available after the model's
            // current video changes or clears.
            mCopyOfCurrentVideoInfo = videoInfo.copy();
        } else {
            Logger.w(LOG_TAG, "In SetPosterAndTitle - videoInfo is null, finishing...");
            dismiss();
        }
    }

    @Override
    public void updateStatus(VideoStatusMessage status) {
        // Override this method
    }

    @Override
    public void showLoadingStatus() {
        mBackgroundTintView.setAlpha(POSTER_OVERLAY_TINT);

        mLoadingLayout.setVisibility(View.VISIBLE);
        mAdLayout.setVisibility(View.GONE);

        mBelsarioWaterMark.setVisibility(View.GONE);

        // Loading reuses the seek bar's ad appearance so it cannot be used until playback starts.
        mVideoProgressBar.showAdState();

        // Show pause button
        mPause.setVisibility(View.VISIBLE);
        mPlay.setVisibility(View.GONE);

        // Disable controls
        toggleControls(mVideoControlsLayout, false);

        mPlaybackStatus = PlaybackStatus.LOADING;
    }

    @Override
    public void showPausedStatus() {
        mBackgroundTintView.setAlpha(0f);

        mLoadingLayout.setVisibility(View.GONE);
        mAdLayout.setVisibility(View.GONE);

        mBelsarioWaterMark.setVisibility(View.VISIBLE);

        // Show play button
        mPlay.setVisibility(View.VISIBLE);
        mPause.setVisibility(View.GONE);

        // Enable play button
        toggleControls(mPlay, true);

        mPlaybackStatus = PlaybackStatus.PAUSED_BY_USER;
    }

    @Override
    public void updateAdStatus(long position, long duration) {
        // The full ad layout is applied only on entering the ad state. Later ad ticks then update
        // just the spinner and text.
        if (mPlaybackStatus != PlaybackStatus.PAUSED_BY_AD) {
            showAdState();
        }
        // With duration 15000 and position 5000 the spinner shows 5000 of 15000 and the text shows
        // 10000 remaining. Zero values, or a position beyond the duration, give an indeterminate
        // spinner and a plain "Ad".
        if (duration > 0 && position > 0 && position <= duration) {
            mAdProgress.setIndeterminate(false);
            mAdProgress.updateProgress((int)position, (int)duration);
            int remainingTime = (int)(duration - position);
            mAdTime.setText("Ad\n" + StringUtils.getDisplayTimeText(remainingTime));
        } else {
            mAdProgress.setIndeterminate(true);
            mAdTime.setText("Ad");
        }

    }

    @Override
    public void updatePlayingStatus(long position, long duration) {
        Logger.d(LOG_TAG, "updatePlaybackStatus(): " + mPlaybackStatus);

        // The layout switch runs only on the transition into PLAYING. Steady progress updates skip
        // it.
        if (mPlaybackStatus != PlaybackStatus.PLAYING) {
            showPlayingState();
        }

        // The video counts as live if either the model's current video or the kept copy is live.
        // The copy covers the case where the model has cleared its video.
        if ((CurrentVideoModel.getInstance().getCurrentVideo() != null && CurrentVideoModel.getInstance().getCurrentVideo().isLive())
                || mCopyOfCurrentVideoInfo.isLive()) {
            showPlayingLiveStreamState();
        } else {
            showPlayingVODState(position, duration);
        }

        // The status is set last, so showPlayingVODState still sees the previous status and resets
        // the seek bar to idle once on entering playback.
        mPlaybackStatus = PlaybackStatus.PLAYING;
    }

    @Override
    public void onSeekBarTouchUpEvent(int newPos) {
        seek(newPos);
    }

    /**
     * Helper methods
     */

    public final void updateUIForDevice() {
        DeviceInstance selectedDevice = getSelectedDevice();
        if (selectedDevice == null) {
            Logger.w(LOG_TAG, "Selected device is null, finishing...");
            dismiss();
        }
    }

    /**
     * Recurses into groups and changes only leaf views, so container layouts never have their own
     * enabled state or alpha changed.
     */
    public final void toggleControls(final View v, boolean enabled) {
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                toggleControls(g.getChildAt(i), enabled);
            }
        } else {
            // The stop button is never disabled
            if (v.getId() == R.id.vzb_player_stopButton) return;

            v.setEnabled(enabled);
            v.setAlpha(enabled ? ENABLED_VIEW_ALPHA : DISABLED_VIEW_ALPHA);
        }
    }

    public final void showInitialState() {
        mBackgroundTintView.setAlpha(POSTER_OVERLAY_TINT);

        mLoadingLayout.setVisibility(View.VISIBLE);
        mAdLayout.setVisibility(View.GONE);
        mBelsarioWaterMark.setVisibility(View.GONE);

        mVideoProgressBar.showIdleState(false);
        // The seek bar is made nearly invisible until playback starts, and showPlayingState brings
        // it back to full alpha. mPlaybackStatus is left untouched here.
        mVideoProgressBar.setAlpha(0.1f);

        // Show pause button
        mPause.setVisibility(View.VISIBLE);
        mPlay.setVisibility(View.GONE);

        // Disable controls
        toggleControls(mVideoControlsLayout, false);
    }

    public final void showAdState() {
        // Darken the background
        mBackgroundTintView.setAlpha(POSTER_OVERLAY_TINT);

        // Darken background and show progress bar with Ads updated
        mLoadingLayout.setVisibility(View.GONE);
        mAdLayout.setVisibility(View.VISIBLE);

        mBelsarioWaterMark.setVisibility(View.GONE);

        // Show pause button
        mPause.setVisibility(View.VISIBLE);
        mPlay.setVisibility(View.GONE);

        // Disable seek bar
        mVideoProgressBar.showAdState();
        mVideoProgressBar.setAlpha(DISABLED_VIEW_ALPHA);
        // The seek bar takes no clicks during ads, and its ad state plus the dimmed alpha mark it
        // as unavailable.
        mVideoProgressBar.setClickable(false);

        // Disable controls
        toggleControls(mVideoControlsLayout, false);

        // The status is set here so updateAdStatus skips this layout switch on later ticks.
        mPlaybackStatus = PlaybackStatus.PAUSED_BY_AD;
    }

    public final void showPlayingState() {
        // mPlaybackStatus is not changed here. Callers such as updatePlayingStatus set it, while a
        // play tap only changes the visuals until a status arrives.
        mBackgroundTintView.setAlpha(0f);

        mLoadingLayout.setVisibility(View.GONE);
        mAdLayout.setVisibility(View.GONE);

        mBelsarioWaterMark.setVisibility(View.GONE);

        // Clears the companion ad after playback
        mCompanionAdBanner.clear();

        mVideoProgressBar.setAlpha(1.0f);

        // Show pause button
        mPause.setVisibility(View.VISIBLE);
        mPlay.setVisibility(View.GONE);

        // Enable seek bar and controls
        toggleControls(mVideoControlsLayout, true);
    }

    public final void showPlayingVODState(long position, long duration) {
        if (mPlaybackStatus != PlaybackStatus.PLAYING) {
            // The idle state is reset only when playback was not already PLAYING, so a user's
            // touched state survives later progress ticks.
            mVideoProgressBar.showIdleState(true);
        }

        // VOD mode
        mVideoProgressBar.setMode(BelsarioVideoSeekBar.MODE_VOD);
        // Position and duration are cast to int for the seek bar.
        mVideoProgressBar.updateTime((int)position, (int)duration);
    }

    public final void showPlayingLiveStreamState() {
        // Live mode
        mVideoProgressBar.setMode(BelsarioVideoSeekBar.MODE_LIVE);
        // Live streams have no position to show, so the seek bar goes to idle and time updates are
        // skipped.
        mVideoProgressBar.showIdleState(false);
        // Disable rewind button - This will also exclude the pause/play button
        toggleControls(mRewind, false);
    }

    public final void rewind() {
        if (mVideoProgressBar != null) {
            final long SECONDS_TO_REWIND = 30;

            // Progress is treated as milliseconds. At 45000 the new position is 15000, and at
            // 20000 it clamps at 0 rather than going negative.
            long newPos = Math.max(mVideoProgressBar.mSeekBar.getProgress() - (SECONDS_TO_REWIND * 1000), 0);
            seek(newPos);

            // Shows the seek bar in its touched state so the user sees where the rewind landed.
            mVideoProgressBar.showTouchedState();
        }
    }

    /**
     * Both rewind and seek bar drags end here. Without a controller the seek is silently dropped.
     */
    public final void seek(long time) {
        PlayerCardContract.Controller controller = getCardController();

        if (controller != null) {
            controller.onSeekVideoPosition(time);
        }
    }
}
