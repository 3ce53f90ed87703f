package tv.belsario.model.controllers.services.sync.extensions.stateful;

import tv.belsario.api.session.VideoTrackStatus;
import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.controllers.services.sync.base.BaseSyncClient;
import tv.belsario.model.controllers.services.sync.extensions.BaseSyncClientExtension;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.BelsarioError;

/**
 * Client extension that provides essential information of the video being played
 * in an updatable way. Use {@link #getState()} to obtain that information
 * (while making sure to be registered for messages do not use it before that point
 * because the values won't be updated!).
 *
 * This extension also postpones the connection success callback until the first
 * sync message has been received.
 */

public class SyncStatefulExtension extends BaseSyncClientExtension {

    //region VARIABLES
    public SyncMessageState mState;
    public boolean mDidConnectCallback;
    //endregion

    //region CONSTRUCTOR

    /**
     * Create the sync client extension
     *
     * @param client The client to be extended, required
     */
    public SyncStatefulExtension(BaseSyncClient client) {
        super(client);
    }
    //endregion

    //region METHODS
    @Override
    public void extend() {
        // connect, start, disconnect and isVideoPlaying all use mState, so extend must run before
        // any of them.
        mState = new SyncMessageState();
        mDidConnectCallback = false;
        addReceiver(mState);
    }

    @Override
    public void connect(SyncChannelConfig channelConfig, final String deviceIDHint,
                        boolean isReconnection, final IChannelProvider.IChannelStatusCallback callback) {
        // Clearing the state here stops a first-update flag left from an earlier session from
        // reporting success immediately.
        mState.reset();
        mDidConnectCallback = false;
        // Listen on the first message to properly update the state
        mExtendedClient.connect(channelConfig, deviceIDHint, isReconnection, new IChannelProvider.IChannelStatusCallback() {
            // Success is reported here only if a message already arrived. Otherwise onReceive
            // reports it when the first message comes in.
            @Override
            public void onConnectionSuccess() {
                // Postpone callback until we have the first state populated
                if (mState.mReceivedFirstUpdate) {
                    callback.onConnectionSuccess();
                    // The flag keeps onReceive from reporting success a second time.
                    mDidConnectCallback = true;
                }
            }

            @Override
            public void onConnectionFailure(BelsarioError error) {
                // Failure and disconnection are passed on straight away, without waiting for a
                // message.
                callback.onConnectionFailure(error);
            }

            @Override
            public void onDisconnection(BelsarioError error) {
                callback.onDisconnection(error);
            }
        });
    }

    @Override
    public void start(VideoInfo videoInfo, long resumeTime) {
        super.start(videoInfo, resumeTime);
        // After a new start the next message reports connection success again, as long as a
        // connection callback is still set.
        mState.reset();
        mDidConnectCallback = false;
    }

    @Override
    public void disconnect() {
        super.disconnect();
        mState.reset();
        mDidConnectCallback = false;
    }

    @Override
    public void onReceive(SyncMessage syncMessage) {
        // The check runs after super.onReceive, so it sees the state after this message has been
        // handed on.
        super.onReceive(syncMessage);
        if (!mDidConnectCallback && mState.mReceivedFirstUpdate && getConnectionCallback() != null) {
            getConnectionCallback().onConnectionSuccess();
            mDidConnectCallback = true;
        }
    }

    /**
     * Detects video is playing using sync messages
     *
     * @return true if the sync messages report a video in progress
     */
    @Override
    public boolean isVideoPlaying() {
        return mState.mVideoInProgress;
    }

    @Override
    public VideoTrackStatus getTrackStatus() {
        // This is never null once extend has run, because every reset assigns a fresh
        // VideoTrackStatus.
        return getState().mClosedCaptions;
    }

    public SyncMessageState getState() {
        return mState;
    }
    //endregion
}
