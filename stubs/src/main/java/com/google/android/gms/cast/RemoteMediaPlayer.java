// Stand-in for Google Cast (com.google.android.gms.cast, the GoogleApiClient API), which no
// registry here serves: drives the media player of the receiver app that the client launched or
// joined (the receiver app plays what it is told, see CastDevice.toApp). Register it for its
// namespace with Cast.CastApi.setMessageReceivedCallbacks(client, player.getNamespace(), player),
// as with the real one: the receiver's status then reaches it after every change and on
// requestStatus, and it calls its OnStatusUpdatedListener.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class RemoteMediaPlayer implements Cast.MessageReceivedCallback {

    public static final String NAMESPACE = "urn:x-cast:com.google.cast.media";

    public interface OnStatusUpdatedListener {
        void onStatusUpdated();
    }

    public interface MediaChannelResult extends Result {
    }

    private volatile MediaStatus mMediaStatus;
    private volatile OnStatusUpdatedListener mStatusUpdatedListener;

    public String getNamespace() {
        return NAMESPACE;
    }

    public void setOnStatusUpdatedListener(OnStatusUpdatedListener listener) {
        mStatusUpdatedListener = listener;
    }

    /** The last status the receiver sent, or null before the first. */
    public MediaStatus getMediaStatus() {
        return mMediaStatus;
    }

    public PendingResult<MediaChannelResult> load(GoogleApiClient client, MediaInfo mediaInfo,
                                                  boolean autoplay, long playPosition) {
        CastDevice device = Cast.deviceOf(client);
        return result(device.toApp(device.load(client, mediaInfo, autoplay, playPosition), "start", playPosition, mediaInfo));
    }

    public PendingResult<MediaChannelResult> play(GoogleApiClient client) {
        CastDevice device = Cast.deviceOf(client);
        return result(device.toApp(device.play(client), "play", null, null));
    }

    public PendingResult<MediaChannelResult> pause(GoogleApiClient client) {
        CastDevice device = Cast.deviceOf(client);
        return result(device.toApp(device.pause(client), "pause", null, null));
    }

    public PendingResult<MediaChannelResult> stop(GoogleApiClient client) {
        CastDevice device = Cast.deviceOf(client);
        return result(device.toApp(device.stop(client), "stop", null, null));
    }

    public PendingResult<MediaChannelResult> seek(GoogleApiClient client, long position) {
        CastDevice device = Cast.deviceOf(client);
        return result(device.toApp(device.seek(client, position), "seek", position, null));
    }

    public PendingResult<MediaChannelResult> setActiveMediaTracks(GoogleApiClient client, long[] trackIds) {
        // The app shows the first active track's captions, as a sync cc message tells it; none turns them off.
        CastDevice device = Cast.deviceOf(client);
        return result(device.toApp(device.setActiveTracks(client, trackIds), "cc", trackIds.length == 0 ? null : trackIds[0], null));
    }

    public PendingResult<MediaChannelResult> requestStatus(GoogleApiClient client) {
        return result(Cast.deviceOf(client).requestStatus(client));
    }

    private static PendingResult<MediaChannelResult> result(Status status) {
        return new PendingResult<>(() -> status);
    }

    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
        mMediaStatus = castDevice.mediaStatus();
        OnStatusUpdatedListener listener = mStatusUpdatedListener;
        if (listener != null) {
            listener.onStatusUpdated();
        }
    }
}
