package tv.belsario.repackaged

import android.os.Bundle
import android.view.View
import android.widget.TextView
import tv.belsario.R
import tv.belsario.ui.presentations.views.DeviceListView
import tv.belsario.ui.presentations.views.MultiDeviceSmartInstallView
import tv.belsario.utils.Logger

class MultiDeviceSmartInstallCardOverlayFragment : BaseCardFragment2<CardContract.CardPresenter>(), CardContract.CardListener {
  // Views
  private var installView: MultiDeviceSmartInstallView? = null

  // Current set of devices
  private var devices: List<Device> = emptyList()

  // Current card state; states 3 and 4 let device updates reach the view
  private var state = 5

  /**
   * The !! throws NullPointerException if the list reports a click with a null device.
   */
  private val deviceClickListener: DeviceListView.DeviceClickListener = DeviceListView.DeviceClickListener { device: Device? ->
    onDeviceSelected(
      device!!
    )
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Initialize card analytics
    val presenter = this.getPresenter()
    if (presenter != null) {
      // Analytics is seeded with the presenter's single device, not the observed list.
      CardAnalytics.setDevices(listOf(presenter.getDevice()))
    } else {
      CardAnalytics.setDevices(emptyList())
    }
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // Inflate view
    this.setCardLayout(R.layout.vzb_fragment_multi_device_smart_install)
    this.installView = view.findViewById<MultiDeviceSmartInstallView>(R.id.vzb_multi_device_smart_install_view)

    // Entering state 3 lets the first device lists update the view immediately.
    if (!isReady()) {
      state = 3
    }

    // Set up listeners
    this.bindListeners()
  }

  /**
   * Binds listeners for the card.
   */
  private fun bindListeners() {
    // Listen to device selection events
    installView?.deviceListView?.setOnDeviceClickListener(deviceClickListener)
    val presenter = this.getPresenter()
    presenter?.observeDevices { list -> handleDevices(list) }
  }

  /**
   * Updates the UI for the given device selection.
   *
   * @param device
   */
  private fun onDeviceSelected(device: Device) {
    val presenter = getPresenter()
    presenter?.selectDevice(device)

    // Report analytics
    reportUserAction("USER_SELECTED_DEVICE")
  }

  /**
   * Once a non-empty list is held, later lists are only stored unless the state is 3 or 4.
   * onStateChanged shows them when the state moves there. An empty list leaves devices empty, so
   * the next list is shown at once.
   */
  private fun handleDevices(list: List<Device>) {
    // Update the view right away for the first list or while reloading
    if (devices.isEmpty() || state == 3 || state == 4) {
      updateDevices(list)
    }

    // Hold on to the devices for now
    devices = list
  }

  private fun updateDevices(devices: List<Device>) {
    Logger.v(TAG, "Received updated devices, list = $devices")
    // Before the view exists the update is skipped, but handleDevices still keeps the list.
    if (installView != null) {
      updateHeader(devices)
      installView?.deviceListView?.updateDevices(devices)
    }
  }

  /**
   * Handles the title text updates.
   *
   * @param devices
   */
  private fun updateHeader(devices: List<Device>) {
    val config = LayoutConfigFacade.getInstance()

    var headerTitle: Any
    var headerSubtitle: Any
    // Device-specific texts apply only to exactly one device. Zero or several devices use the
    // generic selection text.
    if (devices.size == 1) {
      val device = devices[0] // single device
      val appStatus = device.appStatus
      if (appStatus != null && appStatus.isInstalled()) {
        headerTitle = config.getSmartInstallReadyTitle()
        headerSubtitle = config.getSmartInstallReadySubtitle()
      } else if (appStatus != null) {
        headerTitle = config.getSmartInstallTitle()
        headerSubtitle = config.getSmartInstallSubtitle()
      } else {
        headerTitle = config.getDeviceSelectionTitle().toString()
        headerSubtitle = config.getDeviceSelectionSubtitle()
      }
      // Update the formatted string
      val context = context
      if (context != null) {
        val uiConfigTextEnricher = UiConfigTextEnricher(context)
        // This cast throws ClassCastException unless the chosen title getter returned a String.
        headerTitle = uiConfigTextEnricher.enrich(headerTitle as String, device)
        headerSubtitle = uiConfigTextEnricher.enrich(headerSubtitle.toString(), device)
      }
    } else {
      headerTitle = config.getDeviceSelectionTitle().toString()
      headerSubtitle = config.getDeviceSelectionSubtitle()
    }

    // Update header title and subtitle
    val headerStackView = this.installView?.headerStackView
    if (headerStackView != null) {
      // Both !! throw if the header stack lacks its title or subtitle view.
      headerStackView.titleTextView!!.text = headerTitle as String
      headerStackView.subTitleTextView!!.setText(headerSubtitle as CharSequence, TextView.BufferType.SPANNABLE)
    }
  }

  override val cardName: String
    get() = "MULTI_DEVICE_SMART_INSTALL_OVERLAY_CARD"

  override fun reportUserAction(userAction: String) {
    // This reports the last received list, which may differ from what the view currently shows.
    CardAnalytics.logUserAction(this.cardName, userAction, devices)
  }

  override fun onStateChanged(state: Int) {
    this.state = state
    // Only update devices if a pending update is relevant
    if (state == 3 || state == 4) {
      // A copy is passed, so the view never holds the list stored in devices.
      updateDevices(devices.toMutableList())
    }
  }

  companion object {
    private const val TAG = "MultiDeviceSmartInstallCardOverlayFragment"
  }
}
