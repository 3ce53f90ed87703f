/*
 * Extends the Google Cast client with a sync channel of its own for messaging. postConnect creates
 * that channel once, registers this client as its receiver, and mirrors the channel's status into
 * mConnectionStatus and the caller's optional callback. disconnect tears the channel down and
 * drops it, so the next postConnect builds a fresh one. Outgoing messages go to the parent's send
 * and then to this channel. Cast media status updates are only logged.
 */
package tv.belsario.model.controllers.services.sync.implementations.googlecast;

import androidx.annotation.NonNull;

import com.google.android.gms.cast.MediaStatus;

import org.json.JSONObject;

import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.model.controllers.services.sync.base.BaseSyncClient;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.channel.factory.SyncChannelFactory;
import tv.belsario.sync.channel.implementations.googlecast.GoogleCastFacade;
import tv.belsario.sync.message.HelloMessage;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.SyncMessageEvent;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Google Cast SyncClient, which implements API to send messages to the receiver
 * to start video, control video playback etc.
 *
 * Note: This is modified implementation of GCDefaultClient class. This one uses
 *       its own sync channel to establish the connection
 */
public class GCCustomChannelClient extends GCDefaultClient {

    public static final String LOG_TAG = "GCCustomChannelClient";

    public BaseChannel mSyncChannel;

    @Override
    public void postConnect(final SyncChannelConfig channelConfig, final String appID,
                               final boolean connectionRetry, final IChannelProvider.IChannelStatusCallback callback)
    {
        // If first time, create the sync channel
        if (mSyncChannel == null) {
            // Only the first call creates the channel; later calls reuse it whatever config or
            // appID they pass, until disconnect clears it.
            mSyncChannel = SyncChannelFactory.create(channelConfig);
            mSyncChannelAlias = appID;
        }
        // Registered on each call, so a reused channel is attached again too.
        mSyncChannel.addReceiver(this);
        mConnectionStatus = BaseSyncClient.SyncConnectionStatus.CONNECTING;
        // The caller's callback may be null: each outcome still updates the status and logs, and
        // forwards only when a callback was given.
        mSyncChannel.connect(new IChannelProvider.IChannelStatusCallback() {
            @Override
            public void onConnectionSuccess() {
                mConnectionStatus = BaseSyncClient.SyncConnectionStatus.CONNECTED;
                log();
                if (callback != null) {
                    callback.onConnectionSuccess();
                }
            }

            @Override
            public void onConnectionFailure(BelsarioError error) {
                mConnectionStatus = BaseSyncClient.SyncConnectionStatus.NOT_CONNECTED;
                log();
                if (callback != null) {
                    callback.onConnectionFailure(error);
                }
            }

            @Override
            public void onDisconnection(BelsarioError error) {
                mConnectionStatus = BaseSyncClient.SyncConnectionStatus.NOT_CONNECTED;
                log();
                if (callback != null) {
                    callback.onDisconnection(error);
                }
            }
        });
    }

    @Override
    public void disconnect() {
        // Setting the field to null after disconnecting makes the next postConnect build a new
        // channel from its config.
        super.disconnect();

        if (mSyncChannel != null) {
            mSyncChannel.disconnect();
            mSyncChannel = null;
        }
    }

    @Override
    public void send (SyncMessage msg, ICommandCallback callback) {
        // The parent's send runs first; this channel gets the message only while it exists, so
        // sends after disconnect reach the parent alone.
        super.send(msg, callback);
        if (mSyncChannel != null) {
            mSyncChannel.send(msg, callback);
        }
    }

    /**
     * Does not call the parent's hello; the message goes through this class's send with a callback
     * that only logs whether delivery succeeded.
     */
    @Override
    public void hello(final String deviceID) {

        final HelloMessage msg = new HelloMessage();
        msg.setType(deviceID);
        send(msg, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean responseObj) {
                Logger.d(LOG_TAG, String.format("[%s] Successfully sent HELLO message %s", getClass().getSimpleName(), msg));
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.d(LOG_TAG, String.format("[%s] Failed to send HELLO message %s", getClass().getSimpleName(), msg));
            }
        });
    }

    @Override
    public void sendEventWithName (@NonNull String eventName, @NonNull JSONObject jsonObject) {
        super.sendEventWithName(eventName, jsonObject);
        SyncMessageEvent eventMsg = new SyncMessageEvent();
        eventMsg.setEventName(eventName);
        eventMsg.setEventData(jsonObject);
        send(eventMsg, null);
        Logger.d(LOG_TAG, String.format("[%s] Sent EVENT message %s", getClass().getSimpleName(), eventMsg));
    }

    /**
     * Only logs the latest media status from the Cast facade; nothing is sent and no state
     * changes.
     */
    @Override
    public void onStatusUpdated() {
        MediaStatus mediaStatus = GoogleCastFacade.getInstance().getMediaStatus();
        Logger.v(LOG_TAG, "Got media status = " + mediaStatus);
    }

    /**
     * Get active channel that is using by client
     *
     * @return Returns current SyncChannel
     */
    @Override
    public BaseChannel getSyncChannel() {
        return mSyncChannel;
    }
}
