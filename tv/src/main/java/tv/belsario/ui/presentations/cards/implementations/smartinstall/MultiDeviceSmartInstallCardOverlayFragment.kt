/*
 * Shows an overlay card that lists the devices an app can be installed on and lets the user pick
 * one. After the view is created, it registers a click listener and asks the controller for
 * installable devices. Each result is stored in deviceList, but it reaches the header and list
 * only if it is the first result, or if the bottom sheet is expanded or collapsed at that moment.
 * When the sheet later reaches either of those states, the stored list is posted again, so an
 * update held back while the sheet was hidden still appears. Selecting a device notifies the
 * controller and logs a dismissal with the current list.
 */
package tv.belsario.ui.presentations.cards.implementations.smartinstall

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import tv.belsario.R
import tv.belsario.metrics.MetricsAdapter
import tv.belsario.model.types.devices.DeviceInstance
import tv.belsario.ui.config.UiConfigManager
import tv.belsario.ui.config.source.UiConfigTextEnricher
import tv.belsario.ui.presentations.cards.base.overlay.OverlayFragment
import tv.belsario.ui.presentations.views.DeviceListView
import tv.belsario.ui.presentations.views.MultiDeviceSmartInstallView
import tv.belsario.utils.Logger

class MultiDeviceSmartInstallCardOverlayFragment() : OverlayFragment<SmartInstallCardContract.Controller>(), SmartInstallCardContract.View {

    companion object {
        const val LOG_TAG = "MultiDeviceSmartInstallCardOverlayFragment"
    }

    override fun getCardName(): String = "MULTI_DEVICE_SMART_INSTALL_OVERLAY_CARD"

    /**
     * This stays null until onViewCreated, and until then onDeviceListUpdated changes nothing.
     */
    var multiDeviceSmartInstallView: MultiDeviceSmartInstallView? = null
    var deviceList: List<DeviceInstance> = emptyList()
    /**
     * It starts hidden, so later device results are held back until the sheet reports expanded or
     * collapsed.
     */
    var bottomSheetState: Int = BottomSheetBehavior.STATE_HIDDEN

    val onDeviceClickListener = DeviceListView.OnDeviceClickListener { deviceInstance -> selectDevice(deviceInstance) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The metric gets the controller's single appInstallDevice, or an empty list when there is
        // no controller.
        cardController?.let {
            MetricsAdapter.multiDeviceSmartInstallCardShown(
                listOf(it.appInstallDevice)
            )
        } ?: run {
            MetricsAdapter.multiDeviceSmartInstallCardShown(emptyList())
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setContentView(R.layout.vzb_fragment_multi_device_smart_install)

        multiDeviceSmartInstallView = view.findViewById<MultiDeviceSmartInstallView>(R.id.vzb_multi_device_smart_install_view)

        // If registration returns false, the state is forced to expanded so that setDeviceListView
        // does not hold updates back behind the initial hidden state.
        if (!addBottomSheetStatusListener()) {
            bottomSheetState = BottomSheetBehavior.STATE_EXPANDED
        }

        setDeviceListView()
    }

    override fun sendCardDismissedEvent(userAction: String) {
        // This reports the last stored deviceList, which is empty if no result has arrived yet.
        MetricsAdapter.cardDismissed(cardName, userAction, deviceList)
    }

    override fun onBottomSheetStateChanged(newState: Int) {
        bottomSheetState = newState

        // repost the event(s)
        if (newState == BottomSheetBehavior.STATE_EXPANDED || newState == BottomSheetBehavior.STATE_COLLAPSED) {
            // The stored list is passed as a copy.
            onDeviceListUpdated(deviceList.toMutableList())
        }
    }

    fun setHeaderStackView(devices: List<DeviceInstance>) {
        val uiConfig = UiConfigManager.getInstance()

        // With exactly one device, a controller that can launch the app store picks the smart
        // install texts, a controller that cannot picks the guided texts, and no controller picks
        // the multi-device texts; zero or two or more devices also get the multi-device texts.
        val (title, subtitle) = if (devices.count() == 1) {
            val singleDevice = devices[0]
            val deviceController = singleDevice.mDeviceController
            val singleDeviceTitleValuePair: Pair<String, CharSequence> = if (deviceController != null && deviceController.canLaunchAppStore()) {
                Pair(uiConfig.cardSmartInstallTitle, uiConfig.cardSmartInstallSubtitle)
            } else if (deviceController != null) {
                Pair(uiConfig.cardSmartInstallGuidedTitle, uiConfig.cardSmartInstallGuidedSubtitle)
            } else {
                Pair(uiConfig.cardSmartInstallMultiDeviceTitle.toString(), uiConfig.cardSmartInstallMultiDeviceSubtitle)
            }

            // The enricher needs a context, so without one the unenriched pair is used as-is.
            val enricher: UiConfigTextEnricher? = context?.let { UiConfigTextEnricher(it) }
            enricher?.let {
                // The subtitle is converted with toString before enrichment, so any spans it
                // carried are dropped.
                Pair(
                    it.enrichText(singleDeviceTitleValuePair.first, singleDevice),
                    it.enrichText(singleDeviceTitleValuePair.second.toString(), singleDevice)
                )
            } ?: singleDeviceTitleValuePair
        } else {
            Pair(uiConfig.cardSmartInstallMultiDeviceTitle.toString(), uiConfig.cardSmartInstallMultiDeviceSubtitle)
        }

        multiDeviceSmartInstallView?.headerStackView?.apply {
            titleTextView.text = title
            // Set as a spannable buffer so that spans from enrichment can be kept.
            subTitleTextView.setText(subtitle, TextView.BufferType.SPANNABLE)
        }
    }

    fun setDeviceListView() {
        multiDeviceSmartInstallView?.deviceListView?.setOnDeviceClickListener(onDeviceClickListener)
        // Each result is stored even when it is not displayed, and onBottomSheetStateChanged later
        // posts the stored list again.
        cardController?.getAppInstallableDevices { result ->
            if (deviceList.isEmpty()) {
                onDeviceListUpdated(result)
            } else {
                if (bottomSheetState == BottomSheetBehavior.STATE_EXPANDED
                    || bottomSheetState == BottomSheetBehavior.STATE_COLLAPSED) {
                    onDeviceListUpdated(result)
                }
            }
            deviceList = result
        }
    }

    fun selectDevice(deviceInstance: DeviceInstance) {
        cardController?.userDidSelectDevice(deviceInstance)
        // The dismissal is logged with the reason "USER_SELECTED_DEVICE" and the list stored at
        // that moment.
        sendCardDismissedEvent("USER_SELECTED_DEVICE")
    }

    fun onDeviceListUpdated(list: List<DeviceInstance>) {
        Logger.v(MultiDeviceSmartInstallCardOverlayFragment.LOG_TAG, "Received updated devices, list = $list")
        // The header is rebuilt from the same list, so its title changes between the single-device
        // and multi-device texts as the count changes.
        multiDeviceSmartInstallView?.let {
            setHeaderStackView(list)
            it.deviceListView?.updateData(list)
        }
    }
}
