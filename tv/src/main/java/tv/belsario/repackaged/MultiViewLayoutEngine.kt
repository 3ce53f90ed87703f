/*
 * Arranges card plugin views in one vertical LinearLayout, sizing each view by its view type and
 * ordering the views by position. updateLayout is the entry point. It tells plugins they are
 * hidden or shown, then rebuilds the container directly, or first starts a container transform
 * when the change matches a recognised transition of a non-IME plugin and that transition type is
 * enabled. attach must come first to supply the container and its height; until then updateLayout
 * only records the layout. A local IME-insets broadcast recomputes the heights of the views on
 * screen, and clear unregisters it and drops all state.
 */
package tv.belsario.repackaged

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.transition.TransitionManager
import java.util.Collections
import kotlin.comparisons.compareValues
import tv.belsario.R
import tv.belsario.api.plugin.CardPlugin
import tv.belsario.api.plugin.CardPluginPosition
import tv.belsario.api.plugin.CardPluginViewType
import tv.belsario.api.plugin.LayoutAction
import tv.belsario.utils.Logger

class MultiViewLayoutEngine: LayoutEngine {

    companion object {
        private const val TAG = "MultiViewPluginLayoutEngine"
    }

    /**
     * Null until attach and again after clear; most methods return early while it is null.
     */
    private var container: LinearLayout? = null
    /**
     * Pixel height treated as the full height before the IME adjustment in createLayoutParams.
     */
    private var containerHeight =  0
    private var plugins = mapOf<String, CardPlugin>()
    /**
     * Views placed by the last rebuild, keyed by plugin id; refreshLayoutParams walks it from the
     * broadcast's posted runnable.
     */
    private val currentViews = Collections.synchronizedMap(mutableMapOf<String, View>())
    private var insetsReceiver: BroadcastReceiver? = null
    private var appContext: Context? = null
    /**
     * Latest layout handed to updateLayout, kept so an inset refresh can look up each shown view's
     * type.
     */
    private var currentLayout: Map<String, LayoutAction> = emptyMap()

    // Transition types that may be animated; all are enabled by default
    private val enabledTransitions =
        mutableSetOf<LayoutTransitionType>().apply {
            addAll(LayoutTransitionType.values())
        }

    /**
     * Disabling a type makes updateLayout rebuild without animation for that kind of change, even
     * when animate is true.
     */
    fun setTransitionEnabled(transitionType: LayoutTransitionType, enabled: Boolean) {
        if (enabled) {
            enabledTransitions.add(transitionType)
        } else {
            enabledTransitions.remove(transitionType)
        }
    }

    override fun setPlugins(plugins: Map<String, CardPlugin>) {
        this.plugins = plugins
    }

    /**
     * Keeps the application context rather than the view's so clear can unregister the receiver
     * with the same context it was registered with.
     */
    override fun attach(view: LinearLayout, height: Int) {
        container = view
        containerHeight = height
        appContext = view.context.applicationContext
        registerInsetsReceiver()
    }

    private fun registerInsetsReceiver() {
        insetsReceiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                if (intent?.action == "tv.belsario.ime.insets.changed") {
                    // Posting defers the refresh to the container's message queue; if the
                    // container is already null nothing is scheduled.
                    container?.post { refreshLayoutParams() }
                }
            }
        }
        appContext?.let {
            LocalBroadcastManager.getInstance(it)
                .registerReceiver(insetsReceiver!!, IntentFilter("tv.belsario.ime.insets.changed"))
        }
    }

    /**
     * Only views still inside a LinearLayout and still present in currentLayout get new params,
     * with heights recomputed from the current IME height.
     */
    private fun refreshLayoutParams() {
        // Update layout params for currently present views based on current layout map
        currentViews.forEach { (id, view) ->
            val parent = view.parent as? LinearLayout
            val index = parent?.indexOfChild(view)
            val action = currentLayout[id]
            if (parent != null && index != null && index >= 0 && action != null) {
                view.layoutParams = createLayoutParams(action.viewType)
            }
        }
    }

    /**
     * Unregistering must happen before appContext is nulled, since the context is needed to reach
     * the broadcast manager; removeAllViews detaches plugin views so a later attach can add them
     * again.
     */
    override fun clear() {
        insetsReceiver?.let { receiver ->
            appContext?.let { ctx ->
                LocalBroadcastManager.getInstance(ctx).unregisterReceiver(receiver)
            }
        }
        insetsReceiver = null
        appContext = null
        container?.removeAllViews()
        container = null
        currentLayout = emptyMap()
        currentViews.clear()

    }

    override fun updateLayout(
        previousLayout: Map<String, LayoutAction>,
        newLayout: Map<String, LayoutAction>,
        animate: Boolean
    ) {
        // Recorded before the container check so an inset refresh after attach still sees the
        // newest layout.
        currentLayout = newLayout
        val layout = container ?: return
        Logger.d(TAG, "Updating layout from $previousLayout to $newLayout, animate: $animate")

        // Every previous id gets onHide before any new id gets onShow, so a plugin present in both
        // layouts receives onHide then onShow; ids with no plugin are skipped.
        previousLayout.keys.forEach {
            plugins[it]?.onHide()
            Logger.d(TAG, "Called onHide() on plugin: ${plugins[it]} with id $it" )
        }
        newLayout.keys.forEach {
            plugins[it]?.onShow(layout.context)
            Logger.d(TAG, "Called onShow() on plugin: ${plugins[it]} with id $it" )
        }

        // With animate false no transition is looked for at all.
        if (!animate) {
            applyLayout(newLayout)
            return
        }

        val transition = findTransition(previousLayout, newLayout)
        // A null result means either no recognised layout change or no non-IME plugin that
        // qualifies; both cases fall back to a plain rebuild.
        if (transition != null && enabledTransitions.contains(transition.transitionType)) {
            animateTransition(previousLayout, newLayout, transition)
        } else {
            applyLayout(newLayout)
        }
    }
    
    // =======================================
    // Strategies
    // =======================================

    private fun findTransition(previousLayout: Map<String, LayoutAction>, newLayout: Map<String, LayoutAction>): IMEAwareAnimationResult? {
        // Split plugins into IME and non-IME ones; only non-IME plugins are animated
        val imePluginIds = plugins.filterValues { it.hasIME() }.keys
        val nonImePluginIds = plugins.filterValues { !it.hasIME() }.keys
        Logger.d(TAG, "IME plugins: $imePluginIds, Non-IME plugins: $nonImePluginIds")
        
        // Check what type of transition this is
        val transitionType = resolveTransitionType(previousLayout, newLayout) ?: return null
        
        // Find a non-IME plugin that should be animated
        val animatablePluginId = findAnimatablePluginId(previousLayout, newLayout, nonImePluginIds, transitionType) 
        if (animatablePluginId == null) {
            Logger.d(TAG, "No animatable non-IME plugin found")
            return null
        }
        
        Logger.d(TAG, "Will animate non-IME plugin: $animatablePluginId")
        return IMEAwareAnimationResult(transitionType, animatablePluginId)
    }
    
    /**
     * Returns the first previous entry, in previousLayout iteration order, whose plugin is non-IME
     * and whose type change matches transitionType. For MINI_TO_FULL_MINUS_MINI a swap in either
     * direction counts, and an id missing from newLayout never matches.
     */
    private fun findAnimatablePluginId(
        previousLayout: Map<String, LayoutAction>, 
        newLayout: Map<String, LayoutAction>, 
        nonImePluginIds: Set<String>,
        transitionType: LayoutTransitionType
    ): String? {
        return previousLayout.entries.find { (pluginId, prevAction) ->
            val newAction = newLayout[pluginId]
            
            pluginId in nonImePluginIds && when (transitionType) {
                LayoutTransitionType.MINI_TO_FULL_MINUS_MINI -> {
                    newAction != null && ((prevAction.viewType == CardPluginViewType.MINI && newAction.viewType == CardPluginViewType.FULL_MINUS_MINI) ||
                    (prevAction.viewType == CardPluginViewType.FULL_MINUS_MINI && newAction.viewType == CardPluginViewType.MINI))
                }
                LayoutTransitionType.FULL_TO_MINI -> prevAction.viewType == CardPluginViewType.FULL && newAction?.viewType == CardPluginViewType.MINI
                LayoutTransitionType.MINI_TO_FULL -> prevAction.viewType == CardPluginViewType.MINI && newAction?.viewType == CardPluginViewType.FULL
            }
        }?.key
    }

    /**
     * Checks run in order and the first match wins. Example: previous {a: MINI, b:
     * FULL_MINUS_MINI} and new {a: FULL_MINUS_MINI, b: MINI} give MINI_TO_FULL_MINUS_MINI.
     * Previous {a: FULL} and new {a: MINI, b: FULL_MINUS_MINI} fail the first check, because
     * previous has no MINI, and give FULL_TO_MINI.
     */
    private fun resolveTransitionType(previousLayout: Map<String, LayoutAction>, newLayout: Map<String, LayoutAction>): LayoutTransitionType? {
        val previousViewTypes = previousLayout.mapValues { it.value.viewType }
        val newViewTypes = newLayout.mapValues { it.value.viewType }

        // Two-item mini <-> full-minus-mini transition
        if (previousViewTypes.hasMiniAndFullMinusMini() && newViewTypes.hasMiniAndFullMinusMini()) {
            val miniToFullMinusMini = previousLayout.entries.any { (pluginId, prevAction) ->
                val newAction = newLayout[pluginId]
                // && binds tighter than ||, so each line is one complete swap condition.
                prevAction.viewType == CardPluginViewType.MINI && newAction?.viewType == CardPluginViewType.FULL_MINUS_MINI ||
                prevAction.viewType == CardPluginViewType.FULL_MINUS_MINI && newAction?.viewType == CardPluginViewType.MINI
            }

            if (miniToFullMinusMini) return LayoutTransitionType.MINI_TO_FULL_MINUS_MINI
        }

        // Full -> mini transition: the single full item becomes the mini one of two items
        if (previousLayout.size == 1 &&
            previousViewTypes.values.contains(CardPluginViewType.FULL) &&
            newLayout.size == 2 &&
            newViewTypes.values.contains(CardPluginViewType.FULL_MINUS_MINI) &&
            newViewTypes.values.contains(CardPluginViewType.MINI)
        ) {
            // first cannot throw here because FULL was just checked to be among the values.
            val previousKey = previousLayout.entries.first { it.value.viewType == CardPluginViewType.FULL }.key
            val newAction = newLayout[previousKey]
            if (newAction?.viewType == CardPluginViewType.MINI) return LayoutTransitionType.FULL_TO_MINI
        }

        // Mini -> full transition: the mini item of two items becomes the single full item
        if (previousLayout.size == 2 &&
            previousViewTypes.values.contains(CardPluginViewType.FULL_MINUS_MINI) &&
            previousViewTypes.values.contains(CardPluginViewType.MINI) &&
            newLayout.size == 1 &&
            newViewTypes.values.contains(CardPluginViewType.FULL)
        ) {
            // first cannot throw here because MINI was just checked to be among the values.
            val previousKey = previousLayout.entries.first { it.value.viewType == CardPluginViewType.MINI }.key
            val newAction = newLayout[previousKey]
            if (newAction?.viewType == CardPluginViewType.FULL) return LayoutTransitionType.MINI_TO_FULL
        }

        return null
    }

    private fun Map<String, CardPluginViewType>.hasMiniAndFullMinusMini(): Boolean {
        return values.contains(CardPluginViewType.MINI) && values.contains(CardPluginViewType.FULL_MINUS_MINI)
    }

    private fun animateTransition(
        previousLayout: Map<String, LayoutAction>, 
        newLayout: Map<String, LayoutAction>, 
        transition: IMEAwareAnimationResult
    ) {
        val layout = container ?: return

        // Collect the new views before starting the transition
        val newViews = collectViews(newLayout)

        // Get animatable views for the plugin and start the container transform
        val animatablePluginId = transition.animatablePluginId
        val animatablePlugin = plugins[animatablePluginId]
        // An id absent from a layout falls back to asking for the FULL animatable view.
        val startAnimatableView = animatablePlugin?.getAnimatableView(previousLayout[animatablePluginId]?.viewType ?: CardPluginViewType.FULL)
        val endAnimatableView = animatablePlugin?.getAnimatableView(newLayout[animatablePluginId]?.viewType ?: CardPluginViewType.FULL)
        if (startAnimatableView != null && endAnimatableView != null) {
            val startTransform = ContainerTransitions.createContainerTransform().apply {
                setStartView(startAnimatableView)
                setEndView(endAnimatableView)
                // Restricting the target to the end view keeps the transform from applying to the
                // container's other children.
                addTarget(endAnimatableView)
            }
            Logger.d(TAG, "Starting animatable view transform for plugin: $animatablePluginId")
            TransitionManager.beginDelayedTransition(layout, startTransform)
        } else {
            Logger.w(TAG, "Could not find animatable views for plugin: $animatablePluginId")
        }
        
        // Rebuild the container with the new views and their layout params
        rebuildLayout(layout, newLayout, newViews)
    }

    private fun applyLayout(newLayout: Map<String, LayoutAction>) {
        val container = container ?: return
        val newViews = collectViews(newLayout)
        rebuildLayout(container, newLayout, newViews)
    }

    /**
     * Clears the container, then adds views sorted by position. A view that has no entry in views
     * is skipped, yet currentViews is still replaced by exactly the views map.
     */
    private fun rebuildLayout(layout: LinearLayout, layoutMap: Map<String, LayoutAction>, views: Map<String, View>) {
        layout.removeAllViews()

        // sortedWith is stable, so entries with the same position keep layoutMap's iteration
        // order, and TOP entries come before BOTTOM.
        val sorted =
            layoutMap.toList().sortedWith(PositionComparator())

        Logger.d(TAG, "new layout: $sorted, new views: $views")

        sorted.forEach { (pluginId, action) ->
            val view = views[pluginId] ?: return@forEach
            (view.parent as? ViewGroup)?.removeView(view)
            val lp =
                createLayoutParams(action.viewType)
            layout.addView(view, lp)
        }
        currentViews.clear()
        currentViews.putAll(views)
    }

    /**
     * Ids with no plugin, or whose plugin returns no view for the type, are left out of the
     * result.
     */
    private fun collectViews(layoutMap: Map<String, LayoutAction>): Map<String, View> {
        return layoutMap.mapNotNull { (pluginId, action) ->
            plugins[pluginId]?.getView(action.viewType)?.let { pluginId to it }
        }.toMap()
    }

    /**
     * Example: containerHeight 1000, IME height 400, bottom inset 50 and mini height 200 give FULL
     * 650, MINI 200 and FULL_MINUS_MINI 450. With no IME the same numbers give FULL 1000 and
     * FULL_MINUS_MINI 800. Only FULL_MINUS_MINI is clamped at zero.
     */
    private fun createLayoutParams(viewType: CardPluginViewType): LinearLayout.LayoutParams {
        // Without an attached container there is nothing to measure, so the view simply fills its
        // parent in both directions.
        val layout = container ?: return LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        val miniHeight = layout.resources.getDimension(R.dimen.plugin_mini_view_height).toInt()

        // IME-aware height handling. If IME is visible, shrink height by (IME height - bottom inset)
        val imeHeight = ImeInsets.getImeHeight()
        val bottomInset = ImeInsets.getSystemInsets().bottom
        val fullHeight = if (imeHeight > 0) {
            (containerHeight - imeHeight + bottomInset)
        } else {
            containerHeight
        }
        val fullMinusMiniHeight = fullHeight - miniHeight
        
        return when (viewType) {
            CardPluginViewType.FULL -> LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                fullHeight
            )
            CardPluginViewType.MINI -> LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                miniHeight
            )
            CardPluginViewType.FULL_MINUS_MINI -> LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (fullMinusMiniHeight).coerceAtLeast(0)
            )
        }
    }

    /**
     * Orders only by position, TOP as 0 and BOTTOM as 1; plugin ids play no part, so equal
     * positions compare as equal.
     */
    private class PositionComparator: Comparator<Pair<String, LayoutAction>> {
        override fun compare(
            o1: Pair<String, LayoutAction>,
            o2: Pair<String, LayoutAction>
        ): Int {
            val p1 = when (o1.second.position) {
                CardPluginPosition.TOP -> 0
                CardPluginPosition.BOTTOM -> 1
            }
            val p2 = when (o2.second.position) {
                CardPluginPosition.TOP -> 0
                CardPluginPosition.BOTTOM -> 1
            }
            return compareValues(p1, p2)
        }
    }
}
