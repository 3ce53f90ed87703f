/*
 * Turns incoming sync event messages into BelsarioEvent objects and hands them to the current
 * session's event manager, which passes them to the handlers registered for that event name.
 * Messages of other types are not converted.
 */
package tv.belsario.sync.event

import tv.belsario.api.BelsarioContext
import tv.belsario.api.session.BelsarioEvent
import tv.belsario.model.controllers.services.sync.base.BaseSyncClient as SyncExtensionHost
import tv.belsario.model.controllers.services.sync.extensions.BaseSyncClientExtension as SyncMessageExtension
import tv.belsario.sync.message.SyncMessage
import tv.belsario.sync.message.SyncMessageEvent
import tv.belsario.utils.Logger

internal class EventPropagationExtension(syncExtensionHost: SyncExtensionHost?) :
    SyncMessageExtension(syncExtensionHost) {

    override fun onReceive(message: SyncMessage) {
        if (message is SyncMessageEvent) {
            Logger.d(TAG, "Received event message = $message"
                    + " when current session is " + BelsarioContext.getInstance().sessionManager?.currentSession)
            val eventName = message.getEventName()
            val eventData = message.getEventData()
            val belsarioEvent = BelsarioEvent(eventName, eventData)
            // The safe calls drop the event silently if there is no session manager, no current
            // session or no event manager at that moment.
            BelsarioContext.getInstance().sessionManager?.currentSession?.belsarioEventManager?.onEvent(
                belsarioEvent
            )
        }
        // This runs for every message, events included, so the superclass still receives it after
        // any propagation.
        super.onReceive(message)
    }

    companion object {
        private const val TAG = "VZBSDK_EventPropagationExtension"
    }
}
