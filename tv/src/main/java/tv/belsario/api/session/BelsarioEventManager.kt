package tv.belsario.api.session

import androidx.annotation.VisibleForTesting
import org.json.JSONObject
import tv.belsario.devices.control.core.controller.DeviceController
import tv.belsario.utils.Logger

/**
 * Keeps track of event handlers registered for a session and propagates events to them.
 * @see BelsarioEvent
 * @see BelsarioEventHandler
 */
class BelsarioEventManager internal constructor(val mDeviceController: DeviceController?) {
    /**
     * Maps each event name to its handlers. Because each value is a set, registering the same
     * handler twice for one event keeps one entry, and it is called once per event.
     */
    private val handlersByEvent = HashMap<String, MutableSet<BelsarioEventHandler>>()

    /**
     * Sends an event with payload to the connected device.
     * @param name Name of the event to send to device.
     * @param data Payload of the event to send to device.
     * @see BelsarioEvent
     */
    fun sendEventWithName(
        name: String, data: JSONObject
    ) {
        // With no device controller, the event is dropped without any error.
        mDeviceController?.sendEvent(name, data)
    }
    /**
     * Registers the handler for the event. Multiple handlers can be registered for the same event.
     * @param eventName Name of the event registered.
     * @param belsarioEventHandler Handler for the event.
     * @see BelsarioEvent
     */
    fun registerForEvent(
        eventName: String, belsarioEventHandler: BelsarioEventHandler
    ) {
        Logger.d(
            TAG,
            "Register event handler = $belsarioEventHandler for event = $eventName"
        )
        // The first registration for a name creates the set. Writing it back below stores that new
        // set.
        val knownHandlerSet = handlersByEvent[eventName] ?: HashSet()
        knownHandlerSet.add(belsarioEventHandler)
        handlersByEvent[eventName] = knownHandlerSet
    }
    /**
     * Unregisters the handler for the event.
     * @param eventName Name of the event to unregister handler.
     * @param belsarioEventHandler Handler for the event.
     * @see BelsarioEvent
     */
    fun unregisterForEvent(eventName: String, belsarioEventHandler: BelsarioEventHandler) {
        Logger.d(
            TAG,
            "Unregister event handler = $belsarioEventHandler for event = $eventName"
        )
        // Unknown event names are ignored. A set emptied by removal stays in the map.
        if (handlersByEvent.containsKey(eventName)) {
            handlersByEvent[eventName]?.remove(belsarioEventHandler)
        }
    }
    /// Internal methods
    /**
     * Used internally to propagate a received event to the handlers registered for it.
     * @param event Event that has been received.
     */
    fun onEvent(event: BelsarioEvent) {
        Logger.d(
            TAG,
            "onEvent invoked with event = $event"
        )
        // Events with no registered handlers are dropped. Handlers run in HashSet iteration order,
        // which is not registration order.
        handlersByEvent[event.name]?.let {
            for (handler in it.toList()) {
                Logger.d(
                    TAG,
                    "onEvent - propagating onEvent to handler = $handler"
                )
                handler.onEvent(event)
            }
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun getEventNameAndHandlersMap(): Map<String, Set<BelsarioEventHandler>> {
        // Returns the live map, not a copy, so later registrations show up in it.
        return handlersByEvent
    }
    companion object {
        private const val TAG = "VZBSDK_EventManager"
    }
}
