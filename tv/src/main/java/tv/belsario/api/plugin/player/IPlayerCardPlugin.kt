/*
 * Declares what a player card plugin exposes: an id, a broadcast channel of its events, activity
 * attach and detach callbacks, a show check, and a nullable view per view type.
 */
package tv.belsario.api.plugin.player

import android.content.Context
import android.view.View
import kotlinx.coroutines.channels.BroadcastChannel

/**
 * Interface that player card plugins must implement
 */
interface IPlayerCardPlugin {

    val pluginId: String

    val eventsObservable: BroadcastChannel<PlayerCardPluginEvent>

    fun onActivityAttached(activityContext: Context)

    fun onActivityDetached()

    fun canShow(): Boolean

    fun getView(viewType: PlayerCardPluginViewType): View?
}
