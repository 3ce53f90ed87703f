package tv.belsario.api.plugin.player

/**
 * Lifecycle and interaction events of player card plugins.
 */
sealed class PlayerCardPluginEvent {

    // Events of the same kind are equal when their plugin ids match
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is PlayerCardPluginEvent) {
            return false
        }
        // This covers every sealed subclass, so a new event kind fails to compile until it is
        // handled here and in hashCode.
        return when (val event = this) {
            is OnInitialRendering -> other is OnInitialRendering
            is OnReadyToShow -> other is OnReadyToShow && event.pluginId == other.pluginId
            is OnNotReadyToShow -> other is OnNotReadyToShow && event.pluginId == other.pluginId
            is OnViewTapped -> other is OnViewTapped && event.pluginId == other.pluginId
        }
    }

    /**
     * Equal events share a hash: the plugin id, or the class hash for the single
     * OnInitialRendering. Different kinds with the same id collide but stay unequal.
     */
    override fun hashCode(): Int {
        return when (val event = this) {
            is OnInitialRendering -> javaClass.hashCode()
            is OnReadyToShow -> event.pluginId.hashCode()
            is OnNotReadyToShow -> event.pluginId.hashCode()
            is OnViewTapped -> event.pluginId.hashCode()
        }
    }

    /** Initial rendering of the plugin views. */
    object OnInitialRendering : PlayerCardPluginEvent()

    /** Plugin is ready to show. */
    data class OnReadyToShow(val pluginId: String) : PlayerCardPluginEvent()

    /** Plugin is no longer ready to show. */
    data class OnNotReadyToShow(val pluginId: String) : PlayerCardPluginEvent()

    /** User tapped on the plugin view. */
    data class OnViewTapped(val pluginId: String) : PlayerCardPluginEvent()
}
