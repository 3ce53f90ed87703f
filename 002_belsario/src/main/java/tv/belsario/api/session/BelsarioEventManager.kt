/*
 * Keeps a map from event name to a set of handlers, passes each incoming event to the handlers
 * registered under its name, and forwards outgoing events to the device controller when there is
 * one. Callers register and unregister handlers by event name, and tearDown empties the whole map
 * at the end of a session.
 */
package tv.belsario.api.session

import androidx.annotation.VisibleForTesting
import org.json.JSONObject
import tv.belsario.model.controllers.devices.base.DeviceController
import tv.belsario.utils.Logger

/**
 * Event manager for identifying events and propagating the event response to the interested callers.
 */
class BelsarioEventManager(
    @property:VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    val mDeviceController: DeviceController?
) {

    /**
     * registerForEvent always stores a HashSet here, so a handler registered twice under one name
     * is held once; unregistering leaves an empty set under the key instead of removing it.
     */
    val handlersByEvent: MutableMap<String, MutableSet<BelsarioEventHandler>?> = HashMap()

    fun sendEventWithName(name: String, data: JSONObject) {
        // With no controller, the event is dropped without any error.
        mDeviceController?.let { it.sendEventWithName(name, data) }
    }

    fun registerForEvent(eventName: String, belsarioEventHandler: BelsarioEventHandler) {
        Logger.d(TAG, "Register event handler = $belsarioEventHandler for event = $eventName")
        val eventHandlers: MutableSet<BelsarioEventHandler>? = if (handlersByEvent.containsKey(eventName)) {
            handlersByEvent[eventName]
        } else {
            HashSet()
        }
        eventHandlers?.add(belsarioEventHandler)
        handlersByEvent[eventName] = eventHandlers
    }

    fun unregisterForEvent(eventName: String, belsarioEventHandler: BelsarioEventHandler) {
        Logger.d(TAG, "Unregister event handler = $belsarioEventHandler for event = $eventName")
        if (handlersByEvent.containsKey(eventName)) {
            val eventHandlers = handlersByEvent[eventName]
            eventHandlers?.remove(belsarioEventHandler)
        }
    }

    fun onEvent(event: BelsarioEvent) {
        Logger.d(TAG, "onEvent invoked with event = $event")
        val eventHandlers = handlersByEvent[event.name]
        if (eventHandlers != null) {
            // The loop walks a copy of the set, so a handler can register or unregister during
            // dispatch without changing the set being iterated; an event name with no entry does
            // nothing.
            for (belsarioEventHandler in eventHandlers.toList()) {
                Logger.d(TAG, "onEvent - propagating onEvent to handler = $belsarioEventHandler")
                belsarioEventHandler.onEvent(event)
            }
        }
    }

    /**
     * The name the event routing extension gives onEvent.
     */
    fun handleEvent(event: BelsarioEvent) = onEvent(event)

    /**
     * Drops every handler when the session ends.
     */
    fun tearDown() {
        handlersByEvent.clear()
    }

    companion object {
        private const val TAG = "VZBSDK_EventManager"
    }
}
