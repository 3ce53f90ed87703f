/*
 * Stacks DeviceStatusView2 above an AudioControlSeekBar. The device, the state and the action
 * button listener go straight to DeviceStatusView2. The volume bar's visibility depends on two
 * flags, and updateAudioController combines them. Each flag setter runs it again, so the order in
 * which the card sets the flags doesn't matter. Both flags start false, so the volume starts
 * hidden.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.repackaged.DeviceStatusView2;

/**
 * The selected device with its state and the disconnect (or cancel) button, which
 * DeviceStatusView2 shows, and under it the device's volume. The volume shows only when the card
 * asks for it and a video plays.
 */
public class DeviceStatusView extends LinearLayout {

    public DeviceStatusView2 mDeviceStatusView;
    public AudioControlSeekBar mAudioControlSeekBar;

    /**
     * Set by showAudioController; the volume is shown only when this and mIsPlayingVideo are both
     * true.
     */
    public boolean mShowAudioController;
    public boolean mIsPlayingVideo;

    public DeviceStatusView(Context context) {
        this(context, null);
    }

    public DeviceStatusView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DeviceStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);

        mDeviceStatusView = new DeviceStatusView2(context);
        addView(mDeviceStatusView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mAudioControlSeekBar = new AudioControlSeekBar(context);
        addView(mAudioControlSeekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // With both flags still false, this hides the volume from the start.
        updateAudioController();
    }

    public void setDevice(DeviceInstance device) {
        mDeviceStatusView.setDevice(device);
    }

    public void setState(CurrentDeviceModel.DeviceState state) {
        mDeviceStatusView.setState(state);
    }

    public void setOnDisconnectionButtonClickListener(View.OnClickListener listener) {
        // The listener goes to DeviceStatusView2's action button, which is the disconnect or
        // cancel button.
        mDeviceStatusView.setOnActionButtonClickListener(listener);
    }

    public void showAudioController(boolean show) {
        mShowAudioController = show;
        updateAudioController();
    }

    public void setIsPlayingVideo(boolean isPlayingVideo) {
        mIsPlayingVideo = isPlayingVideo;
        updateAudioController();
    }

    public final void updateAudioController() {
        // GONE rather than INVISIBLE, so a hidden volume bar takes no space and the view shrinks
        // to the status row.
        mAudioControlSeekBar.setVisibility(mShowAudioController && mIsPlayingVideo ? VISIBLE : GONE);
    }
}
