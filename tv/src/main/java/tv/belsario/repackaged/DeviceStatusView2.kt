/*
 * Shows one device's connection status as a compound view: it inflates its layout into itself,
 * then callers push data through the public setters. setDevice fills the icon and name from a
 * DeviceInstance. setState maps a CurrentDeviceModel.DeviceState to a status text, the progress
 * bar's visibility and the action button's label. All of these texts come from UiConfigManager.
 * The click listener for the action button is attached separately.
 */
package tv.belsario.repackaged

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import tv.belsario.R
import tv.belsario.model.session.device.CurrentDeviceModel
import tv.belsario.model.types.devices.DeviceInstance
import tv.belsario.sdkutils.UiUtils
import tv.belsario.ui.config.UiConfigManager
import tv.belsario.ui.presentations.views.BelsarioImageView
import tv.belsario.ui.presentations.views.BelsarioTextView

class DeviceStatusView2 @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
  
  // Views
  private var connectionStatusView: BelsarioTextView? = null
  private var progressBar: ProgressBar? = null
  private var deviceIconView: BelsarioImageView? = null
  private var deviceNameView: BelsarioTextView? = null
  private var actionButtonView: BelsarioTextView? = null
  
  /**
   * The layout is attached to this FrameLayout, so bindViews must run after inflation; otherwise
   * every lookup returns null and each later setter silently does nothing through the safe calls.
   */
  init {
    LayoutInflater.from(context).inflate(R.layout.vzb_view_device_status_v2, this, true)
    bindViews()
  }

  private fun bindViews() {
    connectionStatusView = findViewById(R.id.device_status_v2_connection_status)
    progressBar = findViewById(R.id.device_status_v2_progress_bar)
    deviceIconView = findViewById(R.id.device_status_v2_device_icon)
    deviceNameView = findViewById(R.id.device_status_v2_device_name)
    actionButtonView = findViewById(R.id.device_status_v2_action_button)
  }

  private fun showProgress() {
    progressBar?.visibility = View.VISIBLE
  }

  /**
   * GONE also frees the bar's layout space, unlike INVISIBLE.
   */
  private fun hideProgress() {
    progressBar?.visibility = View.GONE
  }

  /**
   * Populate the device info
   */
  fun setDevice(device: DeviceInstance?) {
    // A null device changes nothing, so the previous icon and name stay on screen.
    device?.let {
      // UiUtils picks a drawable resource id for this device instance, and ContextCompat resolves
      // it against the view's context.
      deviceIconView?.setImageDrawable(
        ContextCompat.getDrawable(context, 
          UiUtils.getDeviceInstanceThumbnailResource(it)
        )
      )
      deviceNameView?.text = it.mFriendlyName
    }
  }

  /**
   * Given the current device state, updates the view
   */
  fun setState(deviceState: CurrentDeviceModel.DeviceState?) {
    // Each when branch must assign status exactly once for this val to compile.
    val status: String
    val action: String
    
    // A null or unlisted state reaches else, showing progress with the connecting text.
    // DISCONNECTED and PHONE_CONNECTED share the not-connected text, with progress hidden.
    when (deviceState) {
      CurrentDeviceModel.DeviceState.SCREEN_SELECTED -> {
        showProgress()
        status = UiConfigManager.getInstance().getCardDeviceStatusSelectedText()
      }
      CurrentDeviceModel.DeviceState.SCREEN_POWER_ON_STARTED -> {
        showProgress()
        status = UiConfigManager.getInstance().getCardDeviceStatusPoweringOnText()
      }
      CurrentDeviceModel.DeviceState.SCREEN_PAIRING_STARTED -> {
        showProgress()
        status = UiConfigManager.getInstance().getCardDeviceStatusPairingText()
      }
      CurrentDeviceModel.DeviceState.SCREEN_INSTALL_STARTED -> {
        showProgress()
        status = UiConfigManager.getInstance().getCardDeviceStatusInstallingText()
      }
      CurrentDeviceModel.DeviceState.SCREEN_APP_LAUNCH_STARTED -> {
        showProgress()
        status = UiConfigManager.getInstance().getCardLDeviceStatusLaunchingText()
      }
      CurrentDeviceModel.DeviceState.SCREEN_CONNECTED -> {
        hideProgress()
        status = UiConfigManager.getInstance().getCardDeviceStatusConnectedText()
      }
      CurrentDeviceModel.DeviceState.DISCONNECTED -> {
        hideProgress()
        status = UiConfigManager.getInstance().getCardDeviceStatusNotConnectedText()
      }
      CurrentDeviceModel.DeviceState.PHONE_CONNECTED -> {
        hideProgress()
        status = UiConfigManager.getInstance().getCardDeviceStatusNotConnectedText()
      }
      else -> {
        // Connection started, null and any other state
        showProgress()
        status = UiConfigManager.getInstance().getCardDeviceStatusConnectingText()
      }
    }
    
    // Only SCREEN_CONNECTED offers disconnect; every other state, null included, shows cancel.
    action = if (deviceState === CurrentDeviceModel.DeviceState.SCREEN_CONNECTED) {
      UiConfigManager.getInstance().getCardDeviceStatusDisconnectButtonText()
    } else {
      UiConfigManager.getInstance().getCardDeviceStatusCancelButtonText()
    }
    
    connectionStatusView?.text = status
    actionButtonView?.text = action
  }

  /**
   * Sets the click listener of the action button.
   */
  fun setOnActionButtonClickListener(listener: View.OnClickListener?) {
    // Passing null removes any listener previously set on the button.
    actionButtonView?.setOnClickListener(listener)
  }
}
