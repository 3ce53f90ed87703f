package tv.belsario.repackaged

import tv.belsario.api.plugin.LayoutAction

/**
 * Turns a layout that a rule produced (plugin id to action) into one the card can show.
 */
interface LayoutActionSanitizer {
    fun sanitize(layout: Map<String, LayoutAction>): Map<String, LayoutAction>
}
