/*
 * Defines the events that trigger card layout rules; events tied to a plugin carry its id, and the
 * rest are singleton objects.
 */
package tv.belsario.api.plugin

sealed class CardPluginEvent {
    data class OnReadyToShow(val pluginId: String) : CardPluginEvent()
    data class OnNotReadyToShow(val pluginId: String): CardPluginEvent()
    data class OnViewTapped (val pluginId: String): CardPluginEvent()
    object OnPlayerCardInitialRendering : CardPluginEvent()
    object OnDeviceCardInitialRendering : CardPluginEvent()
    object OnScreenConnected: CardPluginEvent()
    object OnRouteChanged: CardPluginEvent()

    // Singleton events compare by type, plugin events by plugin id.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CardPluginEvent) return false
        /**
         * This when is an expression over a sealed class, so it must cover every subclass, and a
         * new subclass will not compile until a branch is added here.
         */
        return when (this) {
            is OnPlayerCardInitialRendering -> other is OnPlayerCardInitialRendering
            is OnDeviceCardInitialRendering -> other is OnDeviceCardInitialRendering
            is OnScreenConnected -> other is OnScreenConnected
            is OnRouteChanged -> other is OnRouteChanged
            is OnReadyToShow -> other is OnReadyToShow && pluginId == other.pluginId
            is OnNotReadyToShow -> other is OnNotReadyToShow && pluginId == other.pluginId
            is OnViewTapped -> other is OnViewTapped && pluginId == other.pluginId
        }
    }

    /**
     * Agrees with equals: singleton events hash by class and plugin events by the id alone, so
     * equal events always share a hash.
     */
    override fun hashCode(): Int {
        return when (this) {
            is OnPlayerCardInitialRendering, is OnDeviceCardInitialRendering,
            is OnScreenConnected, is OnRouteChanged -> javaClass.hashCode()
            is OnReadyToShow -> pluginId.hashCode()
            is OnNotReadyToShow -> pluginId.hashCode()
            is OnViewTapped -> pluginId.hashCode()
        }
    }
}
