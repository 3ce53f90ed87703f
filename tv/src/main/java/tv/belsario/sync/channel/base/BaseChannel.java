package tv.belsario.sync.channel.base;

import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

/**
 * A sync channel: a named link to the screen app. Subclasses supply the transport and emit each
 * message that arrives on it to the channel's receivers. This base has no transport: it only logs.
 */
public class BaseChannel extends SyncMessageEmitter {

    public static final String LOG_TAG = "BaseChannel";

    private final String mChannelID;

    public BaseChannel(String channelId) {
        mChannelID = channelId;
    }

    public String getChannelID() {
        return mChannelID;
    }

    /**
     * Reports through the callback: success once the channel is joined, failure if it can't be,
     * and disconnection if it is lost afterwards.
     */
    public void connect(IChannelProvider.IChannelStatusCallback callback) {
        Logger.d(LOG_TAG, String.format("CONNECT called on channel %s", mChannelID));
    }

    @Override
    public void disconnect() {
        Logger.d(LOG_TAG, String.format("DISCONNECT called on channel %s", mChannelID));
    }

    /**
     * The callback, which may be null, hears whether the message went out.
     */
    @Override
    public void send(SyncMessage message, ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, String.format("SEND called on channel %s: %s", mChannelID, message));
    }
}
