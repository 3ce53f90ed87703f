/*
 * Routes sync event messages into the session and device model. Each SyncMessageEvent is logged
 * and wrapped as a BelsarioEvent, then handed to the current session's event manager. Route and
 * UI-state events are also forwarded to the current device model. Every message, whether an event
 * or not, is then passed on to the base extension.
 */
package tv.belsario.model.controllers.services.sync.extensions.event

import tv.belsario.api.BelsarioContext
import tv.belsario.api.session.BelsarioEvent
import tv.belsario.model.controllers.services.sync.base.BaseSyncClient
import tv.belsario.model.controllers.services.sync.extensions.BaseSyncClientExtension
import tv.belsario.model.session.device.CurrentDeviceModelFactory
import tv.belsario.sync.message.SyncMessage
import tv.belsario.sync.message.SyncMessageEvent
import tv.belsario.utils.Logger

internal class EventRoutingExtension(client: BaseSyncClient?) : BaseSyncClientExtension(client) {
    // Logging and Debugging ----------------------------------------------------------------- //
    companion object {
        const val EXT_LOG_TAG = "VZBSDK_EventRoutingExtension"
    }

    override fun onReceive(message: SyncMessage) {
        // Event messages become a BelsarioEvent for the current session. With no session manager or
        // current session, the event is dropped.
        if (message is SyncMessageEvent) {
            Logger.d(EXT_LOG_TAG, "Received event message = " + message + " when current session is " + BelsarioContext.getInstance().sessionManager?.currentSession)

            val eventName = message.eventName
            val eventData = message.eventData

            // The event is built even when there is no session, in which case it is simply never
            // delivered.
            val belsarioEvent = BelsarioEvent(eventName, eventData)

            val belsarioEventManager = BelsarioContext.getInstance().sessionManager?.currentSession?.belsarioEventManager
            belsarioEventManager?.onEvent(belsarioEvent)

            // The TV app's route and UI state go to the device model.
            when (eventName) {
                "tv.belsario.route" -> eventData?.optString("route_name", null)?.let { CurrentDeviceModelFactory.getInstance().onRouteChanged(it) }
                "tv.belsario.uistate" -> eventData?.let { CurrentDeviceModelFactory.getInstance().onUiStateChanged(it) }
            }
        }

        // This call sits outside the type check, so the base handling also sees event messages
        // after they are routed here.
        super.onReceive(message)
    }
}
