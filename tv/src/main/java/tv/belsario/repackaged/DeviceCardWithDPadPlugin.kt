/*
 * A card plugin that shows the selected device and its state in two views, a full view and a mini
 * view, and keeps both in step with device-state updates while the card is shown. `onShow` stores
 * the activity context and starts a Main-dispatcher coroutine that collects
 * `pluginManager.deviceStateFlow` and passes each state to `updateViews`. The views are built
 * lazily by `getView`, and only after `onShow` has supplied a context. `onHide` stops the
 * collection and drops the context and both views, so the next `getView` after a later `onShow`
 * builds fresh ones. The full view's action button disconnects the session, and tapping the mini
 * view emits `OnViewTapped` on `eventsObservable`.
 */
package tv.belsario.repackaged

import android.content.Context
import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import tv.belsario.api.BelsarioContext
import tv.belsario.api.plugin.CardPlugin
import tv.belsario.api.plugin.CardPluginEvent
import tv.belsario.api.plugin.CardPluginViewType
import tv.belsario.model.session.device.CurrentDeviceModel
import tv.belsario.model.session.device.CurrentDeviceModelFactory
import tv.belsario.utils.Logger

class DeviceCardWithDPadPlugin: CardPlugin {
    companion object {
        const val PLUGIN_ID: String = "device_card_with_dpad"
        private const val TAG: String = "DeviceCardWithDPadPlugin"
    }

    override val pluginId = PLUGIN_ID

    /**
     * Created with no replay and no buffer, so an event emitted while nothing collects
     * `eventsObservable` is dropped, and with collectors `emit` suspends until they take it.
     */
    private val mutableEvents = MutableSharedFlow<CardPluginEvent>()
    override val eventsObservable: SharedFlow<CardPluginEvent> = mutableEvents.asSharedFlow()

    private var fullView: DeviceCardWithDPadFullView? = null

    /**
     * Returns the cached view if there is one; otherwise it builds one only when `onShow` has set
     * a context, and returns null before that or after `onHide`.
     */
    private fun getFullView(): View? {

        if (fullView != null) {
            return fullView
        }
        
        activityContext?.let { context ->
            fullView = DeviceCardWithDPadFullView(context).apply {
                setOnActionButtonClickListener { onActionButtonClick(it) }
            }
            // Fills the new view straight away with the current device and state instead of
            // waiting for the next flow emission.
            updateViews()
            return fullView
        }

        return null
    }

    private var miniView: DeviceStatusMiniLayout? = null

    private fun getMiniView(): View? {

        if (miniView != null) {
            return miniView
        }

        activityContext?.let { context ->
            miniView = DeviceStatusMiniLayout(context).apply {
                setOnActionButtonClickListener { onMiniViewTapped(it) }
            }
            updateViews()
            return miniView
        }

        return null
    }

    /**
     * The device is always read from the factory, while the state comes from the argument when one
     * is given and from the factory's `selectedDeviceState` when it is null.
     */
    private fun updateViews(deviceState: CurrentDeviceModel.DeviceState? = null) {

        val device = CurrentDeviceModelFactory.getInstance().selectedDevice
        val state = deviceState ?: CurrentDeviceModelFactory.getInstance().selectedDeviceState

        fullView?.apply {
            setDevice(device)
            setState(state)
        }

        miniView?.apply {
            setDevice(device)
            setState(state)
        }

    }

    private var activityContext: Context? = null

    /**
     * Runs on the Main dispatcher, so collected states and tap events reach the views on the UI
     * thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    private var deviceStateJob: Job? = null

    private fun onDeviceStateChanged(state: CurrentDeviceModel.DeviceState) {
        updateViews(state)
    }

    private fun disconnectSession() {
        BelsarioContext.getInstance().pluginManager.disconnectSession()
    }

    private fun onActionButtonClick(view: View) {
        disconnectSession()
    }

    private fun onMiniViewTapped(view: View) {
        Logger.d(TAG, "Device status mini view tapped, sending event")
        // `emit` is a suspending call, so it is launched on `scope` rather than called from the
        // click listener directly.
        scope.launch {
            mutableEvents.emit(CardPluginEvent.OnViewTapped(pluginId))
        }
    }

    override fun canShow(): Boolean {
        return true
    }

    override fun hasIME(): Boolean {
        return false
    }

    /**
     * FULL and FULL_MINUS_MINI share one full-view instance.
     */
    override fun getView(viewType: CardPluginViewType): View? {
        return when (viewType) {
            CardPluginViewType.FULL,
            CardPluginViewType.FULL_MINUS_MINI -> getFullView()
            CardPluginViewType.MINI -> getMiniView()
        }
    }

    /**
     * Unlike `getView`, this never builds a view; it returns null until `getView` has created one.
     */
    override fun getAnimatableView(viewType: CardPluginViewType): View? {
        return when (viewType) {
            CardPluginViewType.FULL,
            CardPluginViewType.FULL_MINUS_MINI -> fullView
            CardPluginViewType.MINI -> miniView
        }
    }

    override fun onShow(activityContext: Context) {
        Logger.d(TAG, "onShow")
        this.activityContext = activityContext
        val pluginManager = BelsarioContext.getInstance().pluginManager
        // Cancels any earlier collector so that a repeated `onShow` without an `onHide` does not
        // leave two collectors updating the views.
        deviceStateJob?.cancel()
        deviceStateJob = scope.launch {
            pluginManager.deviceStateFlow.collect {
                onDeviceStateChanged(it)
            }
        }
    }

    override fun onHide() {
        Logger.d(TAG, "onHide")
        deviceStateJob?.cancel()
        deviceStateJob = null
        activityContext = null
        fullView = null
        miniView = null
    }
}
