package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import tv.belsario.R;
import tv.belsario.utils.StringUtils;

/**
 * The seek bar of the first player card, over the bottom of the poster. Idle, it is a bare
 * progress line (or nothing); touched, it also shows the thumb and the position and duration
 * labels; during an ad it cannot be dragged. A drag is reported once, on release, with the
 * position in milliseconds. Mode 1 is a live stream: the line is full and cannot be dragged.
 */
public class BelsarioVideoSeekBar extends RelativeLayout {

    public static final int MODE_VOD = 0;
    public static final int MODE_LIVE = 1;

    public interface SeekBarTouchListener {
        void onSeekBarTouchUpEvent(int newPos);
    }

    public BelsarioTextView mPositionLabel;
    public BelsarioTextView mDurationLabel;
    public BelsarioSeekBar mSeekBar;

    public SeekBarTouchListener mCallback;
    public int mMode = MODE_VOD;
    public boolean mIsShowing;
    // While the user drags, updateTime must not move the thumb
    public boolean mIsTracking;

    public BelsarioVideoSeekBar(Context context) {
        this(context, null);
    }

    public BelsarioVideoSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BelsarioVideoSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public final void init(Context context) {
        mPositionLabel = new BelsarioTextView(context);
        mPositionLabel.setId(View.generateViewId());
        mDurationLabel = new BelsarioTextView(context);
        mDurationLabel.setId(View.generateViewId());
        mSeekBar = new BelsarioSeekBar(context);
        mSeekBar.setId(View.generateViewId());

        // The labels sit at both ends, the bar between them, all centred vertically.
        LayoutParams positionParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        positionParams.addRule(RelativeLayout.CENTER_VERTICAL);
        positionParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        addView(mPositionLabel, positionParams);

        LayoutParams durationParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        durationParams.addRule(RelativeLayout.CENTER_VERTICAL);
        durationParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addView(mDurationLabel, durationParams);

        LayoutParams seekBarParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        seekBarParams.addRule(RelativeLayout.CENTER_VERTICAL);
        seekBarParams.addRule(RelativeLayout.RIGHT_OF, mPositionLabel.getId());
        seekBarParams.addRule(RelativeLayout.LEFT_OF, mDurationLabel.getId());
        addView(mSeekBar, seekBarParams);

        mSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
        updateTime(0, 0);
        showIdleState(false);
    }

    public int getMode() {
        return mMode;
    }

    public void setMode(int mode) {
        mMode = mode;
        if (mode == MODE_LIVE) {
            mSeekBar.setMax(1);
            mSeekBar.setProgress(1);
            mPositionLabel.setText(R.string.vzb_player_live);
            mDurationLabel.setText("");
        }
        mSeekBar.setEnabled(mode != MODE_LIVE);
    }

    public boolean isShowing() {
        return mIsShowing;
    }

    public void setCallback(SeekBarTouchListener callback) {
        mCallback = callback;
    }

    public void showTouchedState() {
        mIsShowing = true;
        showControls(true);
        mSeekBar.setVisibility(View.VISIBLE);
        mSeekBar.setEnabled(mMode != MODE_LIVE);
    }

    /**
     * @param showProgress whether the bare progress line stays visible
     */
    public void showIdleState(boolean showProgress) {
        mIsShowing = false;
        showControls(false);
        mSeekBar.setVisibility(showProgress ? View.VISIBLE : View.INVISIBLE);
        mSeekBar.setEnabled(mMode != MODE_LIVE);
    }

    public void showAdState() {
        mIsShowing = false;
        showControls(false);
        mSeekBar.setEnabled(false);
    }

    /**
     * Both values in milliseconds. Ignored in live mode and while the user drags.
     */
    public void updateTime(int position, int duration) {
        if (mMode == MODE_LIVE || mIsTracking) {
            return;
        }
        mSeekBar.setMax(duration);
        mSeekBar.setProgress(position);
        mPositionLabel.setText(StringUtils.getDisplayTimeText(position));
        mDurationLabel.setText(StringUtils.getDisplayTimeText(duration));
    }

    // The thumb and the labels show only in the touched state
    public final void showControls(boolean show) {
        int labelVisibility = show ? View.VISIBLE : View.INVISIBLE;
        mPositionLabel.setVisibility(labelVisibility);
        mDurationLabel.setVisibility(labelVisibility);
        Drawable thumb = mSeekBar.getThumb();
        if (thumb != null) {
            thumb.mutate().setAlpha(show ? 255 : 0);
        }
    }

    public SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                mPositionLabel.setText(StringUtils.getDisplayTimeText(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mIsTracking = true;
            showTouchedState();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mIsTracking = false;
            if (mCallback != null) {
                mCallback.onSeekBarTouchUpEvent(seekBar.getProgress());
            }
        }
    };
}
