package tv.belsario.repackaged

import tv.belsario.api.BelsarioContext
import tv.belsario.api.session.BelsarioEvent
import tv.belsario.api.session.BelsarioEventManager
import tv.belsario.api.session.BelsarioSession
import tv.belsario.api.session.BelsarioSessionManager
import tv.belsario.sync.message.SyncMessage
import tv.belsario.sync.message.SyncMessageEvent
import tv.belsario.utils.Logger

/*
 * EventRoutingExtension is responsible to pass events to SDK's user via BelsarioEventManager.
 */
class EventRoutingExtension : RoutingExtensionBase {
    constructor(parent: ExtensionHost?) : super(parent)

    override fun onReceive(message: SyncMessage) {
        // Only SyncMessageEvent becomes a BelsarioEvent; every message still reaches super.onReceive
        // afterwards.
        if (message is SyncMessageEvent) {
            // Route that event to event handler
            val sessionManager: BelsarioSessionManager? =
                BelsarioContext.getInstance().getSessionManager()
            val currentSession: BelsarioSession? = sessionManager?.currentSession

            Logger.d(
                TAG,
                "Received event message = " + message + " when current session is " + currentSession
            )
            val event = BelsarioEvent(
                message.getEventName(),
                message.getEventData()
            )

            // Pass it to the event manager
            val belsarioEventManager: BelsarioEventManager? =
                BelsarioContext.getInstance().getSessionManager()?.currentSession?.belsarioEventManager
            // With no session manager, current session or event manager the event is dropped
            // without notice. The session is looked up again, not taken from currentSession.
            belsarioEventManager?.onEvent(event)
        }
        super.onReceive(message)
    }

    companion object {
        private const val TAG = "VZBSDK_EventRoutingExtension"
    }
}
