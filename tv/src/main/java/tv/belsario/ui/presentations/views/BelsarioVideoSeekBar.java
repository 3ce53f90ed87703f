package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

/**
 * The seek bar of the first player card, over the bottom of the poster. Idle, it is a thin
 * progress line (or nothing); touched, a thicker bar with a thumb; during an ad it cannot be
 * dragged. The card sets the times, and hears of a drag once, on release, with the position in
 * milliseconds. Mode 1 is a live stream: the line is full and cannot be dragged.
 */
public class BelsarioVideoSeekBar extends FrameLayout {

    public static final int MODE_VOD = 0;
    public static final int MODE_LIVE = 1;

    public static final int IDLE_BAR_DP = 2;
    public static final int TOUCHED_BAR_DP = 4;
    public static final int TOUCHED_THUMB_DP = 16;
    public static final int BAR_COLOR = 0x66FFFFFF;

    public interface SeekBarTouchListener {
        void onSeekBarTouchUpEvent(int newPos);
    }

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
        mSeekBar = new BelsarioSeekBar(context);
        mSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
        addView(mSeekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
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
        setLook(TOUCHED_BAR_DP, TOUCHED_THUMB_DP);
        mSeekBar.setVisibility(View.VISIBLE);
        mSeekBar.setEnabled(mMode != MODE_LIVE);
    }

    /**
     * @param showProgress whether the thin progress line stays visible
     */
    public void showIdleState(boolean showProgress) {
        mIsShowing = false;
        setLook(IDLE_BAR_DP, 0);
        mSeekBar.setVisibility(showProgress ? View.VISIBLE : View.INVISIBLE);
        mSeekBar.setEnabled(mMode != MODE_LIVE);
    }

    public void showAdState() {
        mIsShowing = false;
        setLook(IDLE_BAR_DP, 0);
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
    }

    // A light bar over the poster, the played part and the thumb in white
    public final void setLook(int barDp, int thumbDp) {
        float density = getResources().getDisplayMetrics().density;
        mSeekBar.setSeekBarDrawable(barDp * density, BAR_COLOR, thumbDp * density, Color.WHITE);
    }

    public SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mIsTracking = true;
            if (!mIsShowing) {
                showTouchedState();
            }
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
