package tv.belsario.repackaged

import tv.belsario.api.plugin.CardPluginEvent
import tv.belsario.api.plugin.CardPluginViewType
import tv.belsario.api.plugin.LayoutAction
import tv.belsario.api.plugin.LayoutRule
import tv.belsario.utils.Logger

/**
 * Keeps the current layout action for each plugin and, on each event, applies the actions of the
 * first rule whose trigger and condition match.
 */
class LayoutRuleEngine {

    companion object {
        private const val TAG = "CardPluginRuleEngine"
    }

    private var rules: List<LayoutRule> = emptyList()
    /**
     * Keyed by pluginId in insertion order. If a rule lists the same pluginId twice, the later
     * action wins.
     */
    private val actions = LinkedHashMap<String, LayoutAction>()

    private var layoutEngine: LayoutEngine? = null
    private var layoutSanitizer: LayoutActionSanitizer? = null


    private fun applyActions(newActions: List<LayoutAction>) {
        Logger.d(TAG, "Applying actions: $newActions")
        // A copy is taken before clearing so the listener receives the previous layout for
        // comparison.
        val oldActions = actions.toMap()
        actions.clear()
        newActions.forEach {
            actions[it.pluginId] = it
        }

        // Sanitize layout if any sanitizer is configured
        val processedActions = layoutSanitizer?.sanitize(actions) ?: actions
        if (processedActions !== actions) {
            actions.clear()
            actions.putAll(processedActions)
        }
        if (oldActions == processedActions) {
            Logger.d(TAG, "Layout unchanged after sanitization, skipping update")
            return
        }
        // Use LayoutEngine to update the layout
        layoutEngine?.updateLayout(oldActions, processedActions, false)
    }

    fun setRules(rules: List<LayoutRule>) {
        this.rules = rules
    }

    /**
     * Sets the layout engine to apply layout changes.
     * @param layoutEngine The LayoutEngine that will handle layout updates.
     */
    fun setLayoutComponents(layoutEngine: LayoutEngine, layoutSanitizer: LayoutActionSanitizer) {
        this.layoutEngine = layoutEngine
        this.layoutSanitizer = layoutSanitizer
    }

    /**
     * Handles an event in the layout engine by applying the first matching rule.
     * @param event The CardPluginEvent to handle.
     */
    fun handleEvent(event: CardPluginEvent) {
        Logger.d(TAG, "Handling event: $event")
        // Events that arrive before setLayoutComponents are dropped, not queued.
        if (layoutEngine == null || layoutSanitizer == null) {
            Logger.w(TAG, "Layout components not set, ignoring event")
            return
        }

        // Apply the first rule whose condition matches
        for (rule in rules) {
            // Rules for other triggers are skipped. The condition sees a fresh snapshot of
            // pluginId to view type.
            if (event != rule.trigger) {
                continue
            }
            val viewConfigs = LinkedHashMap<String, CardPluginViewType>()
            actions.forEach {
                viewConfigs[it.key] = it.value.viewType
            }

            if (rule.condition(event, viewConfigs)) {
                Logger.d(TAG, "Rule matched: $rule")
                applyActions(rule.actions)
                // Later rules are never evaluated, even if they would also match.
                break
            }
        }
    }

    /**
     * Resets the layout engine, clearing all actions and listener.
     */
    fun reset() {
        // Rules are kept, so only setLayoutComponents is needed to resume.
        actions.clear()
        layoutEngine = null
        layoutSanitizer = null
    }
}
