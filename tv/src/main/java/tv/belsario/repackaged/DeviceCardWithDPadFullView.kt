/*
 * Builds the full DPad card in code. init creates the status view, the DPad and the back button,
 * then lays them out. A click on the back button sends a "BACK" direction as a "tv.belsario.dpad"
 * event through the plugin manager of the BelsarioContext singleton. setDevice, setState and
 * setOnActionButtonClickListener only forward to the status view, which is public as
 * animatableView.
 */
package tv.belsario.repackaged

import android.content.Context
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import org.json.JSONObject
import tv.belsario.R
import tv.belsario.api.BelsarioContext
import tv.belsario.ui.presentations.views.DPadView

/**
 * Root view of the full DPad card: the device status at the top, the DPad in the center
 * and a back button at the bottom end.
 */
internal class DeviceCardWithDPadFullView(context: Context) : FrameLayout(context) {

    companion object {
        private const val TAG = "DeviceCardWithDPadFullView"
    }

    val animatableView: DeviceStatusView2

    private val dpadView: DPadView
    private val backButton: AppCompatImageButton

    private fun layoutChildren() {
        val deviceViewParams =
            LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.TOP
            }
        // Children are added in order, so where they overlap, the back button draws over the DPad
        // and the DPad draws over the status view.
        addView(animatableView, deviceViewParams)

        val dpadViewParams = LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.CENTER
        }
        addView(dpadView, dpadViewParams)

        val backButtonSize =
            resources.getDimensionPixelSize(R.dimen.back_button_size)
        val backButtonMargin =
            resources.getDimensionPixelSize(R.dimen.back_button_margin)
        // The back button is a fixed square with its side taken from the back_button_size
        // dimension.
        val backButtonParams = LayoutParams(backButtonSize, backButtonSize).apply {
            gravity = Gravity.BOTTOM or Gravity.END
            setMargins(0, 0, backButtonMargin, backButtonMargin)
        }
        addView(backButton, backButtonParams)

        styleBackButton()
    }

    private fun sendDirection(direction: String) {
        val belsarioContext = BelsarioContext.getInstance()
        belsarioContext.pluginManager.sendEvent(
            "tv.belsario.dpad",
            JSONObject().apply {
                put("direction", direction)
            })
    }

    private fun styleBackButton() {
        backButton.apply {
            // standard look of an image button
            val typedValue = TypedValue()
            val theme = context.theme
            // With resolveRefs set to true, resourceId holds the theme's borderless ripple
            // drawable. If the attribute is missing, it stays 0, and setBackgroundResource(0)
            // clears the background.
            theme.resolveAttribute(
                android.R.attr.selectableItemBackgroundBorderless,
                typedValue,
                true
            )
            setBackgroundResource(typedValue.resourceId)
            setImageResource(R.drawable.back_on_tv_icon)
            // imageTintList exists only from Lollipop on, so older devices show the icon untinted.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                imageTintList = ContextCompat.getColorStateList(
                    context,
                    R.color.vzb_dpad_back_button_tint_color
                )
            }

            // add the back button padding
            val paddingSize =
                resources.getDimensionPixelSize(R.dimen.back_button_padding)
            // This padding sits inside the fixed square size, so it shrinks the icon rather than
            // enlarging the button.
            setPadding(paddingSize, paddingSize, paddingSize, paddingSize)

            // accessibility
            contentDescription = context.getString(android.R.string.cancel)
            setOnClickListener { onBackButtonClicked(it) }
        }
    }

    private fun onBackButtonClicked(view: View?) {
        Log.d(TAG, "Back button clicked")
        sendDirection("BACK")
    }

    /**
     * Property initializers and init blocks run in source order. The three vals must be assigned
     * before layoutChildren reads them.
     */
    init {
        animatableView =
            tv.belsario.repackaged.DeviceStatusView2(
                context
            )
        // No attribute set is passed, so the DPad's look comes from the vzb_dpadViewStyle theme
        // attribute.
        dpadView =
            DPadView(
                context, null, R.attr.vzb_dpadViewStyle
            )
        backButton =
            AppCompatImageButton(context)
        layoutChildren()
    }

    fun setDevice(device: tv.belsario.model.types.devices.DeviceInstance?) {
        animatableView.setDevice(device)
    }

    fun setState(state: tv.belsario.model.session.device.CurrentDeviceModel.DeviceState?) {
        animatableView.setState(state)
    }

    fun setOnActionButtonClickListener(listener: OnClickListener) {
        animatableView.setOnActionButtonClickListener(listener)
    }
}
