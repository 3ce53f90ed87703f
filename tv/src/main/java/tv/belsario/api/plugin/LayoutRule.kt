/*
 * Links a trigger event to layout actions, gated by a predicate over the event and a view-type
 * map.
 */
package tv.belsario.api.plugin

data class LayoutRule(val name: String,
                      val trigger: CardPluginEvent,
                      val condition: (CardPluginEvent, Map<String, CardPluginViewType>) -> Boolean,
                      val actions: List<LayoutAction>)
