/*
 * Polls once per second, through the delegator's cmdIsAppAvailable check, until an app becomes
 * available, and reports a single result to the caller. cmdPollAppInstalled starts a fresh Timer
 * with one PollAppInstallTask. Each run asks the delegator and stops the timer on the first
 * positive answer. Negative or failed answers are counted until a retry limit ends polling with an
 * error. Results are posted through AsyncManager.runOnUI and guarded so the callback fires once.
 */
package tv.belsario.model.controllers.services.common.pollappinstall;

import java.util.Timer;
import java.util.TimerTask;

import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class PollAppInstallDelegate {

    public static final String LOG_TAG = "PollAppInstallDelegate";

    public IPollAppInstallDelegator mDelegator;

    public PollAppInstallDelegate(IPollAppInstallDelegator delegator) {
        mDelegator = delegator;
    }

    public void cmdPollAppInstalled(
            final ICommandCallback<Boolean> commandCallback) {

        // Each call gets its own Timer, so concurrent polls run independently; the first run is
        // immediate and later runs follow every 1000 ms.
        Timer timer = new Timer();
        PollAppInstallTask task = new PollAppInstallTask(timer, commandCallback);
        timer.scheduleAtFixedRate(task, 0, 1 * 1000);
    }

    public final class PollAppInstallTask extends TimerTask {

        public ICommandCallback<Boolean> mCallback;

        public Timer mTimer;

        /**
         * Example: with the first check at 0 s and one check per second, mTries exceeds 180 on the
         * 181st unsuccessful answer, about 180 s after starting if each answer arrives before the
         * next run.
         */
        public final int MAX_TRIES = 180;

        public int mTries = 0;

        /**
         * Guards against a second result, because checks already in flight can still answer after
         * the timer has been cancelled.
         */
        public boolean mCallbackCalled;

        public PollAppInstallTask(Timer timer,
                                  final ICommandCallback<Boolean> commandCallback) {

            mCallback = commandCallback;
            mTimer = timer;
            mCallbackCalled = false;
        }

        @Override
        public void run() {

            mDelegator.cmdIsAppAvailable(new ICommandCallback<Boolean>() {
                @Override
                public void onSuccess(final Boolean isInstalled) {
                    if (isInstalled) {
                        mTimer.cancel();

                        AsyncManager.runOnUI(new Runnable() {
                            @Override
                            public void run() {
                                if (!mCallbackCalled) {
                                    mCallbackCalled = true;
                                    mCallback.onSuccess(true);
                                }
                            }
                        });
                    } else {
                        // A false answer and a failed check each count as one try; only the final
                        // error differs, a timeout error here and the delegator's own error in
                        // onFailure.
                        mTries++;

                        if (mTries > MAX_TRIES) {
                            mTimer.cancel();

                            AsyncManager.runOnUI(new Runnable() {
                                @Override
                                public void run() {
                                    if (!mCallbackCalled) {
                                        mCallbackCalled = true;
                                        mCallback
                                                .onFailure(BelsarioError
                                                        .newError("EXCEEDED_TIMEOUT", "Timed out polling for app install"));
                                    }
                                }
                            });
                        } else {
                            // Below the limit the task only logs and waits for the next scheduled
                            // run.
                            Logger.d(LOG_TAG, "Polling for app with id = "
                                    + mDelegator.getAppID() + "; retry = "
                                    + mTries + " prev call falsed");
                        }
                    }
                }

                @Override
                public void onFailure(final BelsarioError error) {
                   mTries++;

                    if (mTries > MAX_TRIES) {
                        mTimer.cancel();

                        AsyncManager.runOnUI(new Runnable() {
                            @Override
                            public void run() {
                                if (!mCallbackCalled) {
                                    mCallbackCalled = true;
                                    mCallback.onFailure(error);
                                }
                            }
                        });
                    }
                    else {
                        Logger.d(LOG_TAG, "Polling for app with id = "
                                + mDelegator.getAppID() + "; retry = " + mTries
                                + " prev call failed");
                    }
                }
            });
        }
    }

}
