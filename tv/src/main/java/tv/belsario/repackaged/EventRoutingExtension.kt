/*
 * Acts as one handler in a chain of sync message handlers. An event message becomes a session
 * event and is handed to the current session's event manager. Every message, event or not, is then
 * passed on to the next handler.
 */
package tv.belsario.repackaged

import tv.belsario.api.BelsarioContext
import tv.belsario.api.session.BelsarioEvent
import tv.belsario.sync.message.SyncMessage
import tv.belsario.sync.message.SyncMessageEvent
import tv.belsario.utils.Logger

class EventRoutingExtension(next: SyncMessageHandler?) : SyncMessageHandlerExtension(next) {

    companion object {
        private const val TAG = "VZBSDK_EventRoutingExtension"
    }

    // Forwards event messages to the current session's event manager
    override fun onReceive(message: SyncMessage) {
        if(message is SyncMessageEvent) {
            val currentSession = BelsarioContext.getInstance().sessionManager?.currentSession
            Logger.d(TAG, "Received event message = $message when current session is $currentSession")
            val eventName = message.eventName
            val eventData = message.eventData
            val belsarioEvent = BelsarioEvent(eventName, eventData)
            // The session manager, the session and the event manager are each looked up again and
            // may be null, and if any is null the event is dropped silently.
            BelsarioContext.getInstance().sessionManager?.currentSession?.belsarioEventManager?.handleEvent(belsarioEvent)
        }
        super.onReceive(message)
    }
}
