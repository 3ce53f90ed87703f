/*
 * Base for clients that keep a sync channel open to the screen app. It stores the channel alias,
 * channel config, connection status, status callback and the time the last message arrived.
 * connect rejects a null channel and otherwise records the alias and config. Most command methods
 * here only log and leave the real work to subclasses, which also supply the channel through
 * getSyncChannel. Incoming messages arrive through onReceive, which logs each one and re-emits it
 * through the inherited SyncMessageEmitter to its listeners.
 */
package tv.belsario.model.controllers.services.sync.base;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import tv.belsario.api.VideoTrackInfo;
import tv.belsario.api.session.VideoTrackStatus;
import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.core.VideoInfo;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.channel.base.SyncMessageEmitter;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.StringUtils;
import tv.belsario.utils.BelsarioError;

/**
 * The SyncClient is responsible for maintaining the connectivity with the
 * screen app. All the sync commands are sent to the screen apps through the
 * SyncClient.
 *
 */
public abstract class BaseSyncClient extends SyncMessageEmitter implements SyncMessageEmitter.SyncMessageReceiver {

    /**
     * This is an instance field, so each client carries its own copy of the tag.
     */
    public final String LOG_TAG = "BaseSyncClient";

    // Available reason for stopping a video during disconnection
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({SCREEN_APP_CONNECTION_FAILURE, SCREEN_APP_DISCONNECTED, SCREEN_APP_UNLAUNCHED, UNKNOWN_REASON})
    public @interface DeviceDisconnectionReason {}
    /**
     * The DeviceDisconnectionReason annotation admits four of these six constants. With SOURCE
     * retention it is only a compile-time and lint check and has no effect at run time.
     */
    public static final String SCREEN_APP_CONNECTION_FAILURE = "SCREEN_APP_CONNECTION_FAILURE";
    public static final String SCREEN_APP_UNLAUNCHED = "SCREEN_APP_UNLAUNCHED";
    public static final String SCREEN_APP_DISCONNECTED = "SCREEN_APP_DISCONNECTED";
    public static final String USER_INVOKED_DISCONNECT = "USER_INVOKED_DISCONNECT";
    public static final String WIFI_CHANGED = "WIFI_CHANGED";
    public static final String UNKNOWN_REASON = "UNKNOWN_REASON";

    // Available reason for stopping a video
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({STOP_VIDEO_REASON_BY_USER, STOP_VIDEO_REASON_IMPLICIT})
    public @interface StopVideoReason {}
    /**
     * These are the only values StopVideoReason admits for stop's reason argument.
     */
    public static final String STOP_VIDEO_REASON_BY_USER = "stop_by_user";
    public static final String STOP_VIDEO_REASON_IMPLICIT = "stop_implicit";

    // define internal tracking variables
    public enum SyncConnectionStatus {
        CONNECTING, CONNECTED, NOT_CONNECTED
    }

    /**
     * The empty default lets getSyncChannelAlias and log() produce text before connect has run.
     */
    public String mSyncChannelAlias = "";
    public SyncChannelConfig mSyncChannelConfig = null;
    /**
     * Nothing in this class moves the status off NOT_CONNECTED; getConnectionStatus and log()
     * simply report whatever this field holds.
     */
    public SyncConnectionStatus mConnectionStatus = SyncConnectionStatus.NOT_CONNECTED;

    /**
     * Returned by getConnectionCallback. Nothing in this class assigns it, and connect does not
     * store its own callback argument here.
     */
    public IChannelProvider.IChannelStatusCallback mConnectionCallback = null;

    /**
     * Stays null until setTimeSinceLastMessage is called, and getTimeSinceLastMessage reports -1
     * while it is null.
     */
    public Date mLastMessageReceiveTime = null;

    //////////////////////////////////////////////////////
    //
    // abstract interface
    //
    //////////////////////////////////////////////////////

    @Override
    public void connect(SyncChannelConfig channel, String alias, boolean launchFlag, IChannelProvider.IChannelStatusCallback callback) {
        Logger.d(LOG_TAG, String.format("Connect to channel = %s alias = %s", channel, alias));
        // A null channel is reported to the callback, if one was given, and the earlier alias and
        // config are left untouched.
        if (null == channel) {
            if (callback != null) {
                callback.onConnectionFailure(BelsarioError.newError("GENERIC_ERROR", "Got null channel"));
            }
            return;
        }

        // These fields are assigned only after the null check, so a rejected connect cannot clear
        // a previously stored config.
        mSyncChannelAlias = alias;
        mSyncChannelConfig = channel;
        //Implemented by sub-class
    }

    @Override
    public void disconnect() {
        Logger.d(LOG_TAG, "DISCONNECT called");
        //Implemented by sub-class
    }

    @Override
    public SyncConnectionStatus getConnectionStatus() {
        return mConnectionStatus;
    }

    @Override
    public void send(SyncMessage msg, final ICommandCallback sentCallback) {
        // Implemented by sub-class
        Logger.d(LOG_TAG, String.format("SEND called %s", msg));
    }

    @Override
    public void launchApplet(String eventData) {
        // Implemented by sub-class
        Logger.d(LOG_TAG, String.format("LAUNCH_APPLET called %s", eventData));
    }

    /**
     * Implemented by sub-class
     */
    @Override
    public void start(VideoInfo vi, long position) {
        // %d accepts the long position directly, so no cast is needed.
        Logger.d(LOG_TAG, String.format("START called %s at position %d", vi, position));
    }

    /**
     * Implemented by sub-class
     * @param reason - indicating why a stop happened.
     *      Available values are {@value STOP_VIDEO_REASON_BY_USER}, {@value STOP_VIDEO_REASON_IMPLICIT}
     */
    @Override
    public void stop(VideoInfo vi, @StopVideoReason String reason) {
        Logger.d(LOG_TAG, String.format("STOP called %s with reason %s", vi, reason));
    }

    /**
     * Instructs the Screen App to resume playback on a paused video
     * @param vi: VideoInfo containing video data
     */
    @Override
    public void play(VideoInfo vi) {
        Logger.d(LOG_TAG, String.format("START called %s", vi));
        //Implemented by sub-class
    }

    @Override
    public void pause(VideoInfo vi) {
        Logger.d(LOG_TAG, String.format("PAUSE called %s", vi));
    }

    @Override
    public void seek(VideoInfo videoInfo, long pos) {
        Logger.d(LOG_TAG, String.format("SEEK called %s to position %d", videoInfo, pos));
    }

    /**
     * The base class reports false because it never starts playback itself.
     */
    @Override
    public boolean isVideoPlaying() {
        // Implemented by sub-class
        return false;
    }

    @Override
    public void setActiveTracks(VideoInfo videoInfo, List<VideoTrackInfo> videoTrackInfos) {
        // implemented by sub-class.
        Logger.d(LOG_TAG, "SET ACTIVE TRACKS called");
    }

    @Override
    public VideoTrackStatus getTrackStatus() {
        Logger.v(LOG_TAG, "GET TRACK STATUS called");
        // Each call returns a new, empty VideoTrackStatus, so changes made by a caller never carry
        // over to the next call.
        return new VideoTrackStatus();
    }

    @Override
    public void exit(@DeviceDisconnectionReason String reason) {
        Logger.d(LOG_TAG, "EXIT called - reason: " + reason);
        //Implemented by sub-class
    }

    @Override
    public void hello(String uniqueVendor) {
        Logger.d(LOG_TAG, "HELLO called");
        //Implemented by sub-class
    }

    @Override
    public void sendEventWithName(@NonNull String eventName, @NonNull JSONObject data) {
        Logger.d(LOG_TAG, "SEND EVENT called with name=" + eventName + " and data=" + data);
    }

    // Last ping time interface
    @Override
    public void setTimeSinceLastMessage(Date lastMessageReceiveTime) {
        // The Date reference is stored as given, not copied, so later mutation of that Date by the
        // caller changes the measured interval.
        mLastMessageReceiveTime = lastMessageReceiveTime;
    }

    @Override
    public long getTimeSinceLastMessage() {
        if (mLastMessageReceiveTime != null) {
            // The elapsed time is in milliseconds: a message stamped at 10,000 ms and checked at
            // 12,500 ms gives 2,500.
            return new Date().getTime() - mLastMessageReceiveTime.getTime();
        } else
            return -1;
    }

    //////////////////////////////////////////////////////
    //
    // Base functionality interface
    //
    //////////////////////////////////////////////////////

    // Incoming messages
    @Override
    public void onReceive(SyncMessage msg) {
        // wrap messages with logger
        logOnReceive(msg);

        // The message is logged before it is handed to listeners, so it appears in the log even if
        // a listener throws.
        emit(msg);
    }

    //getters

    @Override
    public IChannelProvider.IChannelStatusCallback getConnectionCallback() {
        return mConnectionCallback;
    }

    @Override
    public SyncChannelConfig getSyncChannelConfig() {
        return mSyncChannelConfig;
    }

    @Override
    public String getSyncChannelAlias() {
        return mSyncChannelAlias;
    }

    /**
     * Subclasses own the channel and may return null, for example before a connection exists.
     */
    @Override
    @Nullable
    public abstract BaseChannel getSyncChannel();

    @Override
    public String getSyncChannelId() {
        // Falls back to an empty string when there is no channel, so callers get a String rather
        // than null.
        BaseChannel channel = getSyncChannel();
        if (channel != null) {
            return channel.getChannelID();
        }
        return "";
    }

    /**
     * Writes one row per client, with each column padded by a %-N specifier. Each value is first
     * passed through StringUtils.subString with the same width. The channel id column is empty
     * when no config has been set.
     */
    public void log() {
        // log out sync client details to know what is happening
        Logger.d(
                LOG_TAG,
                String.format("%-32s %-20s %-32s %-16s",
                        StringUtils.subString(getClass().getSimpleName(), 32),
                        StringUtils.subString(mSyncChannelAlias, 20),
                        StringUtils.subString((null != mSyncChannelConfig) ? mSyncChannelConfig.getChannelId() : "",32),
                        StringUtils.subString(getConnectionStatus().toString(),16)
                )
        );
    }


    //////////////////////////////////////////////////////
    //
    // Helper functions
    //
    //////////////////////////////////////////////////////

    public final void logOnReceive(SyncMessage msg) {
        // log out incoming message
        Logger.v(
                LOG_TAG,
                String.format("[EMIT] %s",
                        String.format("%-32s %s",
                                StringUtils.subString(getClass().getSimpleName(), 32),
                                msg.toString())
                )
        );
    }

}
