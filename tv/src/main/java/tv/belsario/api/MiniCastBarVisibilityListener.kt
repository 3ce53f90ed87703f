/*
 * Optional callbacks for mini cast bar visibility changes; both default to no-ops.
 */
package tv.belsario.api

interface MiniCastBarVisibilityListener {
    fun miniCastBarVisible() {}
    fun miniCastBarHidden() {}
}
