/*
 * Wraps a DeviceStatusMiniView in a clickable, focusable frame, pins it to the top-start corner,
 * and passes device, state and action-listener calls straight to that single inner view.
 */
package tv.belsario.repackaged

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import tv.belsario.model.session.device.CurrentDeviceModel
import tv.belsario.model.types.devices.DeviceInstance

/**
 * Clickable, focusable FrameLayout that hosts a [DeviceStatusMiniView]
 * at its top-start corner and forwards configuration calls to it.
 */
class DeviceStatusMiniLayout(context: Context) : FrameLayout(context) {

    /**
     * This must stay declared above init, because init reads the view through it and a later
     * declaration would still be null when init runs; init forces the lazy, so the view exists
     * once construction ends.
     */
    private val miniViewLazy = lazy { DeviceStatusMiniView(context) }

    init {
        val lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        // START follows layout direction, so in right-to-left layouts the view sits at the
        // top-right.
        lp.gravity = Gravity.START or Gravity.TOP
        addView(deviceStatusMiniView, lp)

        isClickable = true
        isFocusable = true
    }

    private val deviceStatusMiniView: DeviceStatusMiniView
        get() = miniViewLazy.value

    // =========================================================================
    // Delegated configuration methods
    // =========================================================================

    fun setDevice(device: DeviceInstance?) {
        deviceStatusMiniView.setDevice(device)
    }

    fun setState(state: CurrentDeviceModel.DeviceState?) {
        deviceStatusMiniView.setState(state)
    }

    fun setOnActionButtonClickListener(listener: View.OnClickListener) {
        deviceStatusMiniView.setOnActionButtonClickListener(listener)
    }

    val animatableView: DeviceStatusMiniView
        get() = deviceStatusMiniView
}
