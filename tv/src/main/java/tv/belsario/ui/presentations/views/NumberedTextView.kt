/*
 * A text view that, on construction, reads its layout width, height, layout gravity and right
 * margin from XML attributes or a default style and installs them as LinearLayoutCompat layout
 * params. Each constructor chains down to the one taking a style attribute, which runs init once.
 */
package tv.belsario.ui.presentations.views

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import androidx.appcompat.widget.LinearLayoutCompat
import tv.belsario.R

class NumberedTextView : BelsarioTextView {
    constructor(context: Context) : this(context, null)

    /**
     * Falls back to vzb_numberedTextViewStyle, so a theme can supply these layout values when the
     * XML omits them.
     */
    constructor(context: Context, attributeSet: AttributeSet?) : this(
        context,
        attributeSet,
        R.attr.vzb_numberedTextViewStyle
    )

    constructor(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int) : super(context, attributeSet, defStyleAttr) {
        init(context, attributeSet, defStyleAttr)
    }

    private fun init(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int) {
        // obtainStyledAttributes needs the ids in ascending order.
        val attrs = intArrayOf(
            android.R.attr.gravity,
            android.R.attr.layout_gravity,
            android.R.attr.layout_width,
            android.R.attr.layout_height,
            android.R.attr.layout_marginRight
        )
        // Values from the defStyleAttr style fill any attribute the XML leaves out.
        val ta: TypedArray = context.obtainStyledAttributes(attributeSet, attrs, defStyleAttr, 0)

        // get size, gravity and right margin from the layout attributes
        val layoutWidth = ta.getLayoutDimension(attrs.indexOf(android.R.attr.layout_width), ViewGroup.LayoutParams.WRAP_CONTENT)
        // A missing width or height becomes WRAP_CONTENT.
        val layoutHeight = ta.getLayoutDimension(attrs.indexOf(android.R.attr.layout_height), ViewGroup.LayoutParams.WRAP_CONTENT)
        // Without layout_gravity, the view is centred.
        val gravity = ta.getInt(attrs.indexOf(android.R.attr.layout_gravity), Gravity.CENTER)
        val marginRight = ta.getDimensionPixelOffset(attrs.indexOf(android.R.attr.layout_marginRight), 0)

        val params = LinearLayoutCompat.LayoutParams(layoutWidth, layoutHeight)
        params.setMargins(0, 0, marginRight, 0)
        params.gravity = gravity
        layoutParams = params

        // Recycled only after every value is read, since the array must not be used afterwards.
        ta.recycle()
    }
}
