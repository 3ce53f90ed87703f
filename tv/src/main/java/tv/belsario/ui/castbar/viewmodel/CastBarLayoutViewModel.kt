/*
 * Supplies a cast bar layout with its state, the device to feature and the text to show. onStart,
 * also reached through init, registers for session changes and pushes the current state. It then
 * picks the allowed device with the lowest configured priority and listens for local device-cache
 * broadcasts to pick again. The title and subtitle methods turn a state into text from
 * UiConfigManager, enriched with device details, and depend on allowedDeviceCount set by the last
 * selection. onStop must be called with a context to unregister the receiver registered in
 * onStart.
 */
package tv.belsario.ui.castbar.viewmodel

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
import tv.belsario.model.discovery.manager.DeviceCache
import tv.belsario.model.session.device.CurrentDeviceModelFactory
import tv.belsario.model.types.devices.DeviceInstance
import tv.belsario.ui.config.UiConfigManager
import tv.belsario.ui.config.source.UiConfigTextEnricher
import tv.belsario.utils.Logger

class CastBarLayoutViewModel : ViewModel(), SessionStateListener {

    private val LOG_TAG: String = "VZBSDK_CastBarLayoutViewModel"

    var sessionManager: BelsarioSessionManager? = null

    fun init(context: Context) {
        // Same as calling onStart directly; calling it as well as onStart registers the listener
        // and receiver twice.
        onStart(context)
    }

    private val _stateLiveData = MutableLiveData<CastBarState>()
    val stateLiveData : LiveData<CastBarState> = _stateLiveData

    private val _priorityDeviceLiveData = MutableLiveData<DeviceInstance>()
    val priorityDeviceLiveData : LiveData<DeviceInstance> = _priorityDeviceLiveData

    /**
     * Written only by selectDeviceToBeShownOnCastBar; with 0 the NOT_CONNECTED text falls back to
     * an empty template.
     */
    var allowedDeviceCount: Int = 0


    /**
     * Indexes 0 to 3 map to CENTER, CENTER_CROP, CENTER_INSIDE and FIT_CENTER; any other index,
     * such as 7 or -1, also gives FIT_CENTER.
     */
    fun getScaleType(scaleTypeIndex: Int) : ImageView.ScaleType {
        return when (scaleTypeIndex) {
            0 -> {
                ImageView.ScaleType.CENTER
            }
            1 -> {
                ImageView.ScaleType.CENTER_CROP
            }
            2 -> {
                ImageView.ScaleType.CENTER_INSIDE
            }
            3 -> {
                ImageView.ScaleType.FIT_CENTER
            }
            else -> {
                ImageView.ScaleType.FIT_CENTER
            }
        }
    }

    fun onStop(context: Context) {
        Logger.d(LOG_TAG, "onStop")
        sessionManager?.removeSessionStateListener(this)

        // Unregister Device Cache Changed Receiver
        LocalBroadcastManager.getInstance(context).unregisterReceiver(deviceChangedReceiver)
    }

    /**
     * Unlike the fragment view model this does not filter repeats, so every reported state from 1
     * to 4 emits again; other values are ignored.
     */
    override fun onSessionStateChanged(newState: Int) {
        Logger.d(LOG_TAG, "onSessionStateChanged")

        when (newState) {
            1 -> {
                _stateLiveData.value = CastBarState.NO_DEVICE_AVAILABLE
            }

            2 -> {
                _stateLiveData.value = CastBarState.NOT_CONNECTED
            }

            3 -> {
                _stateLiveData.value = CastBarState.CONNECTING
            }

            4 -> {
                _stateLiveData.value = CastBarState.CONNECTED
            }
        }
    }

    /**
     * NOT_CONNECTED enriches with the deviceInstance argument, while CONNECTING and CONNECTED use
     * the device selected in CurrentDeviceModelFactory instead. A state whose visibility flag is
     * off, NO_DEVICE_AVAILABLE or PLAYING gives an empty string.
     */
    fun getTitle(state : CastBarState, deviceInstance: DeviceInstance, context: Context): String {
        val uiConfigTextEnricher = UiConfigTextEnricher(context)
        when(state) {
            CastBarState.NOT_CONNECTED -> {
                return if (UiConfigManager.getInstance().getFlowCastBarNotConnectedVisibility()) {
                    var title = ""
                    // Example: one allowed device uses the single-device title, three use the
                    // multiple-device title, and zero leaves the template empty before enrichment.
                    if (allowedDeviceCount == 1) {
                        title = UiConfigManager.getInstance().getCardCastBarNotConnectedSingleDeviceTitle()
                    } else if (allowedDeviceCount > 1) {
                        title = UiConfigManager.getInstance().getCardCastBarNotConnectedMultipleDeviceTitle()
                    }
                    uiConfigTextEnricher.enrichText(title, deviceInstance)
                } else {
                    ""
                }
            }
            CastBarState.CONNECTING -> {
                return if (UiConfigManager.getInstance().getFlowCastBarConnectingVisibility()) {
                    val connectingTitle = UiConfigManager.getInstance().getCardCastBarConnectingTitle()
                    uiConfigTextEnricher.enrichText(connectingTitle, CurrentDeviceModelFactory.getInstance().getSelectedDevice())
                } else {
                    ""
                }
            }
            CastBarState.CONNECTED -> {
                return if (UiConfigManager.getInstance().getFlowCastBarConnectedVisibility()) {
                    val connectedTitle = UiConfigManager.getInstance().getCardCastBarConnectedTitle()
                    uiConfigTextEnricher.enrichText(connectedTitle, CurrentDeviceModelFactory.getInstance().getSelectedDevice())
                } else {
                    ""
                }
            }
            else -> {
                return ""
            }
        }
    }

    /**
     * Follows the same rules as getTitle, including the check on allowedDeviceCount, but reads the
     * subtitle templates.
     */
    fun getSubTitle(state : CastBarState, deviceInstance: DeviceInstance, context: Context): String {
        val uiConfigTextEnricher = UiConfigTextEnricher(context)
        when(state) {
            CastBarState.NO_DEVICE_AVAILABLE -> {
                return ""
            }
            CastBarState.NOT_CONNECTED -> {
                return if (UiConfigManager.getInstance().getFlowCastBarNotConnectedVisibility()) {
                    var subTitle = ""
                    if (allowedDeviceCount == 1) {
                        subTitle = UiConfigManager.getInstance().getCardCastBarNotConnectedSingleDeviceSubTitle()
                    } else if (allowedDeviceCount > 1) {
                        subTitle = UiConfigManager.getInstance().getCardCastBarNotConnectedMultipleDeviceSubTitle()
                    }
                    uiConfigTextEnricher.enrichText(subTitle, deviceInstance)
                } else {
                    ""
                }
            }
            CastBarState.CONNECTING -> {
                return if (UiConfigManager.getInstance().getFlowCastBarConnectingVisibility()) {
                    val connectingSubTitle = UiConfigManager.getInstance().getCardCastBarConnectingSubTitle()
                    uiConfigTextEnricher.enrichText(connectingSubTitle, CurrentDeviceModelFactory.getInstance().getSelectedDevice())
                } else {
                    ""
                }
            }
            CastBarState.CONNECTED -> {
                return if (UiConfigManager.getInstance().getFlowCastBarConnectedVisibility()) {
                    val connectedSubTitle = UiConfigManager.getInstance().getCardCastBarConnectedSubTitle()
                    uiConfigTextEnricher.enrichText(connectedSubTitle, CurrentDeviceModelFactory.getInstance().getSelectedDevice())
                } else {
                    ""
                }
            }
            else -> {
                return ""
            }
        }
    }

    fun onStart(context: Context) {
        Logger.d(LOG_TAG, "onStart")
        sessionManager = BelsarioContext.getInstance().getSessionManager()
        sessionManager?.addSessionStateListener(this)
        // Without a session manager, treat the state as "no device available"
        onSessionStateChanged(sessionManager?.getSessionState()?: 1)

        // Device List Update
        selectDeviceToBeShownOnCastBar()

        // Register Device Cache Changed Receiver
        LocalBroadcastManager.getInstance(context).registerReceiver(deviceChangedReceiver, IntentFilter("tv.belsario.action.DEVICE_CACHE_CHANGED"))
    }

    /**
     * Receiver to get the callback when devices list gets updated
     */
    private val deviceChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Logger.d(LOG_TAG, "deviceChangedReceiver onReceive")
            selectDeviceToBeShownOnCastBar()
        }
    }

    /**
     * Function used to select which device to show on the cast bar
     */
    fun selectDeviceToBeShownOnCastBar() {
        Logger.d(LOG_TAG, "selectDeviceToBeShownOnCastBar")
        allowedDeviceCount = DeviceCache.getInstance().getAllowedDeviceCount()
        // A count of zero or below skips the list lookup and shows NO_DEVICE_AVAILABLE, leaving
        // priorityDeviceLiveData at its previous value.
        if (allowedDeviceCount <= 0) {
            _stateLiveData.value = CastBarState.NO_DEVICE_AVAILABLE
        } else {
            val allowedDevices = DeviceCache.getInstance().getAllowedDeviceList()

            var selectedDevice: DeviceInstance? = null
            var minPriority = Int.MAX_VALUE
            for (device in allowedDevices) {
                try {
                    val screenDeviceConfig = ConfigManager.getInstance().getScreenDeviceConfig(device.getDeviceType().mConfigName)
                    // The config is read before this check, so a chromecast device that is skipped
                    // can still end in the ConfigDBException branch.
                    if (device.getDeviceType().mConfigName.equals("chromecast")) {
                        if (UiConfigManager.getInstance().getFlowCastBarShowOnlyNonChromeCastDevices()) {
                            // If chromecast needs to be ignored, skip reading its priority
                            continue
                        }
                    }

                    // A device without a screen config counts as priority 0 and so wins over any
                    // device whose configured priority is positive.
                    val priority = screenDeviceConfig?.priority ?: 0

                    // Check if the device's priority is lower than the current minimum priority
                    if (priority < minPriority) {
                        minPriority = priority
                        selectedDevice = device
                    }
                } catch (e: ConfigDBException) {
                    // A device whose config cannot be read is left out, so if every device fails,
                    // none is selected.
                    Logger.e(LOG_TAG, "Config not fetched yet? $e")
                }
            }

            if (selectedDevice != null) {
                _priorityDeviceLiveData.value = selectedDevice
            } else {
                // Reached when every allowed device was skipped or failed, for example when only
                // chromecast devices exist and they are set to be hidden.
                _stateLiveData.value = CastBarState.NO_DEVICE_AVAILABLE
            }
        }
    }
}
