/*
 * Wraps each WebSocket in a Link that carries the status callback and an opened flag. connect
 * swaps in a new Link, and every socket event first compares its Link with mLink. The first event
 * that ends the current Link clears mLink and reports once, as a failure or a disconnection.
 * disconnect clears mLink itself before closing, so a close it asks for is not reported.
 */
package tv.belsario.sync.channel.implementations.pubnub;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

import org.json.JSONException;

import tv.belsario.environment.ServiceAddresses;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.Async.AsyncWebSocket;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

/**
 * A channel of the cloud sync service, which relays each message sent on a channel id to the
 * other clients on the same id: a WebSocket to {syncService}/channel/{channel id}, one JSON
 * message per text frame. Its callbacks run on the UI thread.
 */
public class PubnubChannel extends BaseChannel {

    public static final String LOG_TAG = "PubnubChannel";

    // The current connection; a closed or replaced one reports nothing more.
    private Link mLink;

    public PubnubChannel(String channelId) {
        super(channelId);
    }

    /**
     * Opens a new connection, closing the one the channel had.
     */
    @Override
    public void connect(IChannelProvider.IChannelStatusCallback callback) {
        super.connect(callback);
        // Once the old Link is no longer current, the identity checks drop its late close or error
        // events.
        disconnect();
        URI uri;
        try {
            // The id is form-encoded, so "abc:def" becomes "abc%3Adef". URI.create throws
            // IllegalArgumentException on a malformed address.
            uri = URI.create(ServiceAddresses.syncService() + "/channel/" + URLEncoder.encode(getChannelID(), "UTF-8"));
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            callback.onConnectionFailure(BelsarioError.newError("GENERIC_ERROR", "Bad sync service address: " + e.getMessage()));
            return;
        }
        // Stored before the socket connects, so the Link is already current when onConnect checks
        // it.
        mLink = new Link(uri, callback);
        mLink.mWebSocket.connect();
    }

    @Override
    public void disconnect() {
        super.disconnect();
        if (mLink != null) {
            // Cleared before close, so the socket's resulting onDisconnect finds its Link stale.
            Link link = mLink;
            mLink = null;
            link.mWebSocket.close();
        }
    }

    @Override
    public void send(SyncMessage message, ICommandCallback<Boolean> callback) {
        super.send(message, callback);
        // A Link that has not opened yet counts as not connected, so sends made while connecting
        // fail.
        if (mLink == null || !mLink.mConnected) {
            if (callback != null) {
                callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Sync channel " + getChannelID() + " is not connected"));
            }
            return;
        }
        mLink.mWebSocket.send(message.toJSON().toString());
        // Success means the frame was handed to the socket, not that another client got it.
        if (callback != null) {
            callback.onSuccess(true);
        }
    }

    private final class Link implements AsyncWebSocket.Listener {
        final AsyncWebSocket mWebSocket;
        final IChannelProvider.IChannelStatusCallback mCallback;
        /**
         * Set only by onConnect of the current Link. ended reads it to choose between failure and
         * disconnection.
         */
        boolean mConnected;

        Link(URI uri, IChannelProvider.IChannelStatusCallback callback) {
            mCallback = callback;
            mWebSocket = new AsyncWebSocket(uri, this, null);
        }

        @Override
        public void onConnect() {
            if (mLink == this) {
                mConnected = true;
                mCallback.onConnectionSuccess();
            }
        }

        @Override
        public void onMessage(String text) {
            if (mLink != this) {
                return;
            }
            try {
                emit(SyncMessage.fromJSON(text));
            } catch (JSONException e) {
                Logger.w(LOG_TAG, "Dropped a message that is not JSON: " + text);
            }
        }

        /**
         * Binary frames are ignored.
         */
        @Override
        public void onMessage(byte[] data) {
        }

        @Override
        public void onDisconnect(int code, String reason) {
            ended(BelsarioError.newError("GENERIC_ERROR", "Sync channel closed: " + code + " " + reason));
        }

        @Override
        public void onError(BelsarioError error) {
            ended(error);
        }

        // A failure before the channel was joined, a disconnection after.
        private void ended(BelsarioError error) {
            if (mLink != this) {
                return;
            }
            // Cleared first, so a second ending event from the same socket, such as an error
            // followed by a close, is dropped. A reconnect from inside the callback then finds
            // nothing to close.
            mLink = null;
            if (mConnected) {
                mCallback.onDisconnection(error);
            } else {
                mCallback.onConnectionFailure(error);
            }
        }
    }
}
