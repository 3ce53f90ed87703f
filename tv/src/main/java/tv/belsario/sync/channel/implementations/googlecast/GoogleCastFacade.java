/*
 * Keeps one lazily made instance holding one GoogleApiClient at a time, and hands the client's
 * Cast events and the player's status on through its own two listener objects. Because those
 * objects, not the callers' listeners, go into each new client, registrations made here carry
 * across reconnects. Calls go in this order: connect, then after the callback reports success,
 * setMessageReceivedCallbacks for a custom channel and registerRemoteMediaPlayer before any player
 * command. Player commands made before that are dropped. A later connect wipes the player, so it
 * must be registered again.
 */
package tv.belsario.sync.channel.implementations.googlecast;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

/**
 * The one connection to a Google Cast device: its GoogleApiClient, the Cast API over it and the
 * media player of the receiver app. The device's events and the player's status updates go to
 * every listener registered here. Player and volume calls do nothing while not connected.
 */
public class GoogleCastFacade {

    public static final String LOG_TAG = "GoogleCastFacade";

    /**
     * Made on the first getInstance call and never replaced, so every channel and caller shares
     * one connection.
     */
    private static GoogleCastFacade sInstance;

    /**
     * Replaced by each connect, and still set after disconnect until clearGoogleAPIClient or the
     * next connect. isConnected, not a null check, tells whether the link is live.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Null until registerRemoteMediaPlayer succeeds on the current client. hasPlayer guards every
     * player command with it.
     */
    private RemoteMediaPlayer mRemoteMediaPlayer;
    private String mSessionID;
    /**
     * Copy-on-write sets iterate over a snapshot, so a listener may register or unregister during
     * a callback, and adding one twice keeps one entry.
     */
    private final CopyOnWriteArraySet<Cast.Listener> mCastListeners = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<RemoteMediaPlayer.OnStatusUpdatedListener> mStatusListeners = new CopyOnWriteArraySet<>();

    /**
     * Synchronized so that two threads calling at once can't each build an instance.
     */
    public static synchronized GoogleCastFacade getInstance() {
        if (sInstance == null) {
            sInstance = new GoogleCastFacade();
        }
        return sInstance;
    }

    // The device's events, handed to every registered Cast listener.
    private final Cast.Listener mCastListener = new Cast.Listener() {
        @Override
        public void onApplicationStatusChanged() {
            // Every client built in connect gets this object, so listeners registered once keep
            // hearing events after a reconnect.
            for (Cast.Listener listener : mCastListeners) {
                listener.onApplicationStatusChanged();
            }
        }

        @Override
        public void onVolumeChanged() {
            for (Cast.Listener listener : mCastListeners) {
                listener.onVolumeChanged();
            }
        }

        @Override
        public void onApplicationDisconnected(int statusCode) {
            for (Cast.Listener listener : mCastListeners) {
                listener.onApplicationDisconnected(statusCode);
            }
        }
    };

    // The player's status updates, handed to every registered status listener.
    private final RemoteMediaPlayer.OnStatusUpdatedListener mStatusListener = new RemoteMediaPlayer.OnStatusUpdatedListener() {
        @Override
        public void onStatusUpdated() {
            // The player's own listener slot holds only this object, set in
            // registerRemoteMediaPlayer. Handing the update on from here lets several parties
            // watch the status.
            for (RemoteMediaPlayer.OnStatusUpdatedListener listener : mStatusListeners) {
                listener.onStatusUpdated();
            }
        }
    };

    // ---------------------------------------------------------------------------------------------
    // Connection
    // ---------------------------------------------------------------------------------------------

    /**
     * Connects a new client to the device, dropping the one there was. The callback hears on the
     * main thread whether the connection was made.
     */
    public void connect(CastDevice castDevice, Context context, final ICommandCallback<Boolean> callback) {
        Logger.d(LOG_TAG, "Connecting to " + castDevice);
        // The old client is disconnected and then forgotten before the new one is built, so its
        // player can't be used against the new device.
        disconnect();
        clearGoogleAPIClient();
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addApi(Cast.API, Cast.CastOptions.builder(castDevice, mCastListener).build())
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {
                        // Reports only the connection. The caller still has to register the player
                        // and any custom channel afterwards.
                        callback.onSuccess(true);
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        // Only logged. The callback was already answered by onConnected and is not
                        // told of the suspension.
                        Logger.w(LOG_TAG, "Connection suspended, cause = " + cause);
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        // The ConnectionResult goes into the error text. The failed client stays
                        // in mGoogleApiClient.
                        callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Google Cast connection failed: " + result));
                    }
                })
                .build();
        // Returns before the outcome is known; the outcome arrives later through the callbacks
        // above.
        mGoogleApiClient.connect();
    }

    public void disconnect() {
        // The client and player fields are kept, but every guarded call then sees isConnected
        // false.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    public boolean isConnected() {
        return mGoogleApiClient != null && mGoogleApiClient.isConnected();
    }

    public boolean isConnecting() {
        return mGoogleApiClient != null && mGoogleApiClient.isConnecting();
    }

    public GoogleApiClient getGoogleApiClient() {
        return mGoogleApiClient;
    }

    /**
     * Forgets the client, with its media player and session.
     */
    public void clearGoogleAPIClient() {
        // Does not disconnect, which is why connect calls disconnect before this.
        mGoogleApiClient = null;
        mRemoteMediaPlayer = null;
        mSessionID = null;
    }

    public void registerCastListener(Cast.Listener listener) {
        mCastListeners.add(listener);
    }

    public void unregisterCastListener(Cast.Listener listener) {
        mCastListeners.remove(listener);
    }

    /**
     * The id of the receiver app running on the device, or null.
     */
    public String getRunningApplicationId() {
        // Checked first so the Cast API is queried only over a connected client.
        if (!isConnected()) {
            return null;
        }
        ApplicationMetadata metadata = Cast.CastApi.getApplicationMetadata(mGoogleApiClient);
        return metadata == null ? null : metadata.getApplicationId();
    }

    public void setSessionID(String sessionID) {
        mSessionID = sessionID;
    }

    // ---------------------------------------------------------------------------------------------
    // Custom channel
    // ---------------------------------------------------------------------------------------------

    /**
     * Has the receiver app's messages on namespace handed to callbacks (none for null); false when
     * that can't be done.
     */
    public boolean setMessageReceivedCallbacks(String namespace, Cast.MessageReceivedCallback callbacks) {
        if (!isConnected()) {
            return false;
        }
        try {
            // One set of callbacks per namespace. GoogleCastChannel passes null here on disconnect
            // to stop receiving.
            Cast.CastApi.setMessageReceivedCallbacks(mGoogleApiClient, namespace, callbacks);
            return true;
        } catch (IOException e) {
            Logger.w(LOG_TAG, "Could not set the callbacks of " + namespace + ": " + e.getMessage());
            return false;
        }
    }

    public void sendMessage(String namespace, String message, final ICommandCallback<Boolean> callback) {
        if (!isConnected()) {
            // When not connected, the failure is reported at once on the calling thread. A null
            // callback is allowed.
            if (callback != null) {
                callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "GoogleApiClient is not connected"));
            }
            return;
        }
        Cast.CastApi.sendMessage(mGoogleApiClient, namespace, message).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                // A null callback still lets the message go out; only the result is not reported.
                if (callback == null) {
                    return;
                }
                if (status.isSuccess()) {
                    callback.onSuccess(true);
                } else {
                    // Uses COMMAND_FAILED with the Cast status text, unlike the GENERIC_ERROR used
                    // when there is no connection.
                    callback.onFailure(BelsarioError.newError("COMMAND_FAILED", status.getStatusMessage()));
                }
            }
        });
    }

    // ---------------------------------------------------------------------------------------------
    // Media player
    // ---------------------------------------------------------------------------------------------

    /**
     * Registers a new media player for the receiver app's media namespace, so that its status
     * comes in.
     */
    public void registerRemoteMediaPlayer() {
        if (!isConnected()) {
            return;
        }
        // Builds a new player on every call. The field takes it only if the namespace registration
        // succeeds, so after an IOException the earlier player stays.
        RemoteMediaPlayer remoteMediaPlayer = new RemoteMediaPlayer();
        remoteMediaPlayer.setOnStatusUpdatedListener(mStatusListener);
        try {
            Cast.CastApi.setMessageReceivedCallbacks(mGoogleApiClient, remoteMediaPlayer.getNamespace(), remoteMediaPlayer);
            mRemoteMediaPlayer = remoteMediaPlayer;
        } catch (IOException e) {
            Logger.w(LOG_TAG, "Could not register the media player: " + e.getMessage());
        }
    }

    public void registerRemoteMediaPlayerStatusListener(RemoteMediaPlayer.OnStatusUpdatedListener listener) {
        mStatusListeners.add(listener);
    }

    public void unRegisterRemoteMediaPlayerStatusListener(RemoteMediaPlayer.OnStatusUpdatedListener listener) {
        mStatusListeners.remove(listener);
    }

    private boolean hasPlayer() {
        // Both checks are needed: the player field outlives disconnect, so on its own it would let
        // commands go to a closed client.
        return mRemoteMediaPlayer != null && isConnected();
    }

    public void requestStatus() {
        if (hasPlayer()) {
            mRemoteMediaPlayer.requestStatus(mGoogleApiClient);
        }
    }

    /**
     * The player's last status, or null.
     */
    public MediaStatus getMediaStatus() {
        // No connection check here. The player's last status is returned even after disconnect,
        // until connect or clearGoogleAPIClient drops the player.
        return mRemoteMediaPlayer == null ? null : mRemoteMediaPlayer.getMediaStatus();
    }

    /**
     * Whether a video is loaded and not ended: playing, paused or buffering.
     */
    public boolean isVideoPlaying() {
        MediaStatus status = getMediaStatus();
        if (status == null) {
            return false;
        }
        int state = status.getPlayerState();
        // Idle and unknown states read false, so a finished or never-loaded video is not counted
        // as playing.
        return state == MediaStatus.PLAYER_STATE_PLAYING || state == MediaStatus.PLAYER_STATE_PAUSED
                || state == MediaStatus.PLAYER_STATE_BUFFERING;
    }

    public void load(MediaInfo mediaInfo, long positionMs) {
        if (hasPlayer()) {
            // The true argument starts playback once the media loads, from positionMs.
            mRemoteMediaPlayer.load(mGoogleApiClient, mediaInfo, true, positionMs);
        }
    }

    public void play() {
        if (hasPlayer()) {
            mRemoteMediaPlayer.play(mGoogleApiClient);
        }
    }

    public void pause() {
        if (hasPlayer()) {
            mRemoteMediaPlayer.pause(mGoogleApiClient);
        }
    }

    public void stop() {
        if (hasPlayer()) {
            mRemoteMediaPlayer.stop(mGoogleApiClient);
        }
    }

    public void seek(long positionMs) {
        if (hasPlayer()) {
            mRemoteMediaPlayer.seek(mGoogleApiClient, positionMs);
        }
    }

    public void setActiveTracks(long[] trackIds) {
        if (hasPlayer()) {
            mRemoteMediaPlayer.setActiveMediaTracks(mGoogleApiClient, trackIds);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Volume (0 to 1)
    // ---------------------------------------------------------------------------------------------

    public float getStreamVolume() {
        // The Cast API's double is narrowed to float. When not connected this returns 0, which
        // can't be told apart from a volume of zero.
        return isConnected() ? (float) Cast.CastApi.getVolume(mGoogleApiClient) : 0f;
    }

    public boolean isStreamMute() {
        return isConnected() && Cast.CastApi.isMute(mGoogleApiClient);
    }

    public void setStreamVolume(float volume) {
        if (!isConnected()) {
            return;
        }
        try {
            // The volume is passed on unchanged, with no range check here.
            Cast.CastApi.setVolume(mGoogleApiClient, volume);
        } catch (IOException e) {
            Logger.w(LOG_TAG, "Could not set the volume: " + e.getMessage());
        }
    }

    public void muteStreamVolume(boolean mute) {
        if (!isConnected()) {
            return;
        }
        try {
            Cast.CastApi.setMute(mGoogleApiClient, mute);
        } catch (IOException e) {
            Logger.w(LOG_TAG, "Could not set mute: " + e.getMessage());
        }
    }
}
