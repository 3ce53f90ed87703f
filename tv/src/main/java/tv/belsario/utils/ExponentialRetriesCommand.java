package tv.belsario.utils;

/**
 * A MetaCommand whose retries wait longer each time: retry k (from 0) waits
 * initialRetryDelay * retryDelayMultiplier^k ms. A retry condition given with setRetries can end
 * the run at the first error it refuses.
 */
public class ExponentialRetriesCommand<T> extends MetaCommand<T> {

    public interface RetryCondition {
        boolean shouldRetry(BelsarioError error);
    }

    private long mInitialRetryDelay = RETRY_DELAY;
    private int mRetryDelayMultiplier = 2;
    private RetryCondition mRetryCondition;

    public ExponentialRetriesCommand(Command<T> command) {
        super(command);
    }

    public Command<T> setRetries(int retries, RetryCondition condition) {
        mRetryCondition = condition;
        return setRetries(retries);
    }

    public ExponentialRetriesCommand<T> setRetryDelayMultiplier(int multiplier) {
        mRetryDelayMultiplier = multiplier;
        return this;
    }

    public ExponentialRetriesCommand<T> setInitialRetryDelay(long delay) {
        mInitialRetryDelay = delay;
        return this;
    }

    @Override
    long getRetryDelay(int retry) {
        return (long) Math.min(mInitialRetryDelay * Math.pow(mRetryDelayMultiplier, retry), Integer.MAX_VALUE);
    }

    @Override
    boolean shouldRetry(BelsarioError error) {
        return mRetryCondition == null || mRetryCondition.shouldRetry(error);
    }
}
