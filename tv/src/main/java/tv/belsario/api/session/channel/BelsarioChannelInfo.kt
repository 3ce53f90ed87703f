package tv.belsario.api.session.channel

/**
 * Channel information for a Belsario Channel Session.
 */
data class BelsarioChannelInfo(
    /**
     * ID of the app linked to this Belsario session. This is your channel ID if you are building
     * for Belsario Channel.
     */
    val channelId: String
)
