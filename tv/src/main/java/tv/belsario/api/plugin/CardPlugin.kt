/*
 * Contract each card plugin implements: it supplies views per view type, reacts to show and hide,
 * and publishes its own events on a shared flow.
 */
package tv.belsario.api.plugin

import android.content.Context
import android.view.View

import kotlinx.coroutines.flow.SharedFlow

interface CardPlugin {
    val pluginId: String
    fun canShow(): Boolean
    fun hasIME(): Boolean
    fun getView(viewType: CardPluginViewType): View?
    fun getAnimatableView(viewType: CardPluginViewType): View?
    fun onShow(activityContext: Context)
    fun onHide()
    val eventsObservable: SharedFlow<CardPluginEvent>
}
