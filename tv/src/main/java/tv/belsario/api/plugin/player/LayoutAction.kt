package tv.belsario.api.plugin.player

/**
 * A single action that is part of a [LayoutRule].
 *
 * @param pluginId  The id of the plugin to transition.
 *                  Use [IPlayerCardPluginManager.CORE_PLAYER_PLUGIN_ID] for the core player.
 * @param viewType  The target view type for the plugin.
 */
data class LayoutAction(val pluginId: String, val viewType: PlayerCardPluginViewType)
