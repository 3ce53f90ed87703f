/*
 * Drives a cast bar's state by turning integer session states from the Belsario session manager
 * into CastBarState values and by picking one device to show from the device registry. start
 * registers this object as a session listener and a local broadcast receiver, pushes the current
 * state, and runs a device selection; stop undoes both registrations. Device selection runs again
 * on each device cache broadcast and can overwrite the connection state with NO_DEVICE_AVAILABLE.
 * The title and subtitle builders read deviceCount from the latest selection to choose single- or
 * multiple-device text from the layout config.
 */
package tv.belsario.repackaged

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.widget.ImageView

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import tv.belsario.api.BelsarioContext
import tv.belsario.api.session.SessionStateListener
import tv.belsario.api.session.BelsarioSessionManager
import tv.belsario.config.api.ConfigDBException
import tv.belsario.config.api.ConfigManager
import tv.belsario.utils.Logger

class CastBarLayoutViewModel : ViewModel(), SessionStateListener {

    private val TAG = "VZBSDK_CastBarLayoutViewModel"
    /**
     * Stays null until onStart or setSessionManager sets it, so onStop before start removes no
     * listener.
     */
    private var sessionManager: BelsarioSessionManager? = null
    /**
     * Each mutable holder is exposed only through the read-only LiveData beside it, which the
     * getters below return.
     */
    private val mutableConnectionState: MutableLiveData<CastBarState> = MutableLiveData()
    private val connectionState: LiveData<CastBarState> = mutableConnectionState
    private val mutableSelectedDevice: MutableLiveData<Device> = MutableLiveData()
    private val selectedDevice: LiveData<Device> = mutableSelectedDevice
    /**
     * Holds the registry's total count from the last selection, not the number of allowed devices,
     * and the text builders branch on it.
     */
    private var deviceCount = 0

    // Receiver to receive device updates along with metadata
    private val deviceChangedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Any device cache change re-runs the whole selection rather than applying the intent's
        // contents.
        override fun onReceive(context: Context, intent: Intent) {
            Logger.d(TAG, "deviceChangedReceiver onReceive")
            selectCastBarDevice()
        }
    }

    fun start(context: Context) {
        onStart(context)
    }

    fun stop(context: Context) {
        onStop(context)
    }

    fun getConnectionState(): LiveData<CastBarState> {
        return connectionState
    }

    fun getSelectedDevice(): LiveData<Device> {
        return selectedDevice
    }

    /**
     * Pushes the current state before registering the receiver, so the bar has a value even if no
     * broadcast ever comes.
     */
    private fun onStart(context: Context) {
        Logger.d(TAG, "onStart")
        sessionManager = BelsarioContext.getInstance().sessionManager
        sessionManager?.addSessionStateListener(this)
        // Without a manager the state falls back to 1, which maps to NO_DEVICE_AVAILABLE.
        onSessionStateChanged(sessionManager?.sessionState ?: 1)
        // Runs after the state push, so an empty or fully excluded registry replaces that state
        // with NO_DEVICE_AVAILABLE.
        selectCastBarDevice()
        LocalBroadcastManager.getInstance(context).registerReceiver(
            deviceChangedReceiver,
            IntentFilter("tv.belsario.action.DEVICE_CACHE_CHANGED")
        )
    }

    /**
     * Should be paired with start, since the receiver registered there is unregistered here.
     */
    private fun onStop(context: Context) {
        Logger.d(TAG, "onStop")
        sessionManager?.removeSessionStateListener(this)
        LocalBroadcastManager.getInstance(context).unregisterReceiver(deviceChangedReceiver)
    }

    override fun onSessionStateChanged(sessionState: Int) {
        Logger.d(TAG, "onSessionStateChanged")
        // Values other than 1 to 4 leave the current state unchanged.
        when (sessionState) {
            1 -> mutableConnectionState.value =
                CastBarState.NO_DEVICE_AVAILABLE

            2 -> mutableConnectionState.value =
                CastBarState.NOT_CONNECTED

            3 -> mutableConnectionState.value =
                CastBarState.CONNECTING

            4 -> mutableConnectionState.value = CastBarState.CONNECTED
        }
    }

    private fun selectCastBarDevice() {
        Logger.d(TAG, "selectDeviceToBeShownOnCastBar")
        // Cached here so getTitle and getSubtitle can pick single or multiple device text.
        deviceCount = DeviceRegistry.getInstance().getDeviceCount()
        if (deviceCount > 0) {
            val allowedDevices = DeviceRegistry.getInstance().getAllowedDevices()
            var offlineDevice: Device? = null
            // The smallest priority number wins, and the strict comparison below keeps the first
            // device on a tie. For priorities 5, 2 and 2, the second device is chosen.
            var lessPriority: Int = Int.MAX_VALUE
            for (device in allowedDevices) {
                var priority = 0
                try {
                    val deviceConfig = ConfigManager.getInstance()
                        .getScreenDeviceConfig(device.getDeviceType().id)
                    // The Chromecast exclusion is checked after the config lookup, so a lookup
                    // failure skips that device before the flag is read.
                    if (device.getDeviceType().id == "chromecast") {
                        if (LayoutConfigFacade.getInstance().isChromecastExcludedFromCastBar()) {
                            continue
                        }
                    }
                    // A missing config counts as priority 0, so such a device beats any device
                    // with a positive priority.
                    priority = deviceConfig?.priority ?: 0
                } catch (be: ConfigDBException) {
                    Logger.e(TAG, "Config not fetched yet? $be")
                    continue
                }
                if (priority < lessPriority) {
                    lessPriority = priority
                    offlineDevice = device
                }
            }
            if (offlineDevice != null) {
                // A successful pick leaves the connection state untouched.
                mutableSelectedDevice.value = offlineDevice
                return
            }
        }
        // Reached when the count is zero or every allowed device was skipped. The earlier selected
        // device stays published.
        mutableConnectionState.value = CastBarState.NO_DEVICE_AVAILABLE
    }

    /**
     * NOT_CONNECTED text is enriched with the passed device, while CONNECTING and CONNECTED use
     * the session's selected device and ignore the parameter. Each state returns an empty string
     * when its flag is off, and NO_DEVICE_AVAILABLE always returns one.
     */
    fun getTitle(
        state: CastBarState,
        deviceInstance: Device,
        context: Context
    ): String {
        val enricher = UiConfigTextEnricher(context)
        when (state) {
            CastBarState.NOT_CONNECTED -> return if (LayoutConfigFacade.getInstance()
                    .isCastBarNotConnectedEnabled()
            ) {
                var title = ""
                // With a count of zero neither title is chosen and an empty string is enriched.
                if (deviceCount == 1) {
                    title = LayoutConfigFacade.getInstance().getCardCastBarNotConnectedSingleDeviceTitle()
                } else if (deviceCount > 1) {
                    title = LayoutConfigFacade.getInstance().getCardCastBarNotConnectedMultipleDeviceTitle()
                }
                enricher.enrichText(title, deviceInstance)
            } else {
                ""
            }

            CastBarState.CONNECTING -> return if (LayoutConfigFacade.getInstance()
                    .isCastBarConnectingEnabled()
            ) {
                val selectedDevice = SessionStateManager.getInstance().getSelectedDevice()
                val title = LayoutConfigFacade.getInstance().getCardCastBarConnectingTitle()
                enricher.enrichText(title, selectedDevice)
            } else {
                ""
            }

            CastBarState.CONNECTED -> return if (LayoutConfigFacade.getInstance()
                    .isCastBarConnectedEnabled()
            ) {
                val selectedDevice = SessionStateManager.getInstance().getSelectedDevice()
                val title: String = LayoutConfigFacade.getInstance().getCardCastBarConnectedTitle()
                enricher.enrichText(title, selectedDevice)
            } else {
                ""
            }

            else -> return ""
        }
    }

    /**
     * Mirrors getTitle branch for branch but reads the subtitle keys.
     */
    fun getSubtitle(
        state: CastBarState,
        deviceInstance: Device,
        context: Context
    ): String {
        val enricher = UiConfigTextEnricher(context)
        when (state) {
            CastBarState.NOT_CONNECTED -> {
                if (LayoutConfigFacade.getInstance()
                        .isCastBarNotConnectedEnabled()
                ) {
                    var subTitle = ""
                    if (deviceCount == 1) {
                        subTitle = LayoutConfigFacade.getInstance().getCardCastBarNotConnectedSingleDeviceSubTitle()
                    } else if (deviceCount > 1) {
                        subTitle = LayoutConfigFacade.getInstance().getCardCastBarNotConnectedMultipleDeviceSubTitle()
                    }
                    return enricher.enrichText(subTitle, deviceInstance)
                } else return ""
            }

            CastBarState.CONNECTING -> {
                if (LayoutConfigFacade.getInstance()
                        .isCastBarConnectingEnabled()
                ) {
                    val selectedDevice = SessionStateManager.getInstance().getSelectedDevice()
                    val subTitle: String = LayoutConfigFacade.getInstance().getCardCastBarConnectingSubTitle()
                    return enricher.enrichText(subTitle, selectedDevice)
                } else return ""
            }

            CastBarState.CONNECTED -> {
                if (LayoutConfigFacade.getInstance()
                        .isCastBarConnectedEnabled()
                ) {
                    val selectedDevice = SessionStateManager.getInstance().getSelectedDevice()
                    val subTitle: String = LayoutConfigFacade.getInstance().getCardCastBarConnectedSubTitle()
                    return enricher.enrichText(subTitle, selectedDevice)
                } else return ""
            }

            else -> return ""
        }
    }

    /**
     * Only 0, 1 and 2 have their own mapping, so -1 or 7 both give FIT_CENTER.
     */
    fun toScaleType(value: Int): ImageView.ScaleType {
        return when (value) {
            0 -> ImageView.ScaleType.CENTER
            1 -> ImageView.ScaleType.CENTER_CROP
            2 -> ImageView.ScaleType.CENTER_INSIDE
            else -> ImageView.ScaleType.FIT_CENTER
        }
    }

    fun getDeviceCount(): Int {
        return deviceCount
    }

    /**
     * The next selectCastBarDevice overwrites a value set here.
     */
    fun setDeviceCount(count: Int) {
        this.deviceCount = count
    }

    fun getSessionManager(): BelsarioSessionManager? {
        return sessionManager
    }

    /**
     * A manager set here is replaced when onStart runs.
     */
    fun setSessionManager(sessionManager: BelsarioSessionManager?) {
        this.sessionManager = sessionManager
    }
}
