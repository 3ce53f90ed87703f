/*
 * Builds a vertical stack: a frame that takes whatever height is left, holding the poster, the
 * status overlay and the device picture, then the seek bar and the centred playback buttons. Each
 * status message goes through updateStatus to the overlay, the seek bar and the buttons, in that
 * order. Listeners set on this layout go straight to the child that fires them, so this layout
 * keeps no listener state of its own. The device picture starts hidden and only setDevice shows
 * it.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.sdkutils.UiUtils;
import tv.belsario.sync.message.VideoStatusMessage;

/**
 * The body of the third player card: the video's poster with the playback status over it and the
 * connected device's picture in its corner, then the seek bar and the playback buttons.
 */
public class BodyPlayerLayout extends LinearLayout implements VideoControlWidget {

    /**
     * Side of the device picture in dp; the constructor turns it into pixels, e.g. 40 dp at
     * density 2.0 gives 80 px.
     */
    public static final int DEVICE_ICON_DP = 40;

    public BelsarioImageView mPosterView;
    public VideoStatusView mVideoStatusView;
    public ImageView mDeviceIconView;
    public VideoControlSeekBarV3 mVideoControlSeekBar;
    public PlaybackControlsView mPlaybackControlsView;

    public BodyPlayerLayout(Context context) {
        this(context, null);
    }

    public BodyPlayerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BodyPlayerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);

        FrameLayout imageContainer = new FrameLayout(context);
        // Height 0 with weight 1: the frame gets the height left after the seek bar and the
        // buttons have measured, so the poster shrinks while the controls keep their size.
        addView(imageContainer, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        mPosterView = new BelsarioImageView(context);
        mPosterView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageContainer.addView(mPosterView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mVideoStatusView = new VideoStatusView(context);
        // Added after the poster, so the frame draws it on top of the poster.
        imageContainer.addView(mVideoStatusView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // The cast truncates: at density 1.33, 40 dp is 53.2 and becomes 53 px.
        int iconSize = (int) (DEVICE_ICON_DP * getResources().getDisplayMetrics().density);
        mDeviceIconView = new ImageView(context);
        // Stays hidden until setDevice gets a non-null device.
        mDeviceIconView.setVisibility(GONE);
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.BOTTOM | Gravity.START);
        // A quarter of the icon's side on every edge: an 80 px icon sits 20 px in from the bottom
        // and start edges.
        iconParams.setMargins(iconSize / 4, iconSize / 4, iconSize / 4, iconSize / 4);
        imageContainer.addView(mDeviceIconView, iconParams);

        mVideoControlSeekBar = new VideoControlSeekBarV3(context);
        addView(mVideoControlSeekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mPlaybackControlsView = new PlaybackControlsView(context);
        LayoutParams controlsParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The buttons only wrap their content, so they need this gravity to be centred across the
        // full width.
        controlsParams.gravity = Gravity.CENTER_HORIZONTAL;
        addView(mPlaybackControlsView, controlsParams);
    }

    public void loadImageURL(String url) {
        mPosterView.setImageUrl(url);
    }

    @Override
    public void updateStatus(VideoStatusMessage videoStatus) {
        mVideoStatusView.updateStatus(videoStatus);
        mVideoControlSeekBar.updateStatus(videoStatus);
        mPlaybackControlsView.updateStatus(videoStatus);
    }

    public void setOnVideoControlButtonClickListener(PlaybackControlsView.OnVideoControlButtonClickListener listener) {
        mPlaybackControlsView.setOnVideoControlButtonClickListener(listener);
    }

    /**
     * The card listens with VideoControlSeekBar's listener type; the seek bar here has its own.
     */
    public void setOnVideoPositionChangeListener(final VideoControlSeekBar.OnVideoPositionChangeListener listener) {
        // The method reference wraps the card's listener in the seek bar's own listener type and
        // forwards each call to onPositionChanged. A null listener is passed on as null rather
        // than wrapped. A new wrapper is made on each call.
        mVideoControlSeekBar.setOnVideoPositionChangeListener(listener == null ? null : listener::onPositionChanged);
    }

    /**
     * Without a device the picture is hidden.
     */
    public void setDevice(DeviceInstance device) {
        if (device == null) {
            mDeviceIconView.setVisibility(GONE);
        } else {
            // UiUtils chooses the picture from the device. It is set before the view becomes
            // visible.
            mDeviceIconView.setImageResource(UiUtils.getDeviceInstanceThumbnailResource(device));
            mDeviceIconView.setVisibility(VISIBLE);
        }
    }
}
