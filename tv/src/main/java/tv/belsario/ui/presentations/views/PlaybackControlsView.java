/*
 * Shows a row of media buttons, with up to four configurable slots around a fixed play/pause
 * button, and turns presses into calls on an OnVideoControlButtonClickListener. Construction
 * inflates the layout, reads styled attributes, builds the slots from a resource array of button
 * ids and starts with seek and play/pause disabled. Each updateStatus call stores the latest
 * VideoStatusMessage and rebuilds the slots only if the connected device's caption support changes
 * which array applies. It then sets enabled state, the play/pause icon and caption state. The seek
 * listeners compute their targets from the stored status, so they act on whatever status arrived
 * last.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Iterator;

import tv.belsario.R;
import tv.belsario.api.BelsarioContext;
import tv.belsario.model.controllers.devices.base.AbstractDeviceController;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.utils.Logger;

/**
 * The PlayerControlsView class provides an extensible view for controlling media playback. The PlayerControlsView
 * extends a {@link android.widget.FrameLayout}, and is made up of {@link BelsarioImageButton}s. <p> The button layout is
 * taken from a resource array given by the view's attributes, with a separate array used when the connected device
 * supports closed captions. The array is looked up in the application's resources first and then in the SDK's. <p> If
 * no layout is specified, one will be taken from the array {@code belsario_player_control_buttons_default}.
 */
public class PlaybackControlsView extends FrameLayout implements VideoControlWidget {

	public static final String LOG_TAG = "PlayerControlsView";

	/**
	 * Seek step that the rewind listener subtracts from the stored position; FFWD is the matching
	 * step that fast forward adds.
	 */
	public static final long REWIND = 30000;
	public static final long FFWD = 30000;

	/**
	 * Maps a button id from the layout array to the slot now showing it; it is cleared and
	 * refilled on every rebuild, so a missing key means that button is not in the current layout,
	 * and enableButtons, enableClosedCaptions and setClosedCaptions then skip it.
	 */
	public HashMap<Integer, BelsarioImageButton> mButtonMap = new HashMap<Integer, BelsarioImageButton>();

	/**
	 * Array resource ids read from attributes; -1 means the attribute was absent, and
	 * getButtonArrayResourceId then falls back to the default array.
	 */
	public int mButtonArrayDefaultResId;
	public int mButtonArrayCCSupportedResId;

	// This value is used to store the array last used to construct the button layout.
	public int mCurrentButtonArrayResId;
	/**
	 * The four configurable slots, filled in order from the layout array; play/pause sits between
	 * the second and third and is never taken from the array.
	 */
	public BelsarioImageButton mButton1;
	public BelsarioImageButton mButton2;
	public BelsarioImageButton mPlayPauseButton;
	public BelsarioImageButton mButton3;
	public BelsarioImageButton mButton4;

	/**
	 * Optional drawables from attributes; when a button is set up, each null one is replaced with
	 * the built-in icon.
	 */
	public Drawable mPlayButtonDrawable;
	public Drawable mPauseButtonDrawable;
	public Drawable mStopButtonDrawable;
	public Drawable mRewindButtonDrawable;
	public Drawable mFastForwardButtonDrawable;
	public Drawable mClosedCaptionsButtonDrawable;

	/**
	 * When true, live content disables play/pause as well as seek; when false, play/pause stays
	 * enabled for live content while seek is disabled.
	 */
	public boolean mShouldDisablePlayPauseButtonForLive;

	public interface OnVideoControlButtonClickListener {

		void onPauseButtonClick();

		void onPlayButtonClick();

		void onStopButtonClick();

		void onSeek(long progress);

		void onClosedCaptionsButtonClick(boolean isEnabled);
	}

	public OnVideoControlButtonClickListener mOnVideoControlButtonClickListener;

	/**
	 * Last status passed to updateStatus, read by the seek listeners; before any update it is a
	 * fresh empty message.
	 */
	public volatile VideoStatusMessage mVideoStatus = new VideoStatusMessage();

	/**
	 * Local caption state, toggled by the caption button and overwritten by each status that
	 * reaches the caption step; it is kept even when no caption button is shown, so a rebuild can
	 * restore it.
	 */
	public boolean mIsCCActive;

	public PlaybackControlsView(Context context) {
		this(context, null);
	}

	public PlaybackControlsView(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.vzb_playerControlsViewStyle);
	}

	public PlaybackControlsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context, attrs, defStyle, 0);
	}

	/**
	 * Slot i takes array entry i; for example {empty, rewind, stop, empty} hides slots 1 and 4,
	 * shows rewind in slot 2 and stop in slot 3. An id matched by no branch leaves its slot
	 * unchanged and unmapped.
	 */
	private void setupButtonsFromResourceArray(int buttonArrayResId) {

		if (buttonArrayResId == -1) {
			buttonArrayResId = R.array.belsario_player_control_buttons_default;
		}

		int[] buttonIdArray = getButtonResourceArray(buttonArrayResId);

		int numberOfButtons = 4; // Static number of belsarioImageButtons defined at the moment.
		BelsarioImageButton[] belsarioImageButtonArray =
				new BelsarioImageButton[] { mButton1, mButton2, mButton3, mButton4 };

		mButtonMap.clear();

		for (int i = 0; i < numberOfButtons; i++) {

			// A shorter array leaves later slots untouched, so they keep whatever visibility and
			// listener they had from an earlier layout.
			if (i >= buttonIdArray.length) {
				continue;
			}

			int buttonId = buttonIdArray[i];
			BelsarioImageButton belsarioImageButton = belsarioImageButtonArray[i];

			if (R.id.vzb_player_control_button_empty == buttonId) {
				// Clearing the image and listener as well as hiding stops a reused slot from
				// showing or firing its old action.
				belsarioImageButton.setVisibility(GONE);
				belsarioImageButton.setImageDrawable(null);
				belsarioImageButton.setOnClickListener(null);
			} else if (R.id.vzb_player_control_button_forward_30_seconds == buttonId) {
				mButtonMap.put(R.id.vzb_player_control_button_forward_30_seconds, belsarioImageButton);
				belsarioImageButton.setImageDrawable(mFastForwardButtonDrawable == null ? ContextCompat.getDrawable(getContext(), R.drawable.vzb_ic_ffwd)
						: mFastForwardButtonDrawable);
				belsarioImageButton.setOnClickListener(mFastForwardButtonClickListener);
				belsarioImageButton.setVisibility(VISIBLE);
			} else if (R.id.vzb_player_control_button_rewind_30_seconds == buttonId) {
				mButtonMap.put(R.id.vzb_player_control_button_rewind_30_seconds, belsarioImageButton);
				belsarioImageButton.setId(R.id.vzb_player_control_button_rewind_30_seconds);
				belsarioImageButton.setImageDrawable(mRewindButtonDrawable == null ? ContextCompat.getDrawable(getContext(), R.drawable.vzb_ic_rewind)
						: mRewindButtonDrawable);
				belsarioImageButton.setOnClickListener(mRewindButtonClickListener);
				belsarioImageButton.setVisibility(VISIBLE);
			} else if (R.id.vzb_player_control_button_stop == buttonId) {
				mButtonMap.put(R.id.vzb_player_control_button_stop, belsarioImageButton);
				belsarioImageButton.setId(R.id.vzb_player_control_button_stop);
				belsarioImageButton.setImageDrawable(mStopButtonDrawable == null ? ContextCompat.getDrawable(getContext(), R.drawable.vzb_ic_stop)
						: mStopButtonDrawable);
				belsarioImageButton.setOnClickListener(mStopButtonClickListener);
				belsarioImageButton.setVisibility(VISIBLE);
			} else if (R.id.vzb_player_control_button_closed_captions == buttonId) {
				mButtonMap.put(R.id.vzb_player_control_button_closed_captions, belsarioImageButton);
				belsarioImageButton.setId(R.id.vzb_player_control_button_closed_captions);
				belsarioImageButton.setImageDrawable(mClosedCaptionsButtonDrawable == null
						? ContextCompat.getDrawable(getContext(), R.drawable.vzb_ic_closed_captions)
						: mClosedCaptionsButtonDrawable);
				belsarioImageButton.setOnClickListener(mClosedCaptionsButtonClickListener);
				belsarioImageButton.setVisibility(VISIBLE);
			}
		}
	}

	public void setOnVideoControlButtonClickListener(OnVideoControlButtonClickListener listener) {
		mOnVideoControlButtonClickListener = listener;
	}

	public void setPlaying(boolean isPlaying) {

		if (isPlaying) {
			mPlayPauseButton.setImageDrawable(mPauseButtonDrawable == null ? ContextCompat.getDrawable(getContext(), R.drawable.vzb_ic_pause) : mPauseButtonDrawable);
			mPlayPauseButton.setOnClickListener(mPauseButtonClickListener);
			mPlayPauseButton.setContentDescription(getResources().getString(R.string.vzb_accessibility_pause));
		} else {
			mPlayPauseButton.setImageDrawable(mPlayButtonDrawable == null ? ContextCompat.getDrawable(getContext(), R.drawable.vzb_ic_play) : mPlayButtonDrawable);
			mPlayPauseButton.setOnClickListener(mPlayButtonClickListener);
			mPlayPauseButton.setContentDescription(getResources().getString(R.string.vzb_accessibility_play));
		}

	}

	public void enableClosedCaptions(boolean isMediaCCSupported) {
		BelsarioImageButton closedCaptionsButton = mButtonMap.get(R.id.vzb_player_control_button_closed_captions);

		if (closedCaptionsButton != null) {
			closedCaptionsButton.setEnabled(isMediaCCSupported, 0);
		}
	}

	public void setClosedCaptions(boolean isCCActive) {
		mIsCCActive = isCCActive;
		BelsarioImageButton closedCaptionsButton = mButtonMap.get(R.id.vzb_player_control_button_closed_captions);
		if (closedCaptionsButton != null) {
			closedCaptionsButton.setChecked(mIsCCActive);
			if (mIsCCActive) {
				closedCaptionsButton.setContentDescription(getResources().getString(R.string.vzb_accessibility_disable_closed_captions));
			} else {
				closedCaptionsButton.setContentDescription(getResources().getString(R.string.vzb_accessibility_enable_closed_captions));
			}
		}
	}

	/**
	 * Order matters: the layout is rebuilt first so the enable and caption calls below find the
	 * buttons of the current array. Ad breaks and loading return early with everything disabled,
	 * skipping the caption and live checks; other states re-enable buttons before live content may
	 * disable some again.
	 */
	@Override
	public void updateStatus(VideoStatusMessage status) {
		if (status == null) return;

		mVideoStatus = status;

		updateButtonLayout();

		if ("PAUSED_BY_USER".equals(status.getVideoStatus()) || "PAUSED_BY_UNKNOWN".equals(status.getVideoStatus())) {
			enableButtons(true);
			setPlaying(false);
		} else if ("PAUSED_BY_AD".equals(status.getVideoStatus()) || "LOADING".equals(status.getVideoStatus())) {
			enableButtons(false);
			enableClosedCaptions(false);
			return;
		} else {
			enableButtons(true);
			setPlaying(true);
		}

		enableClosedCaptions(status.getClosedCaptions().areTracksAvailable());
		boolean isCCTrackSelected = status.getClosedCaptions().getCurrentTextTrack() != null;
		setClosedCaptions(isCCTrackSelected);

		// Live is detected either from the current video model or from the status itself; in
		// either case the seek buttons end up disabled even while playing.
		if ((CurrentVideoModel.getInstance().getCurrentVideo() != null && CurrentVideoModel.getInstance().getCurrentVideo().isLive()) || mVideoStatus.isLive()) {
			disableButtonsForLive();
		}

	}

	/**
	 * Runs from the constructor; the buttons must be found before applyAttributeSet, which builds
	 * the layout on them. It ends by showing the pause icon, so the view assumes playback until a
	 * status says otherwise.
	 */
	public final void init(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.vzb_view_player_controls, this);
		mButton1 = (BelsarioImageButton) findViewById(R.id.playerControls_button1);
		mButton2 = (BelsarioImageButton) findViewById(R.id.playerControls_button2);
		mPlayPauseButton = (BelsarioImageButton) findViewById(R.id.vzb_player_control_button_play_pause);
		mButton3 = (BelsarioImageButton) findViewById(R.id.playerControls_button3);
		mButton4 = (BelsarioImageButton) findViewById(R.id.playerControls_button4);

		applyAttributeSet(context, attrs, defStyle, defStyleRes);

		setPlaying(true);
	}

	public final void applyAttributeSet(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.VZBPlayerControlsView, defStyle, defStyleRes);

		// Reset before reading so that an attribute absent from the set leaves -1, the marker for
		// using the default array.
		mButtonArrayDefaultResId = -1;
		mButtonArrayCCSupportedResId = -1;

		// Iterates only the attributes actually present, so drawables that are not given stay null
		// and fall back to built-in icons.
		final int N = styledAttributes.getIndexCount();
		for (int i = 0; i < N; i++) {
			int index = styledAttributes.getIndex(i);

			if (R.styleable.VZBPlayerControlsView_vzb_playerControlButtons == index) {
				mButtonArrayDefaultResId = styledAttributes.getResourceId(index, -1);
			} else if (R.styleable.VZBPlayerControlsView_vzb_playerControlButtonsCCSupported == index) {
				mButtonArrayCCSupportedResId = styledAttributes.getResourceId(index, -1);
			} else if (R.styleable.VZBPlayerControlsView_vzb_playButtonDrawable == index) {
				mPlayButtonDrawable = styledAttributes.getDrawable(index);
			} else if (R.styleable.VZBPlayerControlsView_vzb_pauseButtonDrawable == index) {
				mPauseButtonDrawable = styledAttributes.getDrawable(index);
			} else if (R.styleable.VZBPlayerControlsView_vzb_stopButtonDrawable == index) {
				mStopButtonDrawable = styledAttributes.getDrawable(index);
			} else if (R.styleable.VZBPlayerControlsView_vzb_rewindButtonDrawable == index) {
				mRewindButtonDrawable = styledAttributes.getDrawable(index);
			} else if (R.styleable.VZBPlayerControlsView_vzb_fastForwardButtonDrawable == index) {
				mFastForwardButtonDrawable = styledAttributes.getDrawable(index);
			} else if (R.styleable.VZBPlayerControlsView_vzb_closedCaptionsButtonDrawable == index) {
				mClosedCaptionsButtonDrawable = styledAttributes.getDrawable(index);
			} else if (R.styleable.VZBPlayerControlsView_vzb_disablePlayPauseButtonForLive == index) {
				mShouldDisablePlayPauseButtonForLive = styledAttributes.getBoolean(index, false);
			}
		}

		styledAttributes.recycle();

		// Builds the first layout, then leaves seek, play/pause and captions disabled until a
		// status arrives.
		updateButtonLayout();

		enableClosedCaptions(false);
		enableButtons(false);

		setAccessibilityValues();
	}

	/**
	 * mCurrentButtonArrayResId starts at 0, so the first call rebuilds; after that it rebuilds
	 * only when the chosen array id changes. After a rebuild, descriptions and caption state are
	 * reapplied because the slots may now hold different buttons.
	 */
	public final void updateButtonLayout() {

		int newButtonArrayResId = getButtonArrayResourceId(null);

		if (newButtonArrayResId == mCurrentButtonArrayResId) {
			return;
		}

		mCurrentButtonArrayResId = newButtonArrayResId;
		setupButtonsFromResourceArray(mCurrentButtonArrayResId);
		setAccessibilityValues();
		setClosedCaptions(mIsCCActive);
	}

	/**
	 * Covers the seek and stop buttons only; the caption button's description depends on its state
	 * and is set in setClosedCaptions, and play/pause gets its description in setPlaying.
	 */
	public final void setAccessibilityValues() {

		Iterator<Integer> iterator = mButtonMap.keySet().iterator();

		while (iterator.hasNext()) {
			Integer buttonResourceId = iterator.next();
			View button = (View) mButtonMap.get(buttonResourceId);

			if (R.id.vzb_player_control_button_forward_30_seconds == buttonResourceId) {
				button.setContentDescription(getResources().getString(R.string.vzb_accessibility_forward_30_seconds));
			} else if (R.id.vzb_player_control_button_rewind_30_seconds == buttonResourceId) {
				button.setContentDescription(getResources().getString(R.string.vzb_accessibility_rewind_30_seconds));
			} else if (R.id.vzb_player_control_button_stop == buttonResourceId) {
				button.setContentDescription(getResources().getString(R.string.vzb_accessibility_stop));
			}
		}
	}

	/**
	 * Picks the caption array only when a device is connected, its controller supports captions
	 * and its device config enables them; if any of these fails, the default array is chosen.
	 * Either choice falls back to the default array resource when its attribute was not set. The
	 * argument is not read.
	 */
	public final int getButtonArrayResourceId(VideoStatusMessage videoStatus) {
		int result = R.array.belsario_player_control_buttons_default;

		DeviceInstance connectedDevice = CurrentDeviceModelFactory.getInstance().getConnectedDevice();
		DeviceType deviceType = null;
		if (connectedDevice != null) {
			deviceType = connectedDevice.getDeviceType();
		}

		AbstractDeviceController deviceController = null;
		if (connectedDevice != null) {
			deviceController = connectedDevice.mDeviceController;
		}
		Boolean isCCSupported = (deviceType != null) && (deviceController != null) && deviceController.supportsClosedCaptions() && deviceType.getDeviceConfig().isCCEnabled();

		if (isCCSupported) {
			result = mButtonArrayCCSupportedResId;
		} else {
			result = mButtonArrayDefaultResId;
		}

		if (result == -1) {
			result = R.array.belsario_player_control_buttons_default;
		}

		return result;
	}

	/**
	 * In a layout editor preview it returns a fixed sample layout instead of reading resources.
	 * Otherwise it reads the application context's resources first and, if that throws, the view's
	 * own context. Entries without a resource id become the empty marker, which hides that slot.
	 */
	public final int[] getButtonResourceArray(int arrayResId) {

		if (isInEditMode()) {
			return new int[] { R.id.vzb_player_control_button_empty, R.id.vzb_player_control_button_rewind_30_seconds, R.id.vzb_player_control_button_stop, R.id.vzb_player_control_button_empty };
		}

		TypedArray obtainedArray;
		try {
			obtainedArray = BelsarioContext.getInstance().getApplicationContext().getResources().obtainTypedArray(arrayResId);
		} catch (Exception e) {
			Logger.w(LOG_TAG, "Button array not specified in application's resources, defaulting to Belsario SDK's resources");
			obtainedArray = getContext().getResources().obtainTypedArray(arrayResId);
		}

		int[] array = new int[obtainedArray.length()];

		for (int i = 0; i < obtainedArray.length(); i++) {
			array[i] = obtainedArray.getResourceId(i, R.id.vzb_player_control_button_empty);
		}

		obtainedArray.recycle();

		return array;
	}

	/**
	 * Covers the two seek buttons and play/pause; the stop and caption buttons are not changed
	 * here, and captions are handled by enableClosedCaptions.
	 */
	public final void enableButtons(boolean enable) {

		if (mButtonMap.containsKey(R.id.vzb_player_control_button_rewind_30_seconds)) {
			mButtonMap.get(R.id.vzb_player_control_button_rewind_30_seconds).setEnabled(enable, 0);
		}
		if (mButtonMap.containsKey(R.id.vzb_player_control_button_forward_30_seconds)) {
			mButtonMap.get(R.id.vzb_player_control_button_forward_30_seconds).setEnabled(enable, 0);
		}
		mPlayPauseButton.setEnabled(enable, 0);
	}

	/**
	 * Must run enableButtons(false) first so that the play/pause setting below is the one that
	 * sticks.
	 */
	public final void disableButtonsForLive() {
		enableButtons(false);
		mPlayPauseButton.setEnabled(!mShouldDisablePlayPauseButtonForLive, 0);
	}

	public OnClickListener mRewindButtonClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mOnVideoControlButtonClickListener != null) {
				long progress = mVideoStatus.getVideoPosition();
				// Clamped at 0: position 20000 gives max(0, 20000 - 30000) = 0 rather than a
				// negative seek.
				long seekValue = Math.max(0, progress - REWIND);
				mOnVideoControlButtonClickListener.onSeek(seekValue);
			}
		}
	};

	public OnClickListener mFastForwardButtonClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mOnVideoControlButtonClickListener != null) {
				long progress = mVideoStatus.getVideoPosition();
				// Clamped at the duration: position 100000 with duration 110000 gives min(130000,
				// 110000) = 110000.
				long seekValue = Math.min(progress + FFWD, mVideoStatus.getVideoDuration());
				mOnVideoControlButtonClickListener.onSeek(seekValue);
			}
		}
	};

	public OnClickListener mPauseButtonClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mOnVideoControlButtonClickListener != null) {
				mOnVideoControlButtonClickListener.onPauseButtonClick();
			}
			// The icon flips right away without waiting for a status; the next updateStatus may
			// set it again from the reported state.
			setPlaying(false);
		}
	};

	public OnClickListener mPlayButtonClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mOnVideoControlButtonClickListener != null) {
				mOnVideoControlButtonClickListener.onPlayButtonClick();
			}
			setPlaying(true);
		}
	};

	public OnClickListener mStopButtonClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mOnVideoControlButtonClickListener != null) {
				mOnVideoControlButtonClickListener.onStopButtonClick();
			}
		}
	};

	public OnClickListener mClosedCaptionsButtonClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// State is toggled before notifying, so the listener receives the new state, true
			// meaning captions are now on.
			setClosedCaptions(!mIsCCActive);

			if (mOnVideoControlButtonClickListener != null) {
				mOnVideoControlButtonClickListener.onClosedCaptionsButtonClick(mIsCCActive);
			}
		}
	};
}
