/*
 * Draws a solid rectangle of fixed height in one color, centred vertically within its bounds, for
 * use as a seek bar thumb.
 */
package tv.belsario.ui.presentations.views;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class SeekBarThumbDrawable extends Drawable {

	public Paint mPaint;
	public float mHeight;
	public float mWidth;

	/**
	 * Height and width are in canvas units; the paint is created once here and reused on every
	 * draw.
	 */
	public SeekBarThumbDrawable(int color, float height, float width)
	{
		mPaint = new Paint();
		mPaint.setColor(color);
		mHeight = height;
		mWidth = width;
	}

	@Override
	public void draw(@NonNull Canvas canvas) {
		canvas.drawRect(
				getBounds().left - (mWidth/2),
				getBounds().centerY() - (mHeight / 2),
				getBounds().centerX() + (mWidth/2),
				getBounds().centerY() + (mHeight / 2),
				mPaint);
	}

	/**
	 * Alpha requests are ignored, as are color filters below, so the thumb always draws in its
	 * constructor color.
	 */
	@Override
	public void setAlpha(int alpha) {

	}

	@Override
	public void setColorFilter(@Nullable ColorFilter colorFilter) {

	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
