/*
 * Supplies a seek bar background drawn as one colour band of fixed height, centred in whatever
 * bounds the view assigns; alpha changes go to the same paint the band uses.
 */
package tv.belsario.ui.presentations.views;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Draws a solid bar mHeight tall across the full bounds width, centred vertically. Gradient settings
 * have no effect on drawing.
 */
public class SeekBarBackgroundDrawable extends GradientDrawable {

	public Paint mPaint;
	public float mHeight;

	public SeekBarBackgroundDrawable(int color, float height)
	{
		mPaint = new Paint();
		mPaint.setColor(color);
		mHeight = height;
	}

	@Override
	public void draw(@NonNull Canvas canvas) {
		// With bounds top 0, bottom 40 and mHeight 8, centerY is 20, so the band spans 16 to 24.
		canvas.drawRect(
				getBounds().left,
				getBounds().centerY() - (mHeight/2),
				getBounds().right,
				getBounds().centerY() + (mHeight/2),
				mPaint);
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
	}

	/**
	 * The filter is not stored, so the band keeps its paint colour.
	 */
	@Override
	public void setColorFilter(@Nullable ColorFilter colorFilter) {

	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
