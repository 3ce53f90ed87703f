package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import tv.belsario.R;
import tv.belsario.utils.StringUtils;

/**
 * The seek bar of the first player card (a VideoControlSeekBar), over the bottom of the poster.
 * Idle, it is a bare progress line (or nothing); touched, it also shows the thumb and the position
 * and duration labels; during an ad it cannot be dragged. The card sets the times itself, and
 * hears of a drag once, on release, with the position in milliseconds. Mode 1 is a live stream:
 * the line is full and cannot be dragged.
 */
public class BelsarioVideoSeekBar extends VideoControlSeekBar {

    public static final int MODE_VOD = 0;
    public static final int MODE_LIVE = 1;

    public interface SeekBarTouchListener {
        void onSeekBarTouchUpEvent(int newPos);
    }

    public int mMode = MODE_VOD;
    public boolean mIsShowing;

    public BelsarioVideoSeekBar(Context context) {
        this(context, null);
    }

    public BelsarioVideoSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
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

    public void setCallback(final SeekBarTouchListener callback) {
        setOnVideoPositionChangeListener(callback == null ? null
                : videoPosition -> callback.onSeekBarTouchUpEvent((int) videoPosition));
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
}
