/*
 * Where a layout action places a plugin view; actions default to TOP.
 */
package tv.belsario.api.plugin

enum class CardPluginPosition { TOP, BOTTOM }
