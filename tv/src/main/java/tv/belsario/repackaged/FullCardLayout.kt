package tv.belsario.repackaged

import tv.belsario.api.plugin.CardPluginPosition
import tv.belsario.api.plugin.CardPluginViewType
import tv.belsario.api.plugin.LayoutAction

/*
Card layout that keeps a layout providing its own FULL view, or a pair of MINI and FULL_MINUS_MINI views,
and otherwise falls back to a default FULL card
*/
internal class FullCardLayout(
    private val defaultPluginId: String,
    private val defaultPosition: CardPluginPosition = CardPluginPosition.TOP,
) : LayoutActionSanitizer {
    /**
     * A layout counts as complete only with a FULL card, or with both a MINI and a FULL_MINUS_MINI
     * card; one of the pair alone is not enough.
     */
    override fun sanitize(layout: Map<String, LayoutAction>): Map<String, LayoutAction> {
        val hasFullCard = layout.values.any { it.viewType == CardPluginViewType.FULL }
        val hasFullMinusMiniCard =
            layout.values.any { it.viewType == CardPluginViewType.FULL_MINUS_MINI }
        val hasMiniCard = layout.values.any { it.viewType == CardPluginViewType.MINI }
        return if (hasFullCard || (hasFullMinusMiniCard && hasMiniCard)) {
            // A full card or a pair of MINI card and fullMinusMini card is provided, keep the layout
            layout
        } else {
            // Every plugin in the incoming layout is dropped, including on an empty map; only the
            // default plugin remains, shown FULL.
            mapOf(defaultPluginId to LayoutAction(defaultPluginId, CardPluginViewType.FULL, defaultPosition))
        }
    }
}
