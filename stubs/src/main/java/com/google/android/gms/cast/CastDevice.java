// Stand-in for Google Cast (com.google.android.gms.cast), which no registry here serves: a Cast
// device, and the stand-in receiver that it runs in this process. A run or test brings one up
// with addStandIn, which also adds its route to MediaRouter; remove() takes it away again.
// The receiver runs the receiver apps it was given, one at a time, each launch with a new session
// id. The app is the stand-in TV app (TvApp) it was given: launched, it also joins the sync channel
// named by the session id (lower case), and it answers the messages of every namespace but the
// media one, its answers going to the senders' callbacks of that namespace; it also plays what the
// media player is told (offering the media's text tracks as captions, showing the active one),
// reporting as it does to its messages. Its default media player loads,
// plays, pauses, seeks and stops in real time (a non-live item lasts 10 minutes unless the item
// says otherwise) and tells the RemoteMediaPlayers registered for its namespace after every change.
package com.google.android.gms.cast;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.stubs.sync.TvApp;

public class CastDevice {

    private static final String EXTRA_DEVICE_ID = "com.google.android.gms.cast.EXTRA_DEVICE_ID";
    private static final long DEFAULT_DURATION_MS = 10 * 60 * 1000;
    private static final int FAILED = 1;
    private static final Map<String, CastDevice> DEVICES = new ConcurrentHashMap<>();
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "CastDevice stand-in");
        thread.setDaemon(true);
        return thread;
    });

    private final String mDeviceId;
    private final String mFriendlyName;
    private final String mModelName;
    private final InetAddress mAddress;
    private final Set<String> mApplicationIds;
    private final TvApp mApp;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mUp = true;

    // The receiver's state, guarded by this.
    private String mRunningApplicationId;
    private String mSessionId;
    private final Set<GoogleApiClient> mSenders = new LinkedHashSet<>();
    private final Map<GoogleApiClient, Map<String, Cast.MessageReceivedCallback>> mCallbacks = new HashMap<>();
    private double mVolume = 0.5;
    private boolean mMute;
    private MediaInfo mMediaInfo;
    private int mPlayerState = MediaStatus.PLAYER_STATE_IDLE;
    private int mIdleReason = MediaStatus.IDLE_REASON_NONE;
    private long mPosition;
    private long mPositionSince;
    private long[] mActiveTrackIds = new long[0];
    private ScheduledFuture<?> mFinish;
    // The namespace on which the app last heard from a sender, where it reports on what it plays.
    private String mAppNamespace;

    private CastDevice(String deviceId, String friendlyName, String modelName, String address,
                       Collection<String> applicationIds, TvApp app) {
        mDeviceId = deviceId;
        mFriendlyName = friendlyName;
        mModelName = modelName;
        try {
            mAddress = InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Not an IP address: " + address, e);
        }
        mApplicationIds = new HashSet<>(applicationIds);
        mApp = app;
    }

    /**
     * Stand-in registry: brings up a Cast device at address (127.0.0.2 or above: the scanner drops
     * 127.0.0.1) that can run the receiver apps applicationIds, and adds its route to MediaRouter,
     * where the route matches the selector of each of those apps; app runs as the launched app (it
     * may be null: then no app answers messages). A device of the same id is replaced.
     */
    public static CastDevice addStandIn(String deviceId, String friendlyName, String modelName,
                                        String address, Collection<String> applicationIds, TvApp app) {
        CastDevice device = new CastDevice(deviceId, friendlyName, modelName, address, applicationIds, app);
        CastDevice old = DEVICES.put(deviceId, device);
        if (old != null) {
            old.mUp = false;
            old.closeApplication();
        }
        Bundle extras = new Bundle();
        extras.putString(EXTRA_DEVICE_ID, deviceId);
        List<String> categories = new ArrayList<>();
        for (String applicationId : applicationIds) {
            categories.add(CastMediaControlIntent.categoryForCast(applicationId));
        }
        MediaRouter.addRoute(new MediaRouter.RouteInfo(deviceId, friendlyName, extras, categories));
        return device;
    }

    /** Stand-in registry: the device goes away; its app closes and its route is removed. */
    public void remove() {
        mUp = false;
        closeApplication();
        MediaRouter.removeRoute(mDeviceId);
    }

    /**
     * Stand-in registry: the receiver app stops on the device (as when the TV closes it); the
     * senders hear onApplicationDisconnected.
     */
    public void closeApplication() {
        synchronized (this) {
            stopApplication();
        }
        if (mApp != null) {
            mApp.exit();
        }
    }

    // The TvApp is called only outside this device's lock: it calls back into deliver holding its own.
    private void stopApplication() {
        if (mRunningApplicationId == null) {
            return;
        }
        for (GoogleApiClient sender : mSenders) {
            Cast.Listener listener = Cast.listenerOf(sender);
            if (listener != null && sender.isConnected()) {
                mMainHandler.post(() -> listener.onApplicationDisconnected(0));
            }
        }
        mSenders.clear();
        mRunningApplicationId = null;
        mSessionId = null;
        mMediaInfo = null;
        moveTo(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_NONE, 0);
    }

    /** The device its route's extras name, or null. */
    public static CastDevice getFromBundle(Bundle extras) {
        String deviceId = extras == null ? null : extras.getString(EXTRA_DEVICE_ID);
        return deviceId == null ? null : DEVICES.get(deviceId);
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }

    public String getModelName() {
        return mModelName;
    }

    public String getDeviceVersion() {
        return "1.0";
    }

    public InetAddress getInetAddress() {
        return mAddress;
    }

    public int getServicePort() {
        return 8009;
    }

    public boolean isOnLocalNetwork() {
        return true;
    }

    public boolean hasIPv4Address() {
        return mAddress instanceof Inet4Address;
    }

    public boolean hasIPv6Address() {
        return mAddress instanceof Inet6Address;
    }

    @Override
    public String toString() {
        return "\"" + mFriendlyName + "\" (" + mDeviceId + ")";
    }

    boolean isUp() {
        return mUp;
    }

    // ---- The receiver: applications ----

    Cast.ApplicationConnectionResult launch(GoogleApiClient sender, String applicationId) {
        AppResult result;
        synchronized (this) {
            if (!mApplicationIds.contains(applicationId)) {
                return new AppResult(new Status(FAILED, "Application not available: " + applicationId), false);
            }
            boolean launched = !applicationId.equals(mRunningApplicationId);
            if (launched) {
                stopApplication();
                mRunningApplicationId = applicationId;
                mSessionId = UUID.randomUUID().toString();
            }
            mSenders.add(sender);
            result = new AppResult(Status.SUCCESS, launched);
        }
        if (result.getWasLaunched() && mApp != null) {
            mApp.exit();
            mApp.launch(Collections.emptyMap());
            mApp.join(result.getSessionId().toLowerCase());
        }
        return result;
    }

    synchronized Cast.ApplicationConnectionResult join(GoogleApiClient sender, String applicationId) {
        if (mRunningApplicationId == null
                || (applicationId != null && !applicationId.equals(mRunningApplicationId))) {
            return new AppResult(new Status(FAILED, "Application not running: " + applicationId), false);
        }
        mSenders.add(sender);
        return new AppResult(Status.SUCCESS, false);
    }

    synchronized void leave(GoogleApiClient sender) {
        mSenders.remove(sender);
    }

    synchronized ApplicationMetadata runningApplication() {
        return mRunningApplicationId == null ? null : new ApplicationMetadata(mRunningApplicationId);
    }

    // ---- The receiver: volume ----

    synchronized double getVolume() {
        return mVolume;
    }

    synchronized boolean isMute() {
        return mMute;
    }

    synchronized void setVolume(double volume) {
        mVolume = Math.max(0, Math.min(1, volume));
        volumeChanged();
    }

    synchronized void setMute(boolean mute) {
        mMute = mute;
        volumeChanged();
    }

    private void volumeChanged() {
        for (GoogleApiClient sender : mSenders) {
            Cast.Listener listener = Cast.listenerOf(sender);
            if (listener != null && sender.isConnected()) {
                mMainHandler.post(listener::onVolumeChanged);
            }
        }
    }

    // ---- The receiver: messages ----

    synchronized void setMessageReceivedCallbacks(GoogleApiClient client, String namespace,
                                                  Cast.MessageReceivedCallback callbacks) {
        Map<String, Cast.MessageReceivedCallback> byNamespace = mCallbacks.computeIfAbsent(client, c -> new HashMap<>());
        if (callbacks == null) {
            byNamespace.remove(namespace);
        } else {
            byNamespace.put(namespace, callbacks);
        }
    }

    Status receive(GoogleApiClient sender, String namespace, String message) {
        synchronized (this) {
            if (!mSenders.contains(sender)) {
                return new Status(FAILED, "Not joined to a running application");
            }
            mAppNamespace = namespace;
        }
        if (mApp == null) {
            return new Status(FAILED, "No receiver for namespace " + namespace);
        }
        mApp.receive(message, reply -> deliver(namespace, reply));
        return Status.SUCCESS;
    }

    /**
     * The receiver app plays what its media player was told, when that succeeded: it gets the sync
     * message name (with param, and the video of item), and reports on the namespace it last heard
     * on (and on its sync channels). Returns status.
     */
    Status toApp(Status status, String name, Object param, MediaInfo item) {
        String namespace;
        synchronized (this) {
            namespace = mAppNamespace;
        }
        if (!status.isSuccess() || mApp == null) {
            return status;
        }
        try {
            JSONObject message = new JSONObject().put("name", name).putOpt("param", param == null ? null : param.toString());
            if (item != null) {
                JSONObject custom = item.getCustomData();
                message.put("vinfo", new JSONObject().put("url", item.getContentId())
                        .put("id", custom == null ? item.getContentId() : custom.optString("guid", item.getContentId()))
                        .put("islive", item.getStreamType() == MediaInfo.STREAM_TYPE_LIVE));
                // Its text tracks are the caption tracks the app offers, as a start message's are.
                JSONArray captions = new JSONArray();
                for (MediaTrack track : item.getMediaTracks()) {
                    if (track.getType() == MediaTrack.TYPE_TEXT) {
                        captions.put(new JSONObject().put("id", track.getId()).put("lang", track.getLanguage()));
                    }
                }
                message.put("cc", new JSONObject().put("available", captions));
            }
            mApp.receive(message.toString(), reply -> {
                if (namespace != null) {
                    deliver(namespace, reply);
                }
            });
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return status;
    }

    /** Sends message on namespace to the senders that registered a callback for it. */
    synchronized void deliver(String namespace, String message) {
        for (GoogleApiClient sender : mSenders) {
            Map<String, Cast.MessageReceivedCallback> byNamespace = mCallbacks.get(sender);
            Cast.MessageReceivedCallback callback = byNamespace == null ? null : byNamespace.get(namespace);
            if (callback != null && sender.isConnected()) {
                mMainHandler.post(() -> callback.onMessageReceived(this, namespace, message));
            }
        }
    }

    // ---- The receiver: default media player ----

    synchronized Status load(GoogleApiClient sender, MediaInfo mediaInfo, boolean autoplay, long position) {
        if (!mSenders.contains(sender)) {
            return new Status(FAILED, "Not joined to a running application");
        }
        long duration = mediaInfo.getStreamDuration();
        if (duration <= 0 && mediaInfo.getStreamType() != MediaInfo.STREAM_TYPE_LIVE) {
            duration = DEFAULT_DURATION_MS;
        }
        mMediaInfo = mediaInfo.withStreamDuration(duration);
        mActiveTrackIds = new long[0];
        moveTo(autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED,
                MediaStatus.IDLE_REASON_NONE, position);
        return Status.SUCCESS;
    }

    synchronized Status play(GoogleApiClient sender) {
        return control(sender, MediaStatus.PLAYER_STATE_PLAYING, -1);
    }

    synchronized Status pause(GoogleApiClient sender) {
        return control(sender, MediaStatus.PLAYER_STATE_PAUSED, -1);
    }

    synchronized Status seek(GoogleApiClient sender, long position) {
        return control(sender, mPlayerState, position);
    }

    synchronized Status stop(GoogleApiClient sender) {
        return control(sender, MediaStatus.PLAYER_STATE_IDLE, -1);
    }

    synchronized Status setActiveTracks(GoogleApiClient sender, long[] trackIds) {
        Status status = control(sender, mPlayerState, -1);
        if (status.isSuccess()) {
            mActiveTrackIds = trackIds.clone();
        }
        return status;
    }

    synchronized Status requestStatus(GoogleApiClient sender) {
        if (!mSenders.contains(sender)) {
            return new Status(FAILED, "Not joined to a running application");
        }
        deliver(RemoteMediaPlayer.NAMESPACE, "MEDIA_STATUS");
        return Status.SUCCESS;
    }

    /** The player's status now, or null when nothing is loaded. */
    synchronized MediaStatus mediaStatus() {
        if (mMediaInfo == null) {
            return null;
        }
        return new MediaStatus(mMediaInfo, mPlayerState, mIdleReason, position(), mActiveTrackIds.clone());
    }

    /** Moves the loaded item to state at position (or where it is, for -1), and tells the senders. */
    private Status control(GoogleApiClient sender, int state, long position) {
        if (!mSenders.contains(sender)) {
            return new Status(FAILED, "Not joined to a running application");
        }
        if (mMediaInfo == null) {
            return new Status(FAILED, "No media loaded");
        }
        int idleReason = state == MediaStatus.PLAYER_STATE_IDLE ? MediaStatus.IDLE_REASON_CANCELED
                : MediaStatus.IDLE_REASON_NONE;
        moveTo(state, idleReason, position < 0 ? position() : position);
        return Status.SUCCESS;
    }

    private void moveTo(int state, int idleReason, long position) {
        mPlayerState = state;
        mIdleReason = idleReason;
        mPosition = position;
        mPositionSince = System.currentTimeMillis();
        if (mFinish != null) {
            mFinish.cancel(false);
            mFinish = null;
        }
        if (mMediaInfo == null) {
            return;
        }
        long duration = mMediaInfo.getStreamDuration();
        if (state == MediaStatus.PLAYER_STATE_PLAYING && duration > 0) {
            mFinish = TIMER.schedule(this::finish, Math.max(0, duration - position), TimeUnit.MILLISECONDS);
        }
        deliver(RemoteMediaPlayer.NAMESPACE, "MEDIA_STATUS");
    }

    private synchronized void finish() {
        if (mPlayerState == MediaStatus.PLAYER_STATE_PLAYING && position() >= mMediaInfo.getStreamDuration()) {
            moveTo(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_FINISHED,
                    mMediaInfo.getStreamDuration());
        }
    }

    private long position() {
        if (mPlayerState != MediaStatus.PLAYER_STATE_PLAYING) {
            return mPosition;
        }
        long position = mPosition + System.currentTimeMillis() - mPositionSince;
        long duration = mMediaInfo.getStreamDuration();
        return duration > 0 ? Math.min(position, duration) : position;
    }

    private final class AppResult implements Cast.ApplicationConnectionResult {
        private final Status mStatus;
        private final boolean mWasLaunched;
        private final ApplicationMetadata mMetadata;
        private final String mSession;

        AppResult(Status status, boolean wasLaunched) {
            mStatus = status;
            mWasLaunched = wasLaunched;
            mMetadata = status.isSuccess() ? runningApplication() : null;
            mSession = status.isSuccess() ? mSessionId : null;
        }

        @Override
        public Status getStatus() {
            return mStatus;
        }

        @Override
        public ApplicationMetadata getApplicationMetadata() {
            return mMetadata;
        }

        @Override
        public String getSessionId() {
            return mSession;
        }

        @Override
        public String getApplicationStatus() {
            return mStatus.isSuccess() ? "Running" : null;
        }

        @Override
        public boolean getWasLaunched() {
            return mWasLaunched;
        }
    }
}
