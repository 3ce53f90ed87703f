/*
 * Overlay that shows the devices a SmartInstallPresenter reports and passes the user's choice back
 * to it. onViewCreated sets the layout, finds the view and wires the click and device listeners.
 * After the first list, updates are drawn only while the sheet state is 3 or 4. Other updates are
 * stored and drawn when onSheetStateChanged reaches one of those states. User actions and the
 * tracked devices go to DeviceSelectionTracker.
 */
package tv.belsario.repackaged

import android.os.Bundle
import android.view.View
import android.widget.TextView
import tv.belsario.R
import tv.belsario.ui.presentations.views.MultiDeviceSmartInstallView
import tv.belsario.utils.Logger

/**
 * Overlay card that lists the devices for smart install
 */
class MultiDeviceSmartInstallOverlayFragment :
    BasePresenterFragment<SmartInstallPresenter>(), SmartInstallContract {

    companion object {
        private const val TAG = "MultiDeviceSmartInstallCardOverlayFragment"
    }

    private var smartInstallView: MultiDeviceSmartInstallView? = null

    /**
     * Latest list from the presenter, drawn or not. It is sent with each tracked user action.
     */
    private var devices: List<DeviceInstance> = emptyList()
    /**
     * Starts at 5 and is set to 3 by onViewCreated if content isn't ready.
     */
    private var sheetState = 5

    /**
     * With one device, the titles depend on its controller: app installed, controller only, or
     * none. They are formatted with the device only when a context exists. Zero or several devices
     * use the default pair.
     */
    private fun updateHeader(devices: List<DeviceInstance>) {
        val config = AppConfig.getInstance()
        val (title, subtitle) = if (devices.size == 1) {
            val device = devices[0]
            val controller = device.controller
            val headersPair = when {
                controller != null && controller.isAppInstalled() -> {
                    config.getAppInstalledTitle() to config.getAppInstalledSubtitle()
                }

                controller != null -> {
                    config.getDeviceTitle() to config.getDeviceSubtitle()
                }

                else -> {
                    config.getDefaultTitle().toString() to config.getDefaultSubtitle()
                }
            }
            val context = context
            if (context != null) {
                val formatter = SpannableTextFormatter(context)
                formatter.format(
                    headersPair.first,
                    device
                ) to formatter.format(headersPair.second.toString(), device)
            } else {
                headersPair
            }

        } else {
            config.getDefaultTitle().toString() to config.getDefaultSubtitle()
        }

        smartInstallView?.headerStackView?.let {
            it.titleTextView.text = title
            it.subTitleTextView.setText(subtitle, TextView.BufferType.SPANNABLE)
        }
    }

    private fun bindViews() {
        smartInstallView?.deviceListView?.setOnDeviceClickListener(::onDeviceSelected)
        presenter?.setDevicesListener { onDevicesUpdated(it) }
    }

    private fun onDeviceSelected(device: DeviceInstance) {
        presenter?.selectDevice(device)
        sendUserAction("USER_SELECTED_DEVICE")
    }

    private fun showDevices(devices: List<DeviceInstance>) {
        Logger.v(TAG, "Received updated devices, list = $devices")
        if (smartInstallView != null) {
            updateHeader(devices)
            smartInstallView?.deviceListView?.setDevices(devices)
        }
    }

    private fun onDevicesUpdated(devices: List<DeviceInstance>) {
        // Example: the first nonempty update draws because the stored list is empty. A later
        // update in state 5 is only stored. An empty update leaves the next one drawable.
        if (this.devices.isEmpty() || sheetState == 3 || sheetState == 4) {
            showDevices(devices)
        }
        this.devices = devices
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Tracks the presenter's current device, or an empty list when there is no presenter.
        presenter?.also { presenter ->
            DeviceSelectionTracker.trackDevices(listOf(presenter.currentDevice))
        } ?: DeviceSelectionTracker.trackDevices(emptyList())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setContentLayout(R.layout.vzb_fragment_multi_device_smart_install)

        smartInstallView =
            view.findViewById<MultiDeviceSmartInstallView?>(R.id.vzb_multi_device_smart_install_view)

        if (!isContentReady()) {
            sheetState = 3
        }
        bindViews()
    }

    override fun getFragmentName(): String = "MULTI_DEVICE_SMART_INSTALL_OVERLAY_CARD"

    override fun sendUserAction(userAction: String) {
        DeviceSelectionTracker.trackUserAction(fragmentName, userAction, devices)
    }

    override fun onSheetStateChanged(newState: Int) {
        sheetState = newState
        if (newState == 3 || newState == 4) {
            showDevices(devices.toMutableList())
        }
    }
}
