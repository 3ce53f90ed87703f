/*
 * Pairs a plugin id with the view type and position to apply.
 */
package tv.belsario.api.plugin

data class LayoutAction(
        val pluginId: String,
        val viewType: CardPluginViewType,
        val position: CardPluginPosition = CardPluginPosition.TOP
)
