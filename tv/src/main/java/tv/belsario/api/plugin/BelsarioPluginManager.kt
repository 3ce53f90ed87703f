/*
 * Declares the contract for coordinating card plugins: plugins are registered, layout rules are
 * configured, and the card's lifecycle is reported through the shown, hiding and hidden calls.
 * Video and device state are exposed as state flows, and named session events can be sent or
 * handled.
 */
package tv.belsario.api.plugin

import kotlinx.coroutines.flow.StateFlow

import org.json.JSONObject

import tv.belsario.api.session.VideoStatus
import tv.belsario.api.session.BelsarioEventHandler
import tv.belsario.model.session.device.CurrentDeviceModel
import tv.belsario.repackaged.LayoutActionSanitizer
import tv.belsario.repackaged.LayoutEngine

interface BelsarioPluginManager {
    fun register(plugin: CardPlugin)
    fun configure(rules: List<LayoutRule>)
    /**
     * Receives the layout engine and sanitizer together with the event that opened the card.
     */
    fun cardShown(layoutEngine: LayoutEngine, layoutSanitizer: LayoutActionSanitizer,
                  initialEvent: CardPluginEvent)
    fun cardHiding()
    fun cardHidden()
    val videoStatusFlow: StateFlow<VideoStatus?>
    val deviceStateFlow: StateFlow<CurrentDeviceModel.DeviceState>
    fun disconnectSession()
    fun sendEvent(eventName: String, data: JSONObject)

    // register/unregister a handler for a named event.
    fun registerForEvent(eventName: String, handler: BelsarioEventHandler)

    fun unregisterForEvent(eventName: String, handler: BelsarioEventHandler)
}
