package tv.belsario.api.plugin.player

import kotlinx.coroutines.channels.BroadcastChannel
import tv.belsario.api.session.VideoStatus

/**
 * Manages [IPlayerCardPlugin] instances and the layout rules applied to them.
 */
interface IPlayerCardPluginManager {

    /**
     * Each reader needs its own openSubscription() channel, which should be cancelled when done.
     */
    val videoStatusObservable: BroadcastChannel<VideoStatus>

    val currentVideoStatus: VideoStatus?

    fun register(plugin: IPlayerCardPlugin)

    /** Sets the layout rules. */
    fun configure(rules: List<LayoutRule>)

    /**
     * As a const, this value is inlined into callers at compile time.
     */
    companion object {
        /** Id of the core player plugin. Referenced in [LayoutRule]s. */
        const val CORE_PLAYER_PLUGIN_ID: String = "core_player"
    }
}
