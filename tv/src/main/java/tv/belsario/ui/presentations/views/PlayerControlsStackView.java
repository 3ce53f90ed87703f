/*
 * Lets a card drive a PlayerControlsStack through one object: each method fetches the matching
 * child control from the stack and passes the call on. Every call checks the getter's result for
 * null and does nothing when that control is absent.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.repackaged.PlayerControlsStack;
import tv.belsario.sync.message.VideoStatusMessage;

/**
 * The player controls (PlayerControlsStack: device, playback buttons, seek bar, volume, in the
 * order the style gives) as the second player card drives them: it hands each control its
 * listener, the connected device and every playback status.
 */
public class PlayerControlsStackView extends PlayerControlsStack implements VideoControlWidget {

    public PlayerControlsStackView(Context context) {
        this(context, null);
    }

    public PlayerControlsStackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void updateStatus(VideoStatusMessage videoStatus) {
        if (getPlaybackControlsView() != null) {
            getPlaybackControlsView().updateStatus(videoStatus);
        }
        if (getVideoControlSeekBar() != null) {
            getVideoControlSeekBar().updateStatus(videoStatus);
        }
    }

    public void setDevice(DeviceInstance device) {
        if (getDeviceInfoView() != null) {
            getDeviceInfoView().setDevice(device);
        }
    }

    public void setOnDeviceInfoClickListener(View.OnClickListener listener) {
        // Setting a click listener also makes the device view clickable, as
        // View.setOnClickListener does.
        if (getDeviceInfoView() != null) {
            getDeviceInfoView().setOnClickListener(listener);
        }
    }

    public void setOnVideoControlButtonClickListener(PlaybackControlsView.OnVideoControlButtonClickListener listener) {
        if (getPlaybackControlsView() != null) {
            getPlaybackControlsView().setOnVideoControlButtonClickListener(listener);
        }
    }

    public void setOnVideoPositionChangeListener(VideoControlSeekBar.OnVideoPositionChangeListener listener) {
        if (getVideoControlSeekBar() != null) {
            getVideoControlSeekBar().setOnVideoPositionChangeListener(listener);
        }
    }
}
