/*
 * Tracks one channel session on top of a ChannelTransport. connect and disconnect forward to the
 * transport, while a state listener registered in init copies every transport state into
 * sessionState. When the transport reports state 4, the listener builds a BelsarioChannelSession
 * from the stored channelId, using the transport itself as the messaging client, and notifies
 * registered listeners. State 2 clears the session and notifies them too. connect must store
 * channelId before calling the transport, because the state-4 branch reads it.
 */
package tv.belsario.api.session.channel

import tv.belsario.api.session.SessionStateListener
import tv.belsario.sessions.channel.transport.ChannelTransport
import tv.belsario.sync.logging.LogActionTag
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.Logger
import tv.belsario.utils.BelsarioError

/**
 * Belsario Channel Session Manager.<br><br>
 *
 * Use this class to establish, maintain, or tear down Belsario sessions on the current channel.
 */
class BelsarioChannelSessionManager {

    /**
     * Shared by the session it creates and by the state callbacks; each manager has its own
     * transport.
     */
    private val transport = ChannelTransport()
    private val listeners = mutableListOf<SessionStateListener>()

    /**
     * Last channel passed to connect; it is not cleared on disconnect, so a later state 4 reuses
     * it.
     */
    private var channelId: String? = null

    var session: BelsarioChannelSession? = null
    /**
     * Written only by the transport's state listener; isConnecting and isConnected read it as 3
     * and 4.
     */
    var sessionState = 1

    private val stateListener = object : SessionStateListener {
        override fun onSessionStateChanged(state: Int) {
            // Stored for every state, including states that are not forwarded to listeners below.
            sessionState = state
            when (state) {
                // connected
                4 -> {
                    // If no connect has stored a channel ID, state 4 is recorded but no session is
                    // built and listeners are not told.
                    channelId?.let {
                        Logger.log(
                            LOG_TAG,
                            null,
                            LogActionTag.ActionConnectSuccess.toString(),
                            "channel ID = $it",
                            Logger.TYPE.VERBOSE
                        )
                        session =
                            BelsarioChannelSession(
                                BelsarioChannelInfo(it),
                                transport
                            )
                        listeners.forEach {
                            it.onSessionStateChanged(4)
                        }
                    }
                }
                // disconnected
                2 -> {
                    Logger.log(
                        LOG_TAG,
                        null,
                        LogActionTag.ActionDisconnect.toString(),
                        "",
                        Logger.TYPE.VERBOSE
                    )
                    // Cleared before listeners run, so they see no session.
                    session = null
                    listeners.forEach {
                        it.onSessionStateChanged(2)
                    }
                }
            }
        }
    }

    /**
     * Lets connect drop the result of the implicit disconnect when it switches channels.
     */
    private val noOpCallback = NoOpCallback()

    init {
        // Registered once at construction, so state changes are tracked before the first connect.
        transport.addStateListener(stateListener)
    }

    /**
     * Requests a Belsario session on the given channel.
     * <br><br>
     * @param channelId Belsario-assigned ID of your channel.
     */
    fun connect(channelId: String, callback: ICommandCallback<BelsarioChannelInfo>) {
        Logger.log(
            LOG_TAG,
            null,
            LogActionTag.ActionConnect.toString(),
            "channel ID = $channelId",
            Logger.TYPE.INFO
        )

        // While state is 3, the request returns here without reaching the transport or the
        // callback.
        if (isConnecting()) {
            Logger.log(
                LOG_TAG,
                null,
                LogActionTag.ActionConnect.toString(),
                "already connecting",
                Logger.TYPE.WARNING
            )
            return
        }

        if (isConnected()) {
            if (this.channelId == channelId) {
                Logger.log(
                    LOG_TAG,
                    null,
                    LogActionTag.ActionConnect.toString(),
                    "already connected, duplicate connect request",
                    Logger.TYPE.WARNING
                )

                // Answered locally with a new info object; the transport is not asked again.
                callback.onSuccess(BelsarioChannelInfo(channelId))
                return
            } else {
                Logger.log(
                    LOG_TAG,
                    null,
                    LogActionTag.ActionConnect.toString(),
                    "connected to a different channel, disconnecting",
                    Logger.TYPE.WARNING
                )

                // The new connect below is issued right after this call, without waiting for its
                // result.
                disconnect(noOpCallback)
            }
        }

        // Must come before transport.connect, because the state-4 listener reads this field to
        // build the session.
        this.channelId = channelId
        transport.connect(channelId, ConnectCallback(callback))
    }

    /**
     * Terminates the active Belsario session.
     */
    fun disconnect(callback: ICommandCallback<Unit>) {
        Logger.log(
            LOG_TAG,
            null,
            LogActionTag.ActionDisconnect.toString(),
            "",
            Logger.TYPE.INFO
        )
        transport.disconnect(DisconnectCallback(callback))
    }

    /**
     * Adds a Belsario session state listener.
     * <br><br>
     * @param listener SessionStateListener
     */
    fun addSessionStateListener(listener: SessionStateListener) {
        Logger.log(LOG_TAG, null, "ADD-ST-LSTN", "", Logger.TYPE.VERBOSE)
        // Duplicates are kept, so a listener added twice is notified twice; remove takes out one
        // entry per call.
        listeners.add(listener)
    }

    /**
     * Removes a Belsario session state listener.
     * <br><br>
     * @param listener SessionStateListener
     */
    fun removeSessionStateListener(listener: SessionStateListener) {
        Logger.log(LOG_TAG, null, "RMV-ST-LSTN", "", Logger.TYPE.VERBOSE)
        listeners.remove(listener)
    }

    fun isConnecting(): Boolean =
        (sessionState == 3)

    fun isConnected(): Boolean =
        (sessionState == 4)

    private class NoOpCallback : ICommandCallback<Unit> {
        override fun onSuccess(result: Unit) { }

        override fun onFailure(error: BelsarioError?) { }
    }

    /**
     * Passes both outcomes unchanged to the caller's callback.
     */
    private class ConnectCallback(private val callback: ICommandCallback<BelsarioChannelInfo>) :
        ICommandCallback<BelsarioChannelInfo> {
        override fun onSuccess(result: BelsarioChannelInfo) {
            callback.onSuccess(result)
        }

        override fun onFailure(error: BelsarioError?) {
            callback.onFailure(error)
        }
    }

    private class DisconnectCallback(private val callback: ICommandCallback<Unit>) :
        ICommandCallback<Unit> {
        override fun onSuccess(result: Unit) {
            callback.onSuccess(result)
        }

        override fun onFailure(error: BelsarioError?) {
            callback.onFailure(error)
        }
    }

    companion object {
        const val LOG_TAG = "BelsarioChannelSessionManager"
    }
}
