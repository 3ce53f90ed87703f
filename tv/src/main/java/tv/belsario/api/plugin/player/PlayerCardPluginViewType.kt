package tv.belsario.api.plugin.player

/**
 * The views a player card plugin can render; a LayoutRule condition receives a map from plugin ids
 * to these types.
 */
enum class PlayerCardPluginViewType { FULL, MINI, FULL_MINUS_MINI }
