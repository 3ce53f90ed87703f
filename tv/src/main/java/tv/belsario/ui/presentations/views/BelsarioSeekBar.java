package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.SeekBar;

/**
 * The SDK's seek bar, drawn flat: a bar with the played part in the thumb's colour and a bar-shaped
 * thumb.
 */
public class BelsarioSeekBar extends SeekBar {

    public BelsarioSeekBar(Context context) {
        this(context, null);
    }

    public BelsarioSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public BelsarioSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param barHeight   the bar's height in pixels
     * @param barColor    the colour of the part not yet played
     * @param thumbHeight the thumb's height in pixels; it is a quarter as wide
     * @param thumbColor  the colour of the thumb and of the played part
     */
    public void setSeekBarDrawable(float barHeight, int barColor, final float thumbHeight, int thumbColor) {
        Drawable played = new ClipDrawable(new SeekBarBackgroundDrawable(thumbColor, barHeight),
                Gravity.START, ClipDrawable.HORIZONTAL);
        LayerDrawable bar = new LayerDrawable(new Drawable[] { new SeekBarBackgroundDrawable(barColor, barHeight), played });
        bar.setId(0, android.R.id.background);
        bar.setId(1, android.R.id.progress);
        setProgressDrawable(bar);

        final float thumbWidth = thumbHeight / 4;
        setThumb(new SeekBarThumbDrawable(thumbColor, thumbHeight, thumbWidth) {
            @Override
            public int getIntrinsicWidth() {
                return Math.round(thumbWidth);
            }

            @Override
            public int getIntrinsicHeight() {
                return Math.round(thumbHeight);
            }
        });
    }
}
