package tv.belsario.sync.channel.base;

import androidx.annotation.NonNull;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

import tv.belsario.api.VideoTrackInfo;
import tv.belsario.api.session.VideoTrackStatus;
import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.controllers.services.sync.base.BaseSyncClient;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.ICommandCallback;

/**
 * Hands the sync messages it emits to its receivers, in the order they were added. A receiver
 * added twice is held once, and a receiver may add or remove receivers while a message is handed
 * on.
 *
 * It also declares the commands of a sync client (BaseSyncClient implements them) with bodies that
 * do nothing, so that every emitter, a channel or the current video model too, can stand where a
 * client is expected.
 */
public abstract class SyncMessageEmitter {

    public interface SyncMessageReceiver {
        void onReceive(SyncMessage message);
    }

    private final CopyOnWriteArraySet<SyncMessageReceiver> mReceivers = new CopyOnWriteArraySet<>();

    public void addReceiver(SyncMessageReceiver receiver) {
        mReceivers.add(receiver);
    }

    public void removeReceiver(SyncMessageReceiver receiver) {
        mReceivers.remove(receiver);
    }

    protected void emit(SyncMessage message) {
        for (SyncMessageReceiver receiver : mReceivers) {
            receiver.onReceive(message);
        }
    }

    // Sync client commands

    public void connect(SyncChannelConfig channel, String alias, boolean reconnecting, IChannelProvider.IChannelStatusCallback callback) {
    }

    public void disconnect() {
    }

    public BaseSyncClient.SyncConnectionStatus getConnectionStatus() {
        return BaseSyncClient.SyncConnectionStatus.NOT_CONNECTED;
    }

    public void send(SyncMessage message, ICommandCallback<Boolean> callback) {
    }

    public void launchApplet(String appletId) {
    }

    public void start(VideoInfo videoInfo, long position) {
    }

    public void stop(VideoInfo videoInfo, String reason) {
    }

    public void play(VideoInfo videoInfo) {
    }

    public void pause(VideoInfo videoInfo) {
    }

    public void seek(VideoInfo videoInfo, long position) {
    }

    public boolean isVideoPlaying() {
        return false;
    }

    public void setActiveTracks(VideoInfo videoInfo, List<VideoTrackInfo> activeTracks) {
    }

    public VideoTrackStatus getTrackStatus() {
        return null;
    }

    public void exit(String reason) {
    }

    public void hello(String type) {
    }

    public void sendEventWithName(@NonNull String eventName, @NonNull JSONObject data) {
    }

    public void setTimeSinceLastMessage(Date lastMessageReceiveTime) {
    }

    /**
     * Milliseconds since the last message was received, or -1 when none was.
     */
    public long getTimeSinceLastMessage() {
        return -1;
    }

    public IChannelProvider.IChannelStatusCallback getConnectionCallback() {
        return null;
    }

    public SyncChannelConfig getSyncChannelConfig() {
        return null;
    }

    public String getSyncChannelAlias() {
        return "";
    }

    public BaseChannel getSyncChannel() {
        return null;
    }

    public String getSyncChannelId() {
        return "";
    }
}
