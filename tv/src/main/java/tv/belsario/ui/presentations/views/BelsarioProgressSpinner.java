/*
 * Draws a ring by hand: a faint full circle as the track, then an accent-coloured arc over it. In
 * determinate mode, updateProgress turns position and duration into a sweep angle drawn from
 * twelve o'clock. In indeterminate mode, each onDraw draws a fixed 90° arc, moves its start angle
 * on and asks for another frame, so the arc keeps turning for as long as the view is drawn.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import tv.belsario.R;

/**
 * A progress ring: the arc grows with position / duration, or turns endlessly while
 * indeterminate.
 */
public class BelsarioProgressSpinner extends View {

    private static final float STROKE_DP = 4f;
    private static final float INDETERMINATE_SWEEP = 90f;
    /**
     * This is how far the indeterminate arc turns per drawn frame; at 60 frames a second, 6° makes
     * one full turn each second.
     */
    private static final float DEGREES_PER_FRAME = 6f;

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();

    private boolean mIndeterminate;
    private float mSweep;
    /**
     * Angles are degrees clockwise from three o'clock, so -90 starts the arc at twelve o'clock.
     */
    private float mStartAngle = -90f;

    public BelsarioProgressSpinner(Context context) {
        this(context, null);
    }

    public BelsarioProgressSpinner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BelsarioProgressSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float stroke = STROKE_DP * getResources().getDisplayMetrics().density;
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setStrokeWidth(stroke);
        mTrackPaint.setColor(Color.argb(64, 128, 128, 128));
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeWidth(stroke);
        mArcPaint.setStrokeCap(Paint.Cap.ROUND);
        TypedValue accent = new TypedValue();
        // Falls back to dark grey when the theme does not resolve colorAccent.
        boolean themed = context.getTheme().resolveAttribute(R.attr.colorAccent, accent, true);
        mArcPaint.setColor(themed ? accent.data : Color.DKGRAY);
    }

    public void setIndeterminate(boolean indeterminate) {
        mIndeterminate = indeterminate;
        // Each mode change restarts the turning arc at the top.
        mStartAngle = -90f;
        invalidate();
    }

    /**
     * Shows position out of duration (both in the same unit); a duration of 0 or less empties the
     * ring.
     */
    public void updateProgress(int position, int duration) {
        // The position is clamped to 0..duration before scaling, so the sweep stays within 0..360.
        // For example, position 30 of 120 gives 360*30/120 = 90°, a quarter ring, and position 150
        // of 120 clamps to a full ring. The 360f factor keeps the division in float.
        mSweep = duration > 0 ? 360f * Math.max(0, Math.min(position, duration)) / duration : 0f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The oval is inset by half the stroke on each side; the stroke is centred on the oval's
        // edge, and without the inset its outer half would be cut off at the view's bounds.
        float inset = mTrackPaint.getStrokeWidth() / 2;
        mBounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawOval(mBounds, mTrackPaint);
        if (mIndeterminate) {
            canvas.drawArc(mBounds, mStartAngle, INDETERMINATE_SWEEP, false, mArcPaint);
            // Keeps the angle below 360. Starting from -90, the remainder stays negative (-84,
            // -78, …) until it reaches 0, then counts up to 354 and wraps back to 0.
            mStartAngle = (mStartAngle + DEGREES_PER_FRAME) % 360f;
            // Schedules the next frame, which keeps the indeterminate arc moving. Setting
            // indeterminate to false stops the loop, because the determinate branch does not
            // schedule another frame.
            postInvalidateOnAnimation();
        } else {
            canvas.drawArc(mBounds, -90f, mSweep, false, mArcPaint);
        }
    }
}
