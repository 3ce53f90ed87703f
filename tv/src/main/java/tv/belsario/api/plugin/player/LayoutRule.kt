package tv.belsario.api.plugin.player

/**
 * A rule for the layout engine: a [trigger], a [condition] and the [actions]
 * that belong to it.
 *
 * @param name      Human-readable identifier.
 * @param trigger   The event that activates this rule.
 * @param condition Predicate evaluated with the trigger event and a map of
 *                  plugin view types.
 * @param actions   Actions of this rule (order preserved).
 */
data class LayoutRule(
    val name: String,
    val trigger: PlayerCardPluginEvent,
    val condition: (PlayerCardPluginEvent, Map<String, PlayerCardPluginViewType>) -> Boolean,
    val actions: List<LayoutAction>
) {
    /**
     * The condition is left out because a lambda prints no useful text. The trigger shows only its
     * class name, so its pluginId is not printed.
     */
    override fun toString(): String {
        return "LayoutRule(name='$name', trigger=" + trigger.javaClass.simpleName + ", actions=" + actions + ")"
    }
}
