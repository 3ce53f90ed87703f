package tv.belsario.api.session.common

import org.json.JSONObject
import tv.belsario.api.session.model.device.BelsarioDevice
import tv.belsario.utils.ICommandCallback

/**
 * Messaging client used by Belsario sessions.
 */
interface BelsarioMessagingClient {
    /**
     * Sends the message to peer apps.
     *
     * @param namespace For example, "urn:com.example:room:123".
     * @param payload Non-`null`
     * @param callback Instance of ICommandCallback<Unit>
     */
    fun sendMessage(namespace: String, payload: JSONObject, callback: ICommandCallback<Unit>?)

    /**
     * Registers a handler for messages received in the sync room/channel.
     */
    fun registerMessageReceiver(
        namespace: String,
        onReceive: (payload: JSONObject, senderId: String, senderInfo: BelsarioDevice) -> Unit
    )

    /**
     * Removes the receive handler for the given namespace.
     **/
    fun unregisterMessageReceiver(
        namespace: String,
        onReceive: (payload: JSONObject, senderId: String, senderInfo: BelsarioDevice) -> Unit
    )
}
