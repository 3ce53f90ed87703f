package tv.belsario.ui.presentations.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import kotlin.math.roundToInt
import tv.belsario.utils.Logger

class BelsarioFitWidthImageView
@JvmOverloads
constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : BelsarioImageView(context, attrs, defStyleAttr) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Do not calculate dimension if drawable is not set
        val d = drawable
        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }

        // Get the size of the drawable for aspect ratio.
        val drawableWidth = d.intrinsicWidth
        val drawableHeight = d.intrinsicHeight

        // If we can't get the size of the drawable, do not calculate dimensions
        if (drawableWidth <= 0 || drawableHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }

        // The fixed height we want the image to have in pixels.
        val viewHeight = (resources.displayMetrics.density * 48).toInt()
        // The drawable aspect ratio.
        val drawableRatio = drawableWidth.toFloat() / drawableHeight.toFloat()
        // The view width with this treatment.
        val viewWidth = (viewHeight.toFloat() * drawableRatio).roundToInt()

        Logger.d("BelsarioFitWidthImageView", "drawable: ${drawableWidth}x${drawableHeight}, measured: ${viewWidth}x${viewHeight}")
        // Both measure specs are ignored here, so the size depends only on screen density and the
        // drawable's intrinsic size.
        setMeasuredDimension(viewWidth, viewHeight)
    }

    /**
     * View Cache for clients to use
     */
    private var viewCache: HashMap<Int, View?>? = null

    fun findCachedViewById(elementId: Int): View? {
        if (viewCache == null) viewCache = HashMap()
        viewCache?.let {
            var view = it[elementId]
            // A stored null reads the same as a missing entry, so an id that isn't found is
            // searched again on every call.
            if (view == null) {
                view = findViewById(elementId)
                it[elementId] = view
            }
            return view
        }
        return null
    }

    // Cached views stay held until this is called.
    fun clearViewCache() {
        viewCache?.clear()
    }
}
