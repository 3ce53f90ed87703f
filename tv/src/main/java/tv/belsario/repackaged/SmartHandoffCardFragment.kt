/*
 * Shows the smart handoff overlay card, made of a hero image area and a device list, filled with
 * the devices that SmartHandoffDeviceManager creates. onViewCreated inflates the content and calls
 * refreshDevices. refreshDevices installs the click listener and pushes the list through
 * onTracksChanged, the same entry point that later device updates use. onTracksChanged drives
 * updateHeroCard and updateDeviceList, which switch between an empty layout and a populated one
 * using text and images from UiConfigManager and SmartHandoffConfigManager. Choosing a device
 * hands it to cardController and closes the card.
 */
package tv.belsario.repackaged

import android.os.Bundle
import android.view.View

import tv.belsario.R
import tv.belsario.model.types.devices.DeviceInstance as Device
import tv.belsario.sdkutils.UiUtils
import tv.belsario.ui.config.UiConfigManager
import tv.belsario.ui.presentations.cards.base.overlay.OverlayFragment
import tv.belsario.ui.presentations.views.DeviceListView
import tv.belsario.ui.presentations.views.SmartHandoffView
import tv.belsario.utils.Logger

class SmartHandoffCardFragment : OverlayFragment<TrackListeners.TrackListener>(), TrackListeners.TracksListener {
    private var smartHandoffView: SmartHandoffView? = null
    private var devices: List<Device> = emptyList()

    private var maxVisibleDevices = 5

    /**
     * Kept in a field so that each refreshDevices call sets the same listener instance.
     */
    private val deviceSelectionListener = DeviceListView.OnDeviceClickListener { deviceInstance ->
        this@SmartHandoffCardFragment.onDeviceSelected(
            deviceInstance
        )
    }

    private fun refreshDevices() {
        val devices = SmartHandoffDeviceManager.getInstance().createVirtualDevices()

        smartHandoffView?.getDeviceListView()?.setOnDeviceClickListener(deviceSelectionListener)

        // A mutable copy is passed because onTracksChanged takes a MutableList. The devices field
        // is updated only after the views have been filled.
        onTracksChanged(devices.toMutableList())
        this.devices = devices
    }


    private fun onDeviceSelected(deviceInstance: Device) {
        // The controller receives the device before the card closes; the string passed to
        // closeCard names the reason for closing.
        cardController?.onTrackSelected(deviceInstance)
        closeCard("USER_SELECTED_DEVICE")
    }

    private fun updateDeviceList(deviceListView: DeviceListView, devices: List<Device>) {
        // An empty list gets the no-devices title and subtitle from UiConfigManager and hidden
        // dividers. A non-empty list gets the current app's title and subtitle, a header and
        // footer shown according to styles, and a help button hidden unless the flag allows it.
        // updateData is called in both branches, so the list view also receives an empty list.
        if (devices.isEmpty()) {
            val noDevicesTitle: String = UiConfigManager.getInstance().cardCastIconNoDevicesTitle
            val noDevicesSubTitle: String = UiConfigManager.getInstance().cardCastIconNoDevicesSubTitle

            Logger.v(
                TAG, "No available devices - noDevicesTitle = " + noDevicesTitle
                        + " noDevicesSubTitle = " + noDevicesSubTitle
            )

            deviceListView.setTitleText(noDevicesTitle)
            deviceListView.setSubTitleText(noDevicesSubTitle)
            deviceListView.hideHeaderAndFooterDividers()
        } else {
            val configManager = SmartHandoffConfigManager.obtain()
            val availableDevicesTitle: String? =
                configManager.getCurrentAppCardTitle()
            val availableDevicesSubTitle: String? =
                configManager.getCurrentAppCardSubtitle()

            deviceListView.setTitleText(availableDevicesTitle)
            deviceListView.setSubTitleText(availableDevicesSubTitle)
            deviceListView.showHeaderAndFooterBasedOnStyles()

            // Unless we are asked to always show the help button, hide it here
            val shouldShowHelpButtonOnAvailableDevices: Boolean =
                UiConfigManager.getInstance().flowCastIconShouldShowHelpOnAvailableDevices

            Logger.v(
                TAG, "shouldShowHelpOnAvailableDevices = "
                        + shouldShowHelpButtonOnAvailableDevices
            )

            val helpButton = deviceListView.getHelpButton()

            // This branch only ever hides the help button: when the flag is true the button is
            // left as it is, and this method never makes a hidden button visible again.
            if (!shouldShowHelpButtonOnAvailableDevices && helpButton != null) {
                helpButton.visibility = View.GONE
            }
        }

        deviceListView.updateData(devices)
    }

    private fun updateHeroCard(devices: List<Device>) {
        // If no devices available, set the hero image invisible... Otherwise visible
        val heroContainer = smartHandoffView?.getHeroImageContainer()
        // The hero container and the SmartHandoffView's child at index 1 are shown or hidden
        // together; for example, an empty list sets both to GONE. If there is no hero container,
        // neither one is changed.
        if (heroContainer != null) {
            val visibility: Int
            if (devices.isEmpty()) {
                smartHandoffView?.getChildAt(1)?.visibility = View.GONE
                visibility = View.GONE
            } else {
                smartHandoffView?.getChildAt(1)?.visibility = View.VISIBLE
                visibility = View.VISIBLE
            }

            heroContainer.visibility = visibility

        }

        // With no devices, the image and card texts keep whatever values they had before.
        if (devices.isEmpty()) {
            return
        }

        // The image URL, card title, subtitle and logo URL all come from SmartHandoffConfigManager
        // for the current app.
        val configManager = SmartHandoffConfigManager.obtain()
        smartHandoffView?.setImageUrl(configManager.getCurrentAppImageUrl())

        smartHandoffView?.getImageCardTitleTextView()
            ?.setText(configManager.getCurrentAppImageCardTitle())
        smartHandoffView?.getImageCardSubtitleTextView()
            ?.setText(configManager.getCurrentAppImageCardSubtitle())


        smartHandoffView?.getImageCardLogoImageView()
            ?.setImageUrl(configManager.getCurrentAppImageCardLogoUrl())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cardController
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Logger.d(TAG, ("SmartHandoffFragment: onViewCreated"))

        // The content is set and the SmartHandoffView looked up before refreshDevices runs. If the
        // lookup yields null, onTracksChanged skips both updates.
        setContentView(R.layout.vzb_fragment_smart_handoff)
        smartHandoffView = view.findViewById<SmartHandoffView?>(R.id.vzb_smart_handoff_view)

        if (!UiUtils.isTablet(activity)) {
            maxVisibleDevices = 3
        }

        refreshDevices()
    }

    /**
     * From TracksListener
     */
    override fun onTracksChanged(devices: MutableList<Device>) {
        Logger.v(TAG, "Received updated devices, list = " + devices)
        // The hero card is updated before the device list, and each update is skipped when its
        // view is missing.
        if (smartHandoffView != null) {
            this.updateHeroCard(devices)
        }
        smartHandoffView?.getDeviceListView()?.let { deviceListView ->
            updateDeviceList(
                deviceListView,
                devices
            )
        }
    }

    override fun getCardName(): String = "SMART_HANDOFF_OVERLAY_CARD"

    override fun setController(controller: TrackListeners.TrackListener) {
        if (controller != null) {
            super.setController(controller)
        }
    }

    companion object {
        private val TAG: String = "SmartHandoffCardOverlayFragment"
    }
}
