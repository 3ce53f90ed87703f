/*
 * Sends and receives named JSON events over at most one joined sync channel at a time. connect
 * builds the channel, attaches the shared messageReceiver and reports progress through setState.
 * Each incoming SyncMessageEvent is matched by event name against receivers, and every handler for
 * that namespace gets the payload, the sender id and a device built from the header. sendMessage
 * stamps each outgoing event with this instance's senderId and fails at once when no channel is
 * joined. leave is the one teardown path, used by connect, disconnect and the channel callbacks.
 */
package tv.belsario.sessions.channel.transport

import org.json.JSONObject
import tv.belsario.api.session.SessionStateListener
import tv.belsario.api.session.channel.BelsarioChannelInfo
import tv.belsario.api.session.common.BelsarioMessagingClient
import tv.belsario.api.session.model.device.BelsarioDevice
import tv.belsario.api.session.model.device.BelsarioDeviceType
import tv.belsario.sync.IChannelProvider
import tv.belsario.sync.channel.base.BaseChannel
import tv.belsario.sync.channel.base.SyncMessageEmitter
import tv.belsario.sync.channel.factory.SyncChannelConfigFactory
import tv.belsario.sync.channel.factory.SyncChannelFactory
import tv.belsario.sync.message.SyncMessage
import tv.belsario.sync.message.SyncMessageEvent
import tv.belsario.utils.BelsarioError
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.Logger
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The messaging client of a channel session: a sync service channel joined by its channel id.
 * A message is an event whose name is its namespace and whose data is its payload; it reaches
 * every other client of the channel. State listeners hear 3 (connecting), 4 (connected) and
 * 2 (disconnected); until the first connect it is idle (1).
 */
class ChannelTransport : BelsarioMessagingClient {

    /**
     * Fixed for the life of the instance, so every message this transport sends carries the same
     * id.
     */
    private val senderId = UUID.randomUUID().toString()
    private val stateListeners = CopyOnWriteArraySet<SessionStateListener>()
    /**
     * A plain HashMap, so every access goes through synchronized(receivers).
     */
    private val receivers =
        HashMap<String, CopyOnWriteArrayList<(JSONObject, String, BelsarioDevice) -> Unit>>()
    private var channel: BaseChannel? = null

    private val messageReceiver = SyncMessageEmitter.SyncMessageReceiver { message ->
        if (message is SyncMessageEvent) {
            // Copies the handlers under the lock and calls them outside it, so a handler may
            // register or unregister receivers while a message is being delivered.
            val handlers = synchronized(receivers) { receivers[message.eventName]?.toList() }
            // Missing data becomes an empty object and a missing sender id becomes "", so handlers
            // always get non-null values.
            handlers?.forEach { it(message.eventData ?: JSONObject(), message.header.senderID ?: "", sender(message.header)) }
        }
    }

    fun addStateListener(listener: SessionStateListener) {
        stateListeners.add(listener)
    }

    /**
     * Joins the channel, leaving the one joined before. The callback hears once whether it was
     * joined; a loss of the channel afterwards only moves the state to 2.
     */
    fun connect(channelId: String, callback: ICommandCallback<BelsarioChannelInfo>) {
        // Detaches and disconnects the previous channel first. Its later callbacks then fail the
        // identity checks below.
        leave()
        val newChannel =
            SyncChannelFactory.create(SyncChannelConfigFactory.createPubnubChannelConfig(channelId))
        channel = newChannel
        newChannel.addReceiver(messageReceiver)
        setState(3)
        newChannel.connect(object : IChannelProvider.IChannelStatusCallback {
            override fun onConnectionSuccess() {
                setState(4)
                callback.onSuccess(BelsarioChannelInfo(channelId))
            }

            override fun onConnectionFailure(error: BelsarioError?) {
                Logger.w(LOG_TAG, "Could not join channel $channelId: ${error?.message}")
                // A late failure from a channel that a newer connect replaced must not tear down
                // the newer one. The callback still hears the failure.
                if (channel === newChannel) {
                    leave()
                    setState(2)
                }
                callback.onFailure(error)
            }

            override fun onDisconnection(error: BelsarioError?) {
                Logger.w(LOG_TAG, "Lost channel $channelId: ${error?.message}")
                // The callback is not called here because it has already heard success.
                if (channel === newChannel) {
                    leave()
                    setState(2)
                }
            }
        })
    }

    fun disconnect(callback: ICommandCallback<Unit>) {
        // Reports state 2 and success even when no channel was joined.
        leave()
        setState(2)
        callback.onSuccess(Unit)
    }

    override fun sendMessage(namespace: String, payload: JSONObject, callback: ICommandCallback<Unit>?) {
        val message = SyncMessageEvent()
        message.eventName = namespace
        message.eventData = payload
        message.header.senderID = senderId
        // Reads the field once, so a concurrent leave cannot null it between the check and the
        // send.
        val current = channel
        if (current == null) {
            callback?.onFailure(BelsarioError.newError("GENERIC_ERROR", "No channel joined"))
            return
        }
        // The Boolean result is ignored, and any success is reported as Unit.
        current.send(message, object : ICommandCallback<Boolean> {
            override fun onSuccess(result: Boolean) {
                callback?.onSuccess(Unit)
            }

            override fun onFailure(error: BelsarioError?) {
                callback?.onFailure(error)
            }
        })
    }

    override fun registerMessageReceiver(
        namespace: String,
        onReceive: (payload: JSONObject, senderId: String, senderInfo: BelsarioDevice) -> Unit
    ) {
        synchronized(receivers) {
            // The same handler added twice is called twice per message. Removal matches by
            // equality, so the same function instance must be passed to unregister.
            receivers.getOrPut(namespace) { CopyOnWriteArrayList() }.add(onReceive)
        }
    }

    override fun unregisterMessageReceiver(
        namespace: String,
        onReceive: (payload: JSONObject, senderId: String, senderInfo: BelsarioDevice) -> Unit
    ) {
        synchronized(receivers) {
            receivers[namespace]?.remove(onReceive)
        }
    }

    private fun leave() {
        channel?.let {
            // Cleared before disconnecting, so callbacks the old channel fires during disconnect
            // fail the identity check and do not re-enter leave.
            channel = null
            it.removeReceiver(messageReceiver)
            it.disconnect()
        }
    }

    private fun setState(newState: Int) {
        // Listeners run on the calling thread, which may be a channel callback thread.
        stateListeners.forEach { it.onSessionStateChanged(newState) }
    }

    /**
     * All that a message tells of its sender: its id and whether it is a phone or a screen.
     */
    private fun sender(header: SyncMessage.Header): BelsarioDevice = BelsarioDevice(
        header.senderID ?: "", "", "", null, null,
        if (header.senderType == "phone") BelsarioDeviceType.ANDROID_MOBILE else BelsarioDeviceType.UNKNOWN
    )

    companion object {
        const val LOG_TAG = "ChannelTransport"
    }
}
