package tv.belsario.utils;

import tv.belsario.utils.Async.AsyncManager;

/**
 * A unit of work that answers once per execute(). action() runs, and after a failure runs again
 * while retries are left (setRetries(0) means a single attempt). A timeout set before execute()
 * bounds the whole run, retries included; when it expires the run fails with EXCEEDED_TIMEOUT.
 * cancel() ends the run without a callback. A result that arrives after its run has ended, or from
 * an attempt that was already answered, is dropped.
 */
public abstract class Command<T> {

    /**
     * Pause before each retry, in milliseconds.
     */
    static final long RETRY_DELAY = 1000L;

    public final String LOG_TAG = getClass().getSimpleName();

    private int mRetries;
    private long mTimeout;
    private Run mRun;

    protected abstract void action(ICommandCallback<T> callback);

    public Command<T> setRetries(int retries) {
        mRetries = retries;
        return this;
    }

    /**
     * @param timeout milliseconds for the whole run; 0 (the default) means none
     */
    public Command<T> setTimeout(long timeout) {
        mTimeout = timeout;
        return this;
    }

    public void execute(ICommandCallback<T> callback) {
        Run run = new Run(callback, mRetries);
        synchronized (this) {
            mRun = run;
        }
        if (mTimeout > 0) {
            AsyncManager.runOnUIDelayed(run, mTimeout);
        }
        run.attempt();
    }

    /**
     * Ends the current run; its callback is not called.
     */
    public void cancel() {
        Run run;
        synchronized (this) {
            run = mRun;
            mRun = null;
        }
        if (run != null && run.end()) {
            stopInside();
        }
    }

    /**
     * Stops what the ended run still has going inside; MetaCommand cancels its command here.
     */
    void stopInside() {
    }

    /**
     * Milliseconds to wait before retry number retry (0 for the first retry).
     */
    long getRetryDelay(int retry) {
        return RETRY_DELAY;
    }

    /**
     * Whether an attempt that failed with this error may be retried.
     */
    boolean shouldRetry(BelsarioError error) {
        return true;
    }

    /**
     * One execute(): its callback, the retries left and the attempt whose answer is awaited. As a
     * Runnable it is the run's timeout.
     */
    private final class Run implements Runnable {
        final ICommandCallback<T> mCallback;
        int mRetriesLeft;
        int mRetry;
        int mAttempt;
        boolean mAwaiting;
        boolean mEnded;
        Runnable mRetryTask;

        Run(ICommandCallback<T> callback, int retries) {
            mCallback = callback;
            mRetriesLeft = retries;
        }

        void attempt() {
            final int attempt;
            synchronized (this) {
                if (mEnded) {
                    return;
                }
                attempt = ++mAttempt;
                mAwaiting = true;
            }
            action(new ICommandCallback<T>() {
                @Override
                public void onSuccess(T result) {
                    if (answer(attempt) && finish()) {
                        mCallback.onSuccess(result);
                    }
                }

                @Override
                public void onFailure(BelsarioError error) {
                    if (answer(attempt)) {
                        failed(error);
                    }
                }
            });
        }

        /**
         * True for the first answer of the awaited attempt.
         */
        synchronized boolean answer(int attempt) {
            if (mEnded || !mAwaiting || attempt != mAttempt) {
                return false;
            }
            mAwaiting = false;
            return true;
        }

        void failed(BelsarioError error) {
            long delay;
            synchronized (this) {
                if (mRetriesLeft <= 0 || !shouldRetry(error)) {
                    delay = -1;
                } else {
                    mRetriesLeft--;
                    delay = getRetryDelay(mRetry++);
                    mRetryTask = new Runnable() {
                        @Override
                        public void run() {
                            attempt();
                        }
                    };
                }
            }
            if (delay < 0) {
                if (finish()) {
                    mCallback.onFailure(error);
                }
                return;
            }
            Logger.d(LOG_TAG, "Attempt " + mAttempt + " failed (" + error.getMessage() + "), retrying");
            AsyncManager.runOnUIDelayed(mRetryTask, delay);
        }

        /**
         * Ends the run as its outcome; false if it had already ended.
         */
        boolean finish() {
            synchronized (Command.this) {
                if (mRun == this) {
                    mRun = null;
                }
            }
            return end();
        }

        synchronized boolean end() {
            if (mEnded) {
                return false;
            }
            mEnded = true;
            AsyncManager.cancelUIRunnable(this);
            if (mRetryTask != null) {
                AsyncManager.cancelUIRunnable(mRetryTask);
            }
            return true;
        }

        @Override
        public void run() {
            if (finish()) {
                Logger.w(LOG_TAG, "Timed out after " + mTimeout + " ms");
                stopInside();
                mCallback.onFailure(BelsarioError.newError("EXCEEDED_TIMEOUT", "Command timed out"));
            }
        }
    }
}
