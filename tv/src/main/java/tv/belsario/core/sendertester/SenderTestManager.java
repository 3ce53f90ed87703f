/*
 * Answers test requests that arrive over a sync channel by running a video info lookup and sending
 * the outcome back through the same client. start attaches the message receiver to the client's
 * sync video client, when one exists, and then launches and connects; stop detaches the receiver
 * and disconnects. Each get-video-info request builds a fresh SenderTestVideoInfo for the
 * requested guid and keeps its result callback in a pending set until that callback fires. Hello
 * messages are answered with a "rsp" hello.
 */
package tv.belsario.core.sendertester;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import tv.belsario.core.VideoInfo;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.model.controllers.devices.implementations.SenderTestClient;
import tv.belsario.model.controllers.services.sync.implementations.sendertester.SenderTestSyncClient;
import tv.belsario.sync.channel.base.SyncMessageEmitter;
import tv.belsario.sync.message.HelloMessage;
import tv.belsario.sync.message.SenderTestGetVideoInfoMessage;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class SenderTestManager {

    public static final String LOG_TAG = "SenderTestManager";

    @NonNull
    public final SenderTestClient mSenderTestClient;
    @NonNull
    public SenderTestVideoInfo mSenderTestVideoInfo;
    /**
     * Holds every in-flight result callback strongly. SenderTestVideoInfo keeps only a
     * WeakReference to its callback, so without this set the anonymous callback could be garbage
     * collected before the fetch chain ends, and its reply would never be sent.
     */
    private final Set<ICommandCallback<VideoInfo>> mPendingVideoInfoCallbacks =
            Collections.synchronizedSet(new HashSet<ICommandCallback<VideoInfo>>());

    public SenderTestManager() {
        this.mSenderTestClient = new SenderTestClient();
    }

    public void start() {
        Logger.i(LOG_TAG, "Sender Test Manager started");
        // When the sync video client is null, registration is skipped, but the connection attempt
        // below still runs.
        if (mSenderTestClient.mSyncVideoClient != null) {
            mSenderTestClient.mSyncVideoClient.addReceiver(mSyncMessageReceiver);
        }
        // Connection outcomes are only logged; nothing here retries or changes state.
        mSenderTestClient.launchAndConnect(null, false, new IAppConnectionController.IAppConnectionCallback() {

            @Override
            public void onProgressUpdate(int step, String message, int totalSteps) {

            }

            @Override
            public void onConnectionSuccess() {
                Logger.i(LOG_TAG, "Connected to sender test client on channel: " + mSenderTestClient.getSyncChannelConfig().getChannelId());
            }

            @Override
            public void onConnectionFailure(BelsarioError belsarioError) {
                Logger.i(LOG_TAG, "Connecting to sender test client failed. Error: " + belsarioError.getError());
            }

            @Override
            public void onDisconnection(BelsarioError belsarioError) {
                Logger.i(LOG_TAG, "Disconnected from sender test client. Error: " + belsarioError.getError());
            }
        });
    }

    public void stop() {
        Logger.i(LOG_TAG, "Sender Test Manager stopped");
        if (mSenderTestClient.mSyncVideoClient != null) {
            mSenderTestClient.mSyncVideoClient.removeReceiver(mSyncMessageReceiver);
        }
        mSenderTestClient.disconnectFromSync();
    }

    /**
     * A null message or any unhandled type is logged and otherwise ignored, since instanceof is
     * false for null.
     */
    public SyncMessageEmitter.SyncMessageReceiver mSyncMessageReceiver = new SyncMessageEmitter.SyncMessageReceiver() {

        @Override
        public void onReceive(SyncMessage syncMessage) {
            Logger.v(LOG_TAG, "onReceive : sender test client received message = "
                    + (syncMessage != null ? syncMessage.toString() : "null"));
            if (syncMessage instanceof SenderTestGetVideoInfoMessage) {
                executeGetVideoInfoTest((SenderTestGetVideoInfoMessage) syncMessage);
            } else if (syncMessage instanceof HelloMessage) {
                if (mSenderTestClient.mSyncVideoClient != null) {
                    mSenderTestClient.mSyncVideoClient.hello("rsp");
                }
            }
        }
    };

    /**
     * Each request replaces mSenderTestVideoInfo, so during overlapping requests the field points
     * at the latest run while earlier runs still finish through their own pending callbacks.
     */
    public final void executeGetVideoInfoTest(SenderTestGetVideoInfoMessage senderTestGetVideoInfoMessage) {
        final String guid = senderTestGetVideoInfoMessage.getParam();
        mSenderTestVideoInfo = new SenderTestVideoInfo(guid);
        final ICommandCallback<VideoInfo> callback = new ICommandCallback<VideoInfo>() {
            @Override
            public void onSuccess(VideoInfo videoInfo) {
                // The reply casts to SenderTestSyncClient, so the sync video client must be that
                // type or a ClassCastException is thrown.
                mPendingVideoInfoCallbacks.remove(this);
                if (mSenderTestClient.mSyncVideoClient != null) {
                    ((SenderTestSyncClient) mSenderTestClient.mSyncVideoClient).sendGetVideoInfo(guid, videoInfo, null);
                }
            }

            @Override
            public void onFailure(BelsarioError belsarioError) {
                mPendingVideoInfoCallbacks.remove(this);
                if (mSenderTestClient.mSyncVideoClient != null) {
                    ((SenderTestSyncClient) mSenderTestClient.mSyncVideoClient).sendGetVideoInfo(guid, null, belsarioError);
                }
            }
        };
        // The callback is added before execute starts so that a fetch completing synchronously
        // inside execute removes it afterwards instead of leaving a stale entry.
        mPendingVideoInfoCallbacks.add(callback);
        mSenderTestVideoInfo.execute(callback);
    }
}
