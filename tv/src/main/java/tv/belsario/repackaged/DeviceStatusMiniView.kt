/*
 * A small clickable view that inflates its layout into itself and shows a device's thumbnail and
 * friendly name. The two child views are looked up once at construction, and setDevice fills them.
 * Clicks anywhere on the view go to the listener given to setOnActionButtonClickListener.
 */
package tv.belsario.repackaged

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import tv.belsario.R
import tv.belsario.model.session.device.CurrentDeviceModel
import tv.belsario.model.types.devices.DeviceInstance
import tv.belsario.sdkutils.UiUtils
import tv.belsario.ui.presentations.views.BelsarioImageView
import tv.belsario.ui.presentations.views.BelsarioTextView

class DeviceStatusMiniView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var deviceIconView: BelsarioImageView? = null
    private var deviceNameView: BelsarioTextView? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.vzb_view_device_status_mini_v2, this)
        bindViews()
    }

    private fun bindViews() {
        deviceIconView = findViewById(R.id.device_status_mini_device_icon)
        deviceNameView = findViewById(R.id.device_status_mini_device_name)
    }

    fun setDevice(device: DeviceInstance?) {
        device?.let {
            // A null device leaves the previous icon and name in place rather than clearing them.
            deviceIconView?.setImageDrawable(ContextCompat.getDrawable(context, UiUtils.getDeviceInstanceThumbnailResource(it)));
            deviceNameView?.text = it.mFriendlyName
        }
    }

    /**
     * The device state is accepted but has no effect on what is shown.
     */
    fun setState(state: CurrentDeviceModel.DeviceState?) {
        //no-op
    }

    /**
     * The listener is set on the whole view, not on a separate button.
     */
    fun setOnActionButtonClickListener(onClickListener: OnClickListener?) {
        setOnClickListener(onClickListener)
    }
}
