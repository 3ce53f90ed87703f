/*
 * Draws one row of the track selection list: a selection icon followed by the track title. Each
 * child is styled by wrapping the context in a ContextThemeWrapper with the style resource that
 * StyleResHelper returns for a styleable attribute. Selected and unselected title colors come from
 * styleable attributes, with color resources as fallbacks. After construction, bind sets the
 * title, picks the color and shows or hides the icon.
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
import tv.belsario.ui.helpers.StyleResHelper
import tv.belsario.ui.presentations.views.SpacedLinearLayout
import tv.belsario.ui.presentations.views.BelsarioImageView
import tv.belsario.ui.presentations.views.BelsarioTextView

class TrackSelectionItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.vzb_trackSelectionListItemViewStyle
) : SpacedLinearLayout(context, attrs, defStyleAttr) {

    private lateinit var selectionIconView: BelsarioImageView
    private lateinit var trackTitleView: BelsarioTextView

    /**
     * These resource colors are the defaults. createTitleView replaces them when the styleable
     * attributes set a color.
     */
    private var selectedColor = ContextCompat.getColor(context, R.color.vzb_track_selected)
    private var unselectedColor = ContextCompat.getColor(context, R.color.vzb_track_unselected)


    init {
        gravity = Gravity.CENTER_VERTICAL
        // The icon is created and added before the title, so it comes first in the row.
        init(attrs, defStyleAttr)
    }

    private fun init(attrs : AttributeSet?, defStyleAttr: Int) {
        createIconView(attrs, defStyleAttr)
        createTitleView(attrs, defStyleAttr)
    }


    private fun createIconView(attrs: AttributeSet?, defStyleAttr: Int) {
        // Finds the style resource for the icon from the attrs and defStyleAttr.
        val iconViewStyle = StyleResHelper.getStyleResource(
            R.styleable.VZBTrackSelectionListItemView_vzb_selectionIconViewStyle,
            context, attrs, R.styleable.VZBTrackSelectionListItemView, defStyleAttr
        )

        // The style is applied as a theme, so the child gets defStyleAttr 0 and inherits its look
        // from this wrapper.
        val iconViewContextThemeWrapper = ContextThemeWrapper(context, iconViewStyle)
        selectionIconView = BelsarioImageView(iconViewContextThemeWrapper, attrs, 0)

        addView(selectionIconView)
    }

    private fun createTitleView(attrs: AttributeSet?, defStyleAttr: Int) {
        val titleViewStyle = StyleResHelper.getStyleResource(
            R.styleable.VZBTrackSelectionListItemView_vzb_optionsTextViewStyle,
            context, attrs, R.styleable.VZBTrackSelectionListItemView, defStyleAttr
        )

        val titleViewContextThemeWrapper = ContextThemeWrapper(context, titleViewStyle)
        trackTitleView = BelsarioTextView(titleViewContextThemeWrapper, attrs, 0)

        // Reads from the same styleable and defStyleAttr as the style lookups above.
        val a = context.getTheme().obtainStyledAttributes(
            attrs,
            R.styleable.VZBTrackSelectionListItemView,
            defStyleAttr,
            0
        )

        selectedColor = a.getColor(R.styleable.VZBTrackSelectionListItemView_vzb_optionsSelectedTextColor, selectedColor)
        unselectedColor = a.getColor(R.styleable.VZBTrackSelectionListItemView_vzb_optionsUnselectedTextColor, unselectedColor)
        a.recycle()

        // These explicit params replace the defaults that addView would otherwise create.
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER_VERTICAL

        addView(trackTitleView, params)
    }

    fun bind(title: String, selected: Boolean) {
        // Both views are assigned during init, so these checks pass once the object is built.
        if (::trackTitleView.isInitialized) {
            trackTitleView.text = title
            trackTitleView.setTextColor(if (selected) selectedColor else unselectedColor)
        }
        if (::selectionIconView.isInitialized) {
            // INVISIBLE still reserves the icon's space, so titles line up across selected and
            // unselected rows.
            selectionIconView.visibility = if (selected) View.VISIBLE else View.INVISIBLE
        }
    }
}
