/*
 * Checks a sync channel by sending a hello request and completing with true as soon as any message
 * arrives on the client. action registers the command as a receiver, sends the request and
 * schedules a second request on the UI thread 2 seconds later. onReceive is the only place that
 * reports a result. It then calls stop, which unregisters the command, drops the callback and
 * cancels the pending resend.
 */
package tv.belsario.model.controllers.services.sync.extensions.connection;

import java.lang.ref.WeakReference;

import tv.belsario.model.controllers.services.sync.base.BaseSyncClient;
import tv.belsario.sync.channel.base.SyncMessageEmitter;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

public class SyncCheckHelloCommand extends Command<Boolean> implements SyncMessageEmitter.SyncMessageReceiver {

    public BaseSyncClient mSyncClient;
    public ICommandCallback<Boolean> mCallback;
    public Runnable mDelayedHelloTask;

    /**
     * Set by start and cleared by stop, so a message that arrives after completion cannot call
     * onSuccess a second time.
     */
    public boolean mIsActive;

    public SyncCheckHelloCommand(BaseSyncClient provider) {
        mSyncClient = provider;
    }

    @Override
    public void action(ICommandCallback<Boolean> callback) {
        // start() is called before hello is sent, so even an immediate reply is caught.
        Logger.d(LOG_TAG, "Running check hello command on channel "+mSyncClient.getSyncChannelId());

        // Store callback
        mCallback = callback;

        // Start listening for when we receive a message on the sync channel
        start();

        // Send a hello request; any message received in response serves as
        // our connection check
        mSyncClient.hello("req");

        // Let's wait for 2 seconds and send another, just in case the first got
        // lost
        synchronized (this) {
            // The resend task is stored under the same lock as resetDelayedHelloTask, so stop can
            // cancel it before it fires.
            SendHelloTimerTask sendHelloTimerTask = new SendHelloTimerTask(mSyncClient);
            mDelayedHelloTask = sendHelloTimerTask;
            AsyncManager.runOnUIDelayed(sendHelloTimerTask, 2000L);
        }
    }

    @Override
    public void onReceive(SyncMessage message) {

        Logger.d(
            LOG_TAG,
            String.format(
                    "Got message on channel = %s while waiting for hello response %s",
                    mSyncClient.getSyncChannelId(), message.toString()));

        // Trigger a success
        if (mIsActive) {
            // Any message counts as proof that the channel works, not only a hello response.
            mCallback.onSuccess(true);
            // stop runs after onSuccess and nulls mCallback, so the callback is used at most once.
            stop();
        }
    }

    public final void start() {
        mIsActive = true;
        mSyncClient.addReceiver(this);
    }

    public final void stop() {
        mIsActive = false;
        mSyncClient.removeReceiver(this);
        mCallback = null;
        resetDelayedHelloTask();
    }

    /**
     * Synchronized to pair with the block in action that stores mDelayedHelloTask.
     */
    public final synchronized void resetDelayedHelloTask() {
        if (mDelayedHelloTask != null) {
            AsyncManager.cancelUIRunnable(mDelayedHelloTask);
            mDelayedHelloTask = null;
        }
    }

    // Timer Task to check resend hello
    public static class SendHelloTimerTask implements Runnable {
        /**
         * The task holds the client only weakly, so a scheduled resend does not keep the client
         * from being collected.
         */
        public final WeakReference<BaseSyncClient> syncClientWeakReference;

        public SendHelloTimerTask(BaseSyncClient syncClient) {
            syncClientWeakReference = new WeakReference<>(syncClient);
        }

        @Override
        public void run() {
            BaseSyncClient syncClient = syncClientWeakReference.get();
            // If the client has already been collected, the resend is skipped.
            if (syncClient != null) {
                syncClient.hello("req");
            }
        }
    }
}
