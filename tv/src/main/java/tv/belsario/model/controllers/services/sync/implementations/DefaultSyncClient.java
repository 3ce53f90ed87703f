/*
 * Drives a second-screen session over a sync channel. connect creates a channel from the factory
 * or reuses one, registers this client as its receiver, and turns the channel's status callbacks
 * into mConnectionStatus and the caller's callback. Each playback command (start, stop, play,
 * pause, seek, captions, exit, hello, event) builds a message and routes it through send. Most of
 * them first call the matching superclass method. While mSyncChannel is null, send passes messages
 * only to the superclass. Incoming messages stamp the last-activity time, which connect resets to
 * null.
 */
package tv.belsario.model.controllers.services.sync.implementations;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import tv.belsario.api.VideoStreamInfo;
import tv.belsario.api.VideoTrackInfo;
import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.controllers.services.sync.base.BaseSyncClient;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.channel.factory.SyncChannelFactory;
import tv.belsario.sync.message.ClosedCaptionsMessage;
import tv.belsario.sync.message.ExitMessage;
import tv.belsario.sync.message.HelloMessage;
import tv.belsario.sync.message.LaunchAppletMessage;
import tv.belsario.sync.message.PauseMessage;
import tv.belsario.sync.message.PlayMessage;
import tv.belsario.sync.message.SeekMessage;
import tv.belsario.sync.message.StartMessage;
import tv.belsario.sync.message.StopMessage;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.SyncMessageEvent;
import tv.belsario.sync.message.SyncTextTrack;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class DefaultSyncClient extends BaseSyncClient {

    public static final String LOG_TAG = "DefaultSyncClient";

    /**
     * Channel the client talks through. It is null until connect, the test constructor or the
     * setter supplies one, and connect replaces it when given a config with another channel ID.
     */
    public BaseChannel mSyncChannel;
    /**
     * Written by connect, disconnect and the channel callbacks; getConnectionStatus reports it
     * unchanged.
     */
    public SyncConnectionStatus mConnectionStatus = SyncConnectionStatus.NOT_CONNECTED;

    public DefaultSyncClient() {
    }

    /**
     * Injects a ready channel so tests can skip the factory; a later connect keeps it when its
     * channel ID matches the config.
     */
    @VisibleForTesting
    public DefaultSyncClient(BaseChannel syncChannel) {
        this();
        mSyncChannel = syncChannel;
    }

    @Override
    public void connect(final SyncChannelConfig syncChannelConfig, final String appID,
                        final boolean connectionRetry, final IChannelProvider.IChannelStatusCallback callback)
    {
        super.connect(syncChannelConfig, appID, connectionRetry, callback);

        // Stored in the field rather than captured: the inner callback below reads
        // mConnectionCallback when it fires, so after a second connect the newer caller is the one
        // notified.
        mConnectionCallback = callback;

        // If we already have channel and its ID is as same as required - skip it, otherwise create new one
        if (mSyncChannel != null) {
            // Example: a channel with ID a and a config with ID b disconnects the old channel,
            // builds a new one and records appID as the alias; with matching IDs the old channel
            // and alias are kept.
            if (!mSyncChannel.getChannelID().equals(syncChannelConfig.getChannelId())) {
                mSyncChannel.disconnect();
                mSyncChannel = null;
                mSyncChannel = SyncChannelFactory.create(syncChannelConfig);
                mSyncChannelAlias = appID;
            }

        } else {
            mSyncChannel = SyncChannelFactory.create(syncChannelConfig);
            mSyncChannelAlias = appID;
        }

        // Reset since last active time
        setTimeSinceLastMessage(null);

        // Registered on every connect, including when the existing channel is reused, so incoming
        // messages reach onReceive.
        mSyncChannel.addReceiver(this);

        // Set before the channel is asked to connect, so a status query during the attempt reads
        // CONNECTING; the callbacks then move it to CONNECTED or NOT_CONNECTED.
        mConnectionStatus = SyncConnectionStatus.CONNECTING;

        // Each outcome updates the status first and then logs and forwards, so the caller's
        // callback already sees the new value through getConnectionStatus.
        mSyncChannel.connect(new IChannelProvider.IChannelStatusCallback() {
            @Override
            public void onConnectionSuccess() {
                mConnectionStatus = SyncConnectionStatus.CONNECTED;
                log();
                mConnectionCallback.onConnectionSuccess();
            }

            @Override
            public void onConnectionFailure(BelsarioError error) {
                mConnectionStatus = SyncConnectionStatus.NOT_CONNECTED;
                log();
                mConnectionCallback.onConnectionFailure(error);
            }

            @Override
            public void onDisconnection(BelsarioError error) {
                mConnectionStatus = SyncConnectionStatus.NOT_CONNECTED;
                log();
                mConnectionCallback.onDisconnection(error);
            }
        });
    }

    @Override
    public void disconnect() {
        // The channel object is kept after it is disconnected, so a later connect with the same
        // channel ID reconnects that same instance.
        super.disconnect();

        if (mSyncChannel != null) {
            mSyncChannel.disconnect();
        }

        mConnectionStatus = SyncConnectionStatus.NOT_CONNECTED;
        log();
    }

    @Override
    public SyncConnectionStatus getConnectionStatus() {
        return mConnectionStatus;
    }

    @Override
    public void send (SyncMessage msg, ICommandCallback callback) {
        // The superclass always sees the message; the channel receives it only when present, with
        // the callback passed straight through.
        super.send(msg, callback);
        if (mSyncChannel != null) {
            mSyncChannel.send(msg, callback);
        }
    }

    @Override
    public void launchApplet(String appId) {
        super.launchApplet(appId);
        LaunchAppletMessage msg = new LaunchAppletMessage(appId);
        send(msg, null);
    }

    @Override
    public void start(VideoInfo videoInfo, long playbackPosition) {
        super.start(videoInfo, playbackPosition);

        // The start position goes into the constructor; the rest is copied from the video info and
        // its metadata, with the cue points copied into a new list so the message holds its own
        // list.
        StartMessage msg = new StartMessage(playbackPosition);
        msg.setTitle(videoInfo.getTitle());
        msg.setGUID(videoInfo.getGUID());
        msg.setIsLive(videoInfo.isLive());
        msg.setImageURL(videoInfo.getImageURL());
        msg.setVideoDescription(videoInfo.getMetadata().getDescription());
        msg.setCuepoints(new ArrayList<>(videoInfo.getMetadata().getCuePoints()));
        msg.setCustomMetadata(videoInfo.getMetadata().getCustomMetadata());

        // get stream info
        VideoStreamInfo streamInfo = videoInfo.getStreamInfo();
        // Protocol and DRM enums are sent as their getValue results.
        msg.setProtocolType(streamInfo.getScreenProtocol().getValue());
        msg.setDrmType(streamInfo.getDRM().getValue());
        msg.setDrmLicenseURL(streamInfo.getDrmLicenseURL());
        msg.setDrmCustomData(streamInfo.getDrmCustomData());
        msg.setVideoURL(streamInfo.getVideoURL());
        msg.setCustomStreamInfo(streamInfo.getCustomStreamInfo());
        // The text tracks (type 1) go as the caption tracks that the screen may show.
        for (VideoTrackInfo track : streamInfo.getTracks()) {
            if (track.getType() == 1) {
                msg.getClosedCaptions().getAvailableTracks().add(new SyncTextTrack(track.getId(), track.getLanguage()));
            }
        }

        send(msg, null);
        Logger.d(LOG_TAG, String.format("[%s] Sent START_VIDEO message %s", getClass().getSimpleName(), msg));
    }

    @Override
    public void stop(VideoInfo videoInfo, String reason) {
        super.stop(videoInfo, reason);

        StopMessage msg = new StopMessage();
        msg.setParam(reason);
        send(msg, null);
        Logger.d(LOG_TAG, String.format("[%s] Sent STOP message %s", getClass().getSimpleName(), msg));
    }

    @Override
    public void play(VideoInfo videoInfo) {
        super.play(videoInfo);

        PlayMessage msg = new PlayMessage();
        send(msg, null);
        Logger.d(LOG_TAG, String.format("[%s] Sent PLAY message %s", getClass().getSimpleName(), msg));
    }

    @Override
    public void pause(VideoInfo videoInfo) {
        super.pause(videoInfo);

        PauseMessage msg = new PauseMessage();
        send(msg, null);
        Logger.d(LOG_TAG, String.format("[%s] Sent PAUSE message %s", getClass().getSimpleName(), msg));
    }

    @Override
    public void seek(VideoInfo videoInfo, long seekPosition) {
        super.seek(videoInfo, seekPosition);

        SeekMessage msg = new SeekMessage(seekPosition);
        send(msg, null);
        Logger.d(LOG_TAG, String.format("[%s] Sent SEEK message %s", getClass().getSimpleName(), msg));
    }

    /**
     * Unlike the other commands this does not call the superclass; a null list is logged and
     * nothing is sent.
     */
    @Override
    public void setActiveTracks(VideoInfo videoInfo, List<VideoTrackInfo> activeTracks) {
        if (activeTracks == null) {
            Logger.w(LOG_TAG, "Trying to set active tracks with null list!");
            return;
        }

        // An empty list still sends a message with an empty track ID; example: active tracks with
        // IDs 7 and 9 send "7".
        String trackId = "";
        // Only the first active track is sent
        if (!activeTracks.isEmpty()) {
            trackId = String.valueOf(activeTracks.get(0).getId());
        }

        ClosedCaptionsMessage msg = new ClosedCaptionsMessage(trackId);
        send(msg, null);
        Logger.v(LOG_TAG, String.format("[%s] Sent CLOSED CAPTIONS message %s", getClass().getSimpleName(), msg));
    }

    @Override
    public void exit(final String reason) {
        super.exit(reason);

        ExitMessage msg = new ExitMessage();
        // TextUtils.isEmpty treats null as empty, so a null or empty reason sends EXIT with no
        // parameter; Locale.ROOT keeps the lowercasing independent of the device locale, so "USER"
        // always becomes "user".
        if (!TextUtils.isEmpty(reason)) {
            msg.setParam(reason.toLowerCase(Locale.ROOT));
        }
        send(msg, null);
        Logger.d(LOG_TAG, String.format("[%s] Sent EXIT message %s", getClass().getSimpleName(), msg));
    }

    @Override
    public void hello(final String deviceID) {
        super.hello(deviceID);

        HelloMessage msg = new HelloMessage();
        // The device ID is carried in the message's type field.
        msg.setType(deviceID);
        send(msg, null);
        Logger.d(LOG_TAG, String.format("[%s] Sent HELLO message %s", getClass().getSimpleName(), msg));
    }

    @Override
    public void sendEventWithName(@NonNull String eventName, @NonNull JSONObject jsonObject) {
        super.sendEventWithName(eventName, jsonObject);

        // The JSON object is attached unchanged as the payload of the named event.
        SyncMessageEvent eventMsg = new SyncMessageEvent();
        eventMsg.setEventName(eventName);
        eventMsg.setEventData(jsonObject);

        send(eventMsg, null);
        Logger.d(LOG_TAG, String.format("[%s] Sent EVENT message %s", getClass().getSimpleName(), eventMsg));
    }

    @Override
    public void onReceive(SyncMessage msg) {
        super.onReceive(msg);
        // Every received message refreshes the last-activity time that connect clears.
        setTimeSinceLastMessage(new Date());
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

    /**
     * Outside tests this is meant to be called only by subclasses; it swaps the field without
     * disconnecting the old channel or registering this client as a receiver.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    public void setSyncChannel(BaseChannel syncChannel) {
        this.mSyncChannel = syncChannel;
    }
}
