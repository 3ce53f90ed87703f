/*
 * All clipping happens in `onDraw`, before the parent draws. The path is rebuilt from the current
 * width and height on each draw, so it follows size changes. A radius of 0 or less skips clipping
 * entirely.
 */
package tv.belsario.repackaged

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import tv.belsario.ui.presentations.views.AspectRatioImageView

/**
 * An [AspectRatioImageView] that clips its drawn contents to a rounded
 * rectangle. The default corner radius is 12dp.
 */
class RoundedCornerImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AspectRatioImageView(context, attrs) {

    /**
     * With a density of 2 this default is 24px; the setter invalidates so that a new radius shows
     * on the next draw.
     */
    var cornerRadius: Float = 12f * resources.displayMetrics.density
        set(value) {
            field = value
            invalidate()
        }

    private val clipPath = Path()
    private val clipBounds = RectF()

    override fun onDraw(canvas: Canvas) {
        if (cornerRadius > 0) {
            clipBounds.set(0f, 0f, width.toFloat(), height.toFloat())
            clipPath.reset()
            clipPath.addRoundRect(clipBounds, cornerRadius, cornerRadius, Path.Direction.CW)
            canvas.clipPath(clipPath)
        }
        super.onDraw(canvas)
    }
}
