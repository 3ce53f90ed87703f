package tv.belsario.sync.channel.implementations.googlecast;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;

import org.json.JSONException;

import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

/**
 * The Google Cast receiver app's custom channel: the sync messages travel as Cast messages on the
 * namespace that is the channel id, over the connection that GoogleCastFacade holds.
 */
public class GoogleCastChannel extends BaseChannel implements Cast.MessageReceivedCallback {

    public static final String LOG_TAG = "GoogleCastChannel";

    public GoogleCastChannel(String namespace) {
        super(namespace);
    }

    /**
     * Joins at once when the facade is connected to a device, else fails.
     */
    @Override
    public void connect(IChannelProvider.IChannelStatusCallback callback) {
        super.connect(callback);
        if (GoogleCastFacade.getInstance().setMessageReceivedCallbacks(getChannelID(), this)) {
            callback.onConnectionSuccess();
        } else {
            callback.onConnectionFailure(BelsarioError.newError("GENERIC_ERROR", "Not connected to a Google Cast device"));
        }
    }

    @Override
    public void disconnect() {
        super.disconnect();
        GoogleCastFacade.getInstance().setMessageReceivedCallbacks(getChannelID(), null);
    }

    @Override
    public void send(SyncMessage message, ICommandCallback<Boolean> callback) {
        super.send(message, callback);
        GoogleCastFacade.getInstance().sendMessage(getChannelID(), message.toJSON().toString(), callback);
    }

    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
        try {
            emit(SyncMessage.fromJSON(message));
        } catch (JSONException e) {
            Logger.w(LOG_TAG, "Dropped a message that is not JSON: " + message);
        }
    }
}
