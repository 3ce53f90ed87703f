/*
 * Hosts one DeviceStatusView2, pinned to the top at full width and wrapped height, and passes
 * device, state and action-button listener calls straight through to it. The same inner view is
 * exposed for animation, so callers can animate it apart from this container.
 */
package tv.belsario.repackaged

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import tv.belsario.model.session.device.CurrentDeviceModel
import tv.belsario.model.types.devices.DeviceInstance

class DeviceStatusLayout(context: Context) : FrameLayout(context) {

    private val deviceStatusLazy: Lazy<DeviceStatusView2> = lazy {
        DeviceStatusView2(context)
    }

    private val deviceStatusView: DeviceStatusView2 by deviceStatusLazy

    /**
     * Reading deviceStatusView here forces the lazy, so the inner view exists as soon as the
     * layout is built.
     */
    init {
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = Gravity.TOP
        addView(deviceStatusView, layoutParams)
    }

    val animatableView: DeviceStatusView2
        get() = deviceStatusView

    fun setDevice(device: DeviceInstance?) {
        deviceStatusView.setDevice(device)
    }

    fun setState(state: CurrentDeviceModel.DeviceState?) {
        deviceStatusView.setState(state)
    }

    fun setOnActionButtonClickListener(listener: View.OnClickListener) {
        deviceStatusView.setOnActionButtonClickListener(listener)
    }
}
