/*
 * Coordinates the card's plugins and picks which plugin views fill the card through a rule engine.
 * Events from each registered plugin are collected on the main thread and passed to the rule
 * engine. Local broadcasts about device state and route changes are also turned into rule-engine
 * events, but only while the card is showing. The rules read the device model directly when they
 * are checked. cardShown must supply the layout engine and sanitizer before layouts can apply, and
 * cardHidden resets the engine. Sync messages are merged into a video status flow, and session
 * event calls go to the current session.
 */
package tv.belsario.repackaged

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.json.JSONObject

import tv.belsario.api.BelsarioContext
import tv.belsario.api.plugin.CardPlugin
import tv.belsario.api.plugin.CardPluginEvent
import tv.belsario.api.plugin.CardPluginPosition
import tv.belsario.api.plugin.CardPluginViewType
import tv.belsario.api.plugin.LayoutAction
import tv.belsario.api.plugin.LayoutRule
import tv.belsario.api.plugin.BelsarioPluginManager
import tv.belsario.api.session.VideoStatus
import tv.belsario.api.session.VideoStatusHelper
import tv.belsario.api.session.BelsarioEventHandler
import tv.belsario.model.session.device.CurrentDeviceModel
import tv.belsario.model.session.device.CurrentDeviceModelFactory
import tv.belsario.model.session.video.CurrentVideoModel
import tv.belsario.sync.message.SyncMessage
import tv.belsario.utils.Logger

/**
 * Card Plugin Manager Implementation
 */
class CardPluginManagerImpl(applicationContext: Context) : BelsarioPluginManager {

    /**
     * Used only to get the LocalBroadcastManager when the receivers are registered.
     */
    private val context: Context = applicationContext

    /**
     * Keyed by pluginId, so registering a plugin with an existing id replaces the earlier entry.
     * The whole map is handed to the layout engine on each cardShown.
     */
    private val plugins = mutableMapOf<String, CardPlugin>()

    // The rule engine
    private val ruleEngine: LayoutRuleEngine = LayoutRuleEngine()

    // Coroutines
    private val scope = CoroutineScope(Job() + Dispatchers.Main)

    // Event collection jobs
    private val eventJobs: MutableList<Job> = mutableListOf()
    /**
     * Lets register cancel the previous collector for a pluginId, so the rule engine never gets
     * events twice from the same id.
     */
    private val eventJobsByPluginId: MutableMap<String, Job> = mutableMapOf()

    // Video Status
    private val _videoStatusFlow: MutableStateFlow<VideoStatus?> = MutableStateFlow(null)
    /**
     * Stays null until the first sync message produces a status.
     */
    override val videoStatusFlow: StateFlow<VideoStatus?> = _videoStatusFlow.asStateFlow()

    // Internal device state
    private val internalDeviceStateFlow: MutableStateFlow<CurrentDeviceModel.DeviceState> = MutableStateFlow(
        CurrentDeviceModel.DeviceState.DISCONNECTED
    )
    /**
     * Reports DISCONNECTED until the first device-state broadcast arrives.
     */
    override val deviceStateFlow: StateFlow<CurrentDeviceModel.DeviceState> = internalDeviceStateFlow.asStateFlow()

    private var deviceStateBroadcastReceiver: BroadcastReceiver? = null
    private var routeChangeBroadcastReceiver: BroadcastReceiver? = null

    /**
     * True from cardShown until cardHiding or cardHidden. While it is false, both receivers drop
     * their events, so rules only run when a layout engine is attached.
     */
    private var isCardShowing: Boolean = false

    /**
     * Connects three sources: sync messages from CurrentVideoModel, device-state broadcasts and
     * route broadcasts.
     */
    private fun registerBroadcastReceivers() {
        // Receiver for SyncMessage received
        val syncMessageEmitter = CurrentVideoModel.getInstance()
        syncMessageEmitter.addReceiver { message ->
            updateVideoStatus(message)
        }

        deviceStateBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Reads the state from the device model singleton, not from the intent. The
                // broadcast only signals that something changed.
                val deviceState = CurrentDeviceModelFactory.getInstance().selectedDeviceState
                // The flow is updated for every state, even while the card is hidden. Only
                // SCREEN_CONNECTED with the card showing goes on to the rule engine.
                internalDeviceStateFlow.value = deviceState
                if (deviceState == CurrentDeviceModel.DeviceState.SCREEN_CONNECTED) {
                    Logger.d(TAG, "Device connected, triggering OnScreenConnected")
                    if (!isCardShowing) {
                        Logger.d(TAG, "Card not shown, skipping OnScreenConnected handling")
                        return
                    }
                    ruleEngine.handleEvent(CardPluginEvent.OnScreenConnected)
                }
            }
        }
        // LocalBroadcastManager delivers only within this process and calls onReceive on the main
        // thread, the same thread the plugin collectors use.
        LocalBroadcastManager.getInstance(context).registerReceiver(
            deviceStateBroadcastReceiver!!,
            IntentFilter("tv.belsario.action.SELECTED_DEVICE_STATE_CHANGED")
        )

        routeChangeBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                Logger.d(TAG, "Route changed, triggering OnRouteChanged")
                if (!isCardShowing) {
                    Logger.d(TAG, "Card not shown, skipping OnRouteChanged handling")
                    return
                }
                // The OnRouteChanged rules then pick a layout from the current route type.
                ruleEngine.handleEvent(CardPluginEvent.OnRouteChanged)
            }
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(
            routeChangeBroadcastReceiver!!,
            IntentFilter("tv.belsario.action.SELECTED_DEVICE_ROUTE_STATE_CHANGED")
        )
    }

    /**
     * Installs only the built-in rules. configure later replaces them with the built-ins plus
     * custom rules.
     */
    private fun registerRules() {
        ruleEngine.setRules(getLayoutRules())
    }

    /**
     * This helper and the two below query the singleton on every call, so rule conditions see the
     * state at the moment they are checked, not at registration.
     */
    private fun isScreenConnected() : Boolean {
        val currentDevice = CurrentDeviceModelFactory.getInstance()
        return currentDevice.selectedDeviceState == CurrentDeviceModel.DeviceState.SCREEN_CONNECTED
    }

    private fun isSearching() : Boolean {
        val currentDevice = CurrentDeviceModelFactory.getInstance()
        return currentDevice.routeType == CurrentDeviceModel.RouteType.SEARCH
    }

    private fun isContentBrowsing() : Boolean {
        return CurrentDeviceModelFactory.getInstance().routeType == CurrentDeviceModel.RouteType.CONTENT_BROWSING
    }

    // ================================
    // Layout Actions
    // ================================
    private val searchLayout = listOf(
        LayoutAction(
            "core_device_card",
            CardPluginViewType.MINI,
            CardPluginPosition.TOP
        ),
        LayoutAction(
            "simple_search",
            CardPluginViewType.FULL_MINUS_MINI,
            CardPluginPosition.BOTTOM
        )
    )

    /**
     * Same top mini device card as searchLayout, with the remote plugin filling the rest.
     */
    private val contentBrowsingLayout = listOf(
        LayoutAction(
            "core_device_card",
            CardPluginViewType.MINI,
            CardPluginPosition.TOP
        ),
        LayoutAction(
            "tv_remote_plugin",
            CardPluginViewType.FULL_MINUS_MINI,
            CardPluginPosition.BOTTOM
        )
    )

    /**
     * The device card alone at full size.
     */
    private val disconnectedLayout = listOf(
        LayoutAction(
            "core_device_card",
            CardPluginViewType.FULL,
            CardPluginPosition.TOP
        )
    )

    // Runs after the layout lists above are initialized, since the rules reference them
    init {
        // These calls, and register below, rely on the plugin map, scope, job maps and flows
        // declared above this block already being initialized.
        registerBroadcastReceivers()
        registerRules()
        // The built-in plugins that the default layouts name
        listOf(CoreDeviceCardPlugin(), SimpleSearchPlugin(), TvRemotePlugin()).forEach { register(it) }
    }

    /**
     * Builds a new list on every call, so configure can append to a fresh copy. Every condition
     * ignores its two arguments and reads the device model instead. In each trigger group the
     * always-true rule comes after the specific ones.
     */
    private fun getLayoutRules(): List<LayoutRule> {
        val layoutRules = mutableListOf<LayoutRule>()

        // Initial rendering layouts
        layoutRules.add(LayoutRule(
            name = "Device Card Initial Layout when Connected with Content Browsing",
            trigger = CardPluginEvent.OnDeviceCardInitialRendering,
            condition = { _, _ -> isScreenConnected() && isContentBrowsing() },
            actions = contentBrowsingLayout
        ))

        // Example: the screen is connected and the route is SEARCH. The rule above evaluates false
        // and this one true.
        layoutRules.add(LayoutRule(
            name = "Device Card Initial Layout when Connected with Search",
            trigger = CardPluginEvent.OnDeviceCardInitialRendering,
            condition = { _, _ -> isScreenConnected() && isSearching() },
            actions = searchLayout
        ))

        // The condition is always true. So it matches in every state, including connected with a
        // route that is neither content browsing nor search.
        layoutRules.add(LayoutRule(
            name = "Device Card Initial Layout before Connection",
            trigger = CardPluginEvent.OnDeviceCardInitialRendering,
            condition = { _, _ -> true },
            actions = disconnectedLayout
        ))

        // Connected Layouts
        // Transition from disconnected state to search should show search interface
        layoutRules.add(LayoutRule(
            name = "Screen Connected with Search",
            trigger = CardPluginEvent.OnScreenConnected,
            condition = { _, _ -> isSearching() },
            actions = searchLayout
        ))

        // Transition from disconnected state to any other route should show content browsing
        layoutRules.add(LayoutRule(
            name = "Screen Connected with Any Other Route",
            trigger = CardPluginEvent.OnScreenConnected,
            condition = { _, _ -> true },
            actions = contentBrowsingLayout
        ))

        // OnRouteChanged has no always-true rule. A route that is neither content browsing nor
        // search matches neither of these two rules.
        layoutRules.add(LayoutRule(
            name = "Route Changed to Content Browsing",
            trigger = CardPluginEvent.OnRouteChanged,
            condition = { _, _ -> isContentBrowsing() },
            actions = contentBrowsingLayout
            )
        )

        layoutRules.add(LayoutRule(
            name = "Route Changed to Search",
            trigger = CardPluginEvent.OnRouteChanged,
            condition = { _, _ -> isSearching() },
            actions = searchLayout
        ))

        return layoutRules
    }

    // =====================================
    // Plugin Event Handling
    // =====================================

    private fun updateVideoStatus(syncMessage: SyncMessage)  {
        // Merge the sync message into the current video status
        val videoStatus = _videoStatusFlow.value ?: VideoStatus()
        // toVideoStatus receives the existing status, or an empty one on the first message. A null
        // result leaves the previous flow value in place.
        VideoStatusHelper.toVideoStatus(syncMessage, videoStatus)?.let {
            this._videoStatusFlow.value = it
        }
    }

    // =====================================
    // Public Functions
    // =====================================

    override fun register(plugin: CardPlugin) {
        // Overwrites any plugin already stored under this id.
        plugins[plugin.pluginId] = plugin
        // Example: registering a second plugin with id "simple_search" cancels the first
        // instance's collector and removes its job from eventJobs. After that, only the newest
        // instance's events reach the rule engine.
        eventJobsByPluginId.remove(plugin.pluginId)?.let { oldJob ->
            oldJob.cancel()
            eventJobs.remove(oldJob)
        }

        // Collect events from this plugin
        val job = scope.launch {
            // Runs on Dispatchers.Main through the scope, and lasts until the job is cancelled or
            // the plugin's flow completes.
            plugin.eventsObservable.collect { event ->
                Logger.d(TAG, "Received event: $event for plugin: ${plugin.pluginId}")
                ruleEngine.handleEvent(event)
            }
        }
        // The job is tracked in both structures so that a later re-registration can find and
        // cancel it.
        eventJobs.add(job)
        eventJobsByPluginId[plugin.pluginId] = job
    }

    /**
     * Custom rules come after all built-in rules. Each call replaces the custom rules from any
     * earlier call instead of adding to them.
     */
    override fun configure(rules: List<LayoutRule>) {
        val allRules = getLayoutRules().toMutableList()
        allRules.addAll(rules)
        ruleEngine.setRules(allRules)
    }

    /**
     * The plugins and layout components are set before initialEvent is handled, so the rules it
     * triggers have an engine to apply layouts to.
     */
    override fun cardShown(
        layoutEngine: LayoutEngine,
        layoutSanitizer: LayoutActionSanitizer,
        initialEvent: CardPluginEvent
    ) {
        Logger.d(TAG, "Card shown")

        // Set first so that broadcasts arriving from now on are no longer dropped.
        isCardShowing = true
        // Give the layout engine the registered plugins
        layoutEngine.setPlugins(plugins)
        // Allow rule engine to access layout engine and layout sanitizer
        ruleEngine.setLayoutComponents(layoutEngine, layoutSanitizer)
        // Trigger initial layout rendering
        ruleEngine.handleEvent(initialEvent)
    }

    /**
     * Runs the full teardown, so each of cardHiding and cardHidden calls onHide on every plugin
     * once per call.
     */
    override fun cardHiding() {
        cardHidden()
    }

    /**
     * After this, route and connect broadcasts are ignored until the next cardShown. The
     * device-state flow keeps updating.
     */
    override fun cardHidden() {
        Logger.d(TAG, "Card hidden")

        // State
        isCardShowing = false

        // Notify all plugins that the card is hidden
        for (plugin in plugins.values) {
            // Every registered plugin is notified, including plugins that were not placed in the
            // current layout.
            plugin.onHide()
        }

        // Reset the rule engine
        ruleEngine.reset()
    }

    /**
     * Leaves disconnection to the device model singleton. The manager's own state only changes
     * through the broadcasts.
     */
    override fun disconnectSession() {
        CurrentDeviceModelFactory.getInstance().deselect(false)
    }

    // =====================================
    // Belsario Event Management
    // =====================================

    override fun sendEvent(eventName: String, data: JSONObject) {
        // With the safe calls, the event is dropped without error if there is no session manager,
        // current session or event manager.
        BelsarioContext.getInstance().sessionManager?.currentSession?.belsarioEventManager?.sendEventWithName(eventName, data)
    }

    override fun registerForEvent(eventName: String, handler: BelsarioEventHandler) {
        // The logged session is null when none is active, and then the registration below does
        // nothing.
        Logger.d(TAG, "Registering for event: $eventName on ${BelsarioContext.getInstance().sessionManager?.currentSession}")
        BelsarioContext.getInstance().sessionManager?.currentSession?.belsarioEventManager?.registerForEvent(eventName, handler)
    }

    override fun unregisterForEvent(eventName: String, handler: BelsarioEventHandler) {
        // As with registration, this does nothing when no current session or event manager exists.
        Logger.d(TAG, "Unregistering for event: $eventName on ${BelsarioContext.getInstance().sessionManager?.currentSession}")
        BelsarioContext.getInstance().sessionManager?.currentSession?.belsarioEventManager?.unregisterForEvent(eventName, handler)
    }

    companion object {
        private const val TAG = "BelsarioPluginManagerImpl"
    }
}
