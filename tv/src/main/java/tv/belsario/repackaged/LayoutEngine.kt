package tv.belsario.repackaged

import android.widget.LinearLayout
import tv.belsario.api.plugin.CardPlugin
import tv.belsario.api.plugin.LayoutAction

/**
 * Puts the plugins' views into the device card's container as the rule engine's layouts say.
 */
interface LayoutEngine {
    fun setPlugins(plugins: Map<String, CardPlugin>)
    fun attach(view: LinearLayout, height: Int)
    fun updateLayout(previousLayout: Map<String, LayoutAction>, newLayout: Map<String, LayoutAction>, animate: Boolean)
    fun clear()
}
