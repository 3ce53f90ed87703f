package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import tv.belsario.R;
import tv.belsario.model.controllers.devices.base.AbstractDeviceController;
import tv.belsario.model.controllers.devices.base.IVolumeStatusListener;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;

/**
 * The volume of the connected device: a label and a bar from 0 to 100. While the view is attached
 * it follows the device's volume; a drag sets the device's volume when the finger lifts. The bar
 * is disabled for a device that has no volume control.
 */
public class AudioControlSeekBar extends LinearLayout implements IVolumeStatusListener {

    public static final int MAX_VOLUME = 100;

    public BelsarioTextView mLabel;
    public BelsarioSeekBar mSeekBar;

    public AbstractDeviceController mDeviceController;
    // While the user drags, volume reports must not move the thumb
    public boolean mIsTracking;

    public AudioControlSeekBar(Context context) {
        this(context, null);
    }

    public AudioControlSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AudioControlSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        mLabel = new BelsarioTextView(context);
        mLabel.setText(R.string.vzb_player_volume);
        addView(mLabel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mSeekBar = new BelsarioSeekBar(context);
        mSeekBar.setMax(MAX_VOLUME);
        mSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
        addView(mSeekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        DeviceInstance device = CurrentDeviceModelFactory.getInstance().getConnectedDevice();
        mDeviceController = device != null ? device.mDeviceController : null;
        boolean hasVolume = mDeviceController != null && mDeviceController.supportsVolumeControl();
        mSeekBar.setEnabled(hasVolume);
        if (hasVolume) {
            mDeviceController.addVolumeStatusListener(this);
            mSeekBar.setProgress(toProgress(mDeviceController.getVolume()));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mDeviceController != null) {
            mDeviceController.removeVolumeStatusListener(this);
            mDeviceController = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * Reports may come from any thread; the bar is moved on the UI thread.
     */
    @Override
    public void onVolumeChanged(final float volumeLevel, boolean isMute) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!mIsTracking) {
                    mSeekBar.setProgress(toProgress(volumeLevel));
                }
            }
        });
    }

    // The device's volume runs from 0.0 to 1.0
    public static int toProgress(float volumeLevel) {
        return Math.round(volumeLevel * MAX_VOLUME);
    }

    public SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mIsTracking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mIsTracking = false;
            if (mDeviceController != null) {
                mDeviceController.setVolume((float) seekBar.getProgress() / MAX_VOLUME);
            }
        }
    };
}
