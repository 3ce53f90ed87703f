/*
 * Provides a CardPlugin that can always be shown, reports no IME, and supplies a
 * SimpleDPadPluginFullView for both full layouts and a TvRemoteMiniView for the mini layout.
 * onShow stores the activity context, and the view getters build each view from it the first time
 * it is asked for and cache it. onHide clears the context and both caches, so any view requested
 * after onHide is null until onShow runs again. Taps on the mini view emit OnViewTapped on the
 * shared flow from a main-dispatcher coroutine.
 */
package tv.belsario.repackaged

import android.content.Context
import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import tv.belsario.api.plugin.CardPlugin
import tv.belsario.api.plugin.CardPluginEvent
import tv.belsario.api.plugin.CardPluginViewType
import tv.belsario.utils.Logger

class TvRemotePlugin : CardPlugin {
    companion object {
        const val PLUGIN_ID = "tv_remote_plugin"
        private const val TAG = "TVRemotePlugin"
    }

    override val pluginId: String = PLUGIN_ID
    /**
     * With no replay and no buffer, an event emitted while nothing is collecting is lost.
     */
    private val pluginEvents = MutableSharedFlow<CardPluginEvent>()
    override val eventsObservable: SharedFlow<CardPluginEvent> = pluginEvents.asSharedFlow()

    private val scope = CoroutineScope(Dispatchers.Main)

    private var fullView: SimpleDPadPluginFullView? = null
    private var miniView: TvRemoteMiniView? = null
    private var activityContext: Context? = null

    private val fullViewInstance: View?
        get() {
            return fullView ?: activityContext?.let { SimpleDPadPluginFullView(it).also { fullView = it } }
        }

    private val miniViewInstance: View?
        get() {
            return miniView ?: activityContext?.let {
                TvRemoteMiniView(it).apply {
                    miniView = this
                    setOnClickListener {
                        Logger.d(TAG, "Mini tv remote view tapped, sending event")
                        scope.launch { pluginEvents.emit(CardPluginEvent.OnViewTapped(pluginId))
                        }
                    }
                }
            }

        }

    override fun canShow(): Boolean {
        return true
    }

    override fun hasIME(): Boolean {
        return false
    }

    override fun getView(viewType: CardPluginViewType): View? {
        return when (viewType) {
            CardPluginViewType.FULL, CardPluginViewType.FULL_MINUS_MINI -> fullViewInstance
            CardPluginViewType.MINI -> miniViewInstance
        }
    }

    /**
     * Returns only the cached instances and never creates one, so the result is null until getView
     * has built that view after onShow.
     */
    override fun getAnimatableView(viewType: CardPluginViewType): View? {
        return when (viewType) {
            CardPluginViewType.FULL, CardPluginViewType.FULL_MINUS_MINI -> fullView
            CardPluginViewType.MINI -> miniView
        }
    }

    override fun onShow(activityContext: Context) {
        Logger.d(TAG, "onShow")
        this.activityContext = activityContext
    }

    override fun onHide() {
        Logger.d(TAG, "onHide")
        activityContext = null
        fullView = null
        miniView = null
    }
}
