/*
 * A list row with a selection icon followed by a track title; the children are added in that
 * order. Each child's style is resolved from a styleable attribute and applied as a theme overlay
 * through `ContextThemeWrapper`. Selected and unselected text colors start from color resources
 * and can be replaced by styled attributes. `setTitleAndSelection` then sets the text, the text
 * color and the icon's visibility together.
 */
package tv.belsario.repackaged

import android.content.Context
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import tv.belsario.R
import tv.belsario.ui.presentations.views.SpacedLinearLayout
import tv.belsario.ui.presentations.views.BelsarioImageView
import tv.belsario.ui.presentations.views.BelsarioTextView

class TrackSelectionListItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.vzb_trackSelectionListItemViewStyle
) : SpacedLinearLayout(context, attrs, defStyleAttr) {

    private var selectionIconView: BelsarioImageView? = null
    private var trackTitleView: BelsarioTextView? = null

    // Default colors, overridable through the view's styled attributes.
    private var selectedTextColor = ContextCompat.getColor(context, R.color.vzb_track_selected)
    private var unselectedTextColor = ContextCompat.getColor(context, R.color.vzb_track_unselected)

    /**
     * Property initializers and init blocks run in declaration order, so the default colors above
     * already hold their resource values when `initTrackTitle` uses them as fallbacks.
     */
    init {
        gravity = Gravity.CENTER_VERTICAL
        init(attrs, defStyleAttr)
    }

    private fun init(attrs: AttributeSet?, defStyleAttr: Int) {
        // The icon is added before the title, and that order fixes their position in the row.
        initSelectionIcon(attrs, defStyleAttr)
        initTrackTitle(attrs, defStyleAttr)
    }

    private fun initSelectionIcon(attrs: AttributeSet?, defStyleAttr: Int) {
        val style = StyleAttributeResolver.resolveStyle(
            R.styleable.VZBTrackSelectionListItemView_vzb_selectionIconViewStyle,
            context,
            attrs,
            R.styleable.VZBTrackSelectionListItemView,
            defStyleAttr
        )
        // The parent's `attrs` are passed on to the child with 0 as its `defStyleAttr`, while the
        // resolved style reaches it through the wrapped context.
        val view = BelsarioImageView(ContextThemeWrapper(context, style), attrs, 0)
        selectionIconView = view
        addView(view)
    }

    private fun initTrackTitle(attrs: AttributeSet?, defStyleAttr: Int) {
        val style = StyleAttributeResolver.resolveStyle(
            R.styleable.VZBTrackSelectionListItemView_vzb_optionsTextViewStyle,
            context,
            attrs,
            R.styleable.VZBTrackSelectionListItemView,
            defStyleAttr
        )
        val title = BelsarioTextView(ContextThemeWrapper(context, style), attrs, 0)
        trackTitleView = title

        // `getColor` returns the passed-in default when the attribute is absent, so the resource
        // colors survive. `recycle` releases the `TypedArray` and must come last.
        context.theme.obtainStyledAttributes(attrs, R.styleable.VZBTrackSelectionListItemView, defStyleAttr, 0).apply {
            selectedTextColor = getColor(
                R.styleable.VZBTrackSelectionListItemView_vzb_optionsSelectedTextColor,
                selectedTextColor
            )
            unselectedTextColor = getColor(
                R.styleable.VZBTrackSelectionListItemView_vzb_optionsUnselectedTextColor,
                unselectedTextColor
            )
            recycle()
        }

        // The title fills the row's width, wraps its height and is centered vertically next to the
        // icon.
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParams.gravity = Gravity.CENTER_VERTICAL
        addView(title, layoutParams)
    }

    /**
     * Each call overwrites the previous title, color and icon state, so the row can be rebound for
     * another track.
     */
    fun setTitleAndSelection(title: String, isSelected: Boolean) {
        trackTitleView?.let {
            it.text = title
            it.setTextColor(if (isSelected) selectedTextColor else unselectedTextColor)
        }

        // INVISIBLE (not GONE) keeps the icon's space reserved so titles stay aligned.
        selectionIconView?.visibility = if (isSelected) View.VISIBLE else View.INVISIBLE
    }

}
