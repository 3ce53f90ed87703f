/*
 * Polls the Cast receiver for status once per second while the video is playing. Each message the
 * extension receives is first passed to the base extension. Then, when the extended client is a
 * SyncStatefulExtension, its state's video status starts or stops the polling task. The task only
 * asks the facade for a status update.
 */
package tv.belsario.model.controllers.services.sync.implementations.googlecast;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import tv.belsario.model.controllers.services.sync.base.BaseSyncClient;
import tv.belsario.model.controllers.services.sync.extensions.BaseSyncClientExtension;
import tv.belsario.model.controllers.services.sync.extensions.stateful.SyncMessageState;
import tv.belsario.model.controllers.services.sync.extensions.stateful.SyncStatefulExtension;
import tv.belsario.sync.channel.implementations.googlecast.GoogleCastFacade;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;

public class GCPositionPollerExtension extends BaseSyncClientExtension {

    public static final String LOG_TAG = "GCPositionPollerExtension";

    //
    // Members
    //
    public Future mPositionPollerTask;

    public GCPositionPollerExtension(BaseSyncClient client) {
        super(client);
    }

    @Override
    public void onReceive(SyncMessage msg) {

        super.onReceive(msg);

        // Start and stop timer based on video state

        if (mExtendedClient instanceof SyncStatefulExtension) {
            // The constant-first equals means a null status simply stops the timer, as any status
            // other than PLAYING does.
            if ("PLAYING".equals(getState().mVideoStatus)) {
                startTimerTask();
            } else {
                stopTimerTask();
            }
        }
    }


    //
    // Helpers
    //

    public final SyncMessageState getState() {
        // A client that is not stateful gets an error log and null. onReceive checks the same type
        // first, so it never takes that path.
        if (mExtendedClient instanceof SyncStatefulExtension) {
            return ((SyncStatefulExtension)mExtendedClient).getState();
        }
        Logger.e(LOG_TAG, "Called getState with incorrect child extension!");
        return null;
    }

    // Timer code begin
    public final void onPollingTimer() {
        GoogleCastFacade.getInstance().requestStatus();
    }

    public final void startTimerTask() {

        // The null check stops repeated PLAYING messages from scheduling a second task. The first
        // poll runs with no delay, then one runs every 1000 ms.
        if (mPositionPollerTask == null) {
            Logger.d(LOG_TAG, "STARTING TIMER");

            mPositionPollerTask = AsyncManager.scheduleTaskAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    onPollingTimer();
                }
            }, 0, 1000, TimeUnit.MILLISECONDS);
        }
    }

    public final void stopTimerTask() {
        Logger.d(LOG_TAG, "STOPPING TIMER");
        if (mPositionPollerTask != null) {
            // cancel(false) lets a poll already running finish. Clearing the field lets the next
            // PLAYING message start a fresh task. When no task exists, this method only logs.
            mPositionPollerTask.cancel(false);
            mPositionPollerTask = null;
        }
    }
    // Timer code end
}
