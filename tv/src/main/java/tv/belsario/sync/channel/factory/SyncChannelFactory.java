package tv.belsario.sync.channel.factory;

import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.channel.implementations.googlecast.GoogleCastChannel;
import tv.belsario.sync.channel.implementations.pubnub.PubnubChannel;

/**
 * Makes the channel that a config names: the Google Cast custom channel for the googlecast type,
 * else (pubnub, sendertest) a channel of the sync service.
 */
public class SyncChannelFactory {

    public static BaseChannel create(SyncChannelConfig config) {
        if (SyncChannelConfig.TYPE_GOOGLECAST.equals(config.getType())) {
            return new GoogleCastChannel(config.getChannelId());
        }
        return new PubnubChannel(config.getChannelId());
    }
}
