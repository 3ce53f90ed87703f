/*
 * Shows the selected device and its connection state on a full card and a mini card, building each
 * card lazily from the context passed to onShow. onShow must come first: it stores the context and
 * starts a main-thread coroutine that collects device states from the plugin manager and pushes
 * each one into whichever cards exist. onHide cancels that collector and drops the context and
 * both cards, so later getView calls return null until onShow runs again. A tap on the mini card
 * is emitted on eventsObservable, and the full card's action button disconnects the session.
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

class CoreDeviceCardPlugin : CardPlugin {
    override val pluginId: String = PLUGIN_ID
    /**
     * Created with no replay, so a tap emitted while nothing collects eventsObservable is lost
     * rather than delivered later.
     */
    private val eventFlow = MutableSharedFlow<CardPluginEvent>()
    override val eventsObservable: SharedFlow<CardPluginEvent> = eventFlow.asSharedFlow()
    private var fullCardView: DeviceStatusLayout? = null
    private var miniCardView: DeviceStatusMiniLayout? = null
    private var activityContext: Context? = null
    /**
     * Main dispatcher keeps both the state collector and the tap emitter on the UI thread, where
     * the card views are touched; onHide cancels only the collect job, not this scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private var stateCollectJob: Job? = null

    companion object {
        const val PLUGIN_ID = "core_device_card"
        private const val TAG = "CoreDeviceCardPlugin"
    }

    override fun canShow(): Boolean = true

    override fun hasIME(): Boolean = false

    override fun getView(viewType: CardPluginViewType): View? {
        return when (viewType) {
            // FULL and FULL_MINUS_MINI share the same full card instance.
            CardPluginViewType.FULL, CardPluginViewType.FULL_MINUS_MINI -> fullCardView ?: getFullCardView()
            CardPluginViewType.MINI -> miniCardView ?: getMiniCardView()
        }
    }

    /**
     * Unlike getView this never builds a card, so it returns null for a card that has not been
     * requested since the last onShow.
     */
    override fun getAnimatableView(viewType: CardPluginViewType): View? {
        return when (viewType) {
            CardPluginViewType.FULL -> fullCardView
            CardPluginViewType.MINI -> miniCardView
            CardPluginViewType.FULL_MINUS_MINI -> fullCardView
        }
    }

    override fun onShow(activityContext: Context) {
        Logger.d(TAG, "onShow")
        this.activityContext = activityContext
        val pluginManager = BelsarioContext.getInstance().pluginManager
        // Every emitted state refreshes both cards, not only the one that was last requested.
        stateCollectJob = scope.launch {
            pluginManager.deviceStateFlow.collect { state ->
                updateAllViews(state)
            }
        }
    }

    override fun onHide() {
        Logger.d(TAG, "onHide")
        stateCollectJob?.cancel()
        stateCollectJob = null
        activityContext = null
        fullCardView = null
        miniCardView = null
    }

    private fun getFullCardView(): View? {
        fullCardView?.let { return it }
        // Without a context from onShow there is nothing to inflate into, so the card is not
        // built.
        val ctx = activityContext ?: return null
        val view = DeviceStatusLayout(ctx)
        view.setOnActionButtonClickListener { onFullActionClick() }
        fullCardView = view
        // Called without a state so the new card is filled from the factory's current state at
        // once, instead of waiting for the next flow emission.
        updateAllViews()
        return fullCardView
    }

    private fun getMiniCardView(): View? {
        miniCardView?.let { return it }
        val ctx = activityContext ?: return null
        val view = DeviceStatusMiniLayout(ctx)
        view.setOnActionButtonClickListener {
            Logger.d(TAG, "Device status mini view tapped, sending event")
            scope.launch {
                eventFlow.emit(CardPluginEvent.OnViewTapped(pluginId))
            }
        }
        miniCardView = view
        updateAllViews()
        return miniCardView
    }

    /**
     * The device is always read from the factory; only the state can come from the caller, and a
     * null state falls back to the factory's selected-device state.
     */
    private fun updateAllViews(deviceState: CurrentDeviceModel.DeviceState? = null) {
        val device = CurrentDeviceModelFactory.getInstance().getSelectedDevice()
        val state = deviceState ?: CurrentDeviceModelFactory.getInstance().getSelectedDeviceState()
        fullCardView?.apply {
            setDevice(device)
            setState(state)
        }
        miniCardView?.apply {
            setDevice(device)
            setState(state)
        }
    }

    /**
     * Asks the plugin manager to end the current session.
     */
    private fun onFullActionClick() {
        BelsarioContext.getInstance().pluginManager.disconnectSession()
    }
}
