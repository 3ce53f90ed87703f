/*
 * Builds the full-screen remote-control layout, a DPadView centred in this FrameLayout with a back
 * button pinned to the bottom end corner. Construction runs initLayout, which adds both children
 * and then styles the back button. A click on that button goes through onBackButtonClicked to
 * sendDirection, which publishes the event through the plugin manager of the BelsarioContext
 * singleton.
 */
package tv.belsario.repackaged

import android.content.Context
import android.os.Build
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import org.json.JSONObject
import tv.belsario.R
import tv.belsario.api.BelsarioContext
import tv.belsario.ui.presentations.views.DPadView

class SimpleDPadPluginFullView(context: Context) : FrameLayout(context) {
    companion object {
        private const val TAG = "SimpleDPadPluginFullView"
    }

    /**
     * The attribute set is null and R.attr.vzb_dpadViewStyle is the default style attribute, so
     * the look of the pad comes from whatever the current theme maps to that attribute.
     */
    private val dPadView: DPadView = DPadView(context, null, R.attr.vzb_dpadViewStyle)
    private val backButton: AppCompatImageButton = AppCompatImageButton(context)

    init {
        initLayout()
    }

    private fun initLayout() {
        // Add dPad view, centered
        val dPadParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.CENTER
        }
        addView(dPadView, dPadParams)

        // Add the back button in the bottom end
        val backButtonParams = LayoutParams(
            resources.getDimensionPixelSize(R.dimen.back_button_size),
            resources.getDimensionPixelSize(R.dimen.back_button_size)
        ).apply {
            // END follows the layout direction, so in right-to-left locales the button sits in the
            // bottom-left corner.
            gravity = Gravity.BOTTOM or Gravity.END
            val margin = resources.getDimensionPixelSize(R.dimen.back_button_margin)
            setMargins(0, 0, margin, margin)
        }
        addView(backButton, backButtonParams)

        styleBackButton()
    }

    private fun styleBackButton() {
        // Style the back button
        backButton.apply {
            // Borderless ripple background
            val outValue = TypedValue()
            // With resolveRefs set to true, outValue.resourceId receives the theme's borderless
            // ripple drawable, which the next line applies as the background.
            context.theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true)
            setBackgroundResource(outValue.resourceId)
            // Set the icon
            setImageResource(R.drawable.back_on_tv_icon)
            // Tint the icon
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // imageTintList is only available from API 21 (Lollipop), so older devices show
                // the icon without the tint.
                imageTintList = ContextCompat.getColorStateList(context, R.color.vzb_dpad_back_button_tint_color)
            }
            // Add some padding so the icon does not touch the edges
            val padding = resources.getDimensionPixelSize(R.dimen.back_button_padding)
            setPadding(padding, padding, padding, padding)

            // The platform "cancel" string gives screen readers a localized label for this
            // icon-only button.
            contentDescription = context.getString(android.R.string.cancel)
            setOnClickListener { onBackButtonClicked(it) }
        }
    }

    private fun sendDirection(direction: String) {
        // Sends {"direction": value} under the "tv.belsario.dpad" event; the back button sends
        // "BACK".
        BelsarioContext.getInstance().pluginManager.sendEvent("tv.belsario.dpad", JSONObject().apply {
            put("direction", direction)
        })
    }

    private fun onBackButtonClicked(view: View) {
        Log.d(TAG, "Back button clicked")
        // "BACK" travels through the same event and key as any other direction value.
        sendDirection("BACK")
    }
}
