package tv.belsario.api.session.channel

import tv.belsario.api.session.common.BelsarioMessagingClient

/**
 * Belsario Channel Session.
 */
class BelsarioChannelSession(
    /**
     * Metadata about the channel linked to this Belsario session.
     */
    val channelInfo: BelsarioChannelInfo,

    /**
     * Messaging client for this session.
     */
    val messagingClient: BelsarioMessagingClient
)
