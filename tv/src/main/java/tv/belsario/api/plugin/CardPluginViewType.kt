/*
 * Which view variant a plugin is asked for by getView and getAnimatableView.
 */
package tv.belsario.api.plugin

enum class CardPluginViewType { FULL, MINI, FULL_MINUS_MINI }
