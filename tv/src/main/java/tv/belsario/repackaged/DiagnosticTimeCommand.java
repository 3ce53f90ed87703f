/*
 * Decides whether a periodic diagnostic is due: action reports TRUE at most once per interval and
 * stores that run's time in local storage; otherwise it reports FALSE.
 */
package tv.belsario.repackaged;

import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

public class DiagnosticTimeCommand extends Command<Boolean> {
    private static final String TAG = "p1";

    private final static String LAST_TIME_KEY = "belsario_lastDiagnosticTime";

    private final long intervalMs;

    public DiagnosticTimeCommand() {
        // 5 × 24 × 60 × 60 × 1000 = 432,000,000 ms.
        this.intervalMs = 5 * 24 * 60 * 60 * 1000L; // 5 days in milliseconds
    }

    private void saveLastRun(Long currentTime) {
        LocalStorage.putLong(LAST_TIME_KEY, currentTime.longValue());
    }

    private Long getLastRun() {
        return LocalStorage.getLong(LAST_TIME_KEY);
    }

    @Override
    protected void action(ICommandCallback<Boolean> callback) {
        Long lastRun = getLastRun();
        Long currentTime = System.currentTimeMillis();
        Logger.d(TAG, "Gap in milliseconds measured:" + (currentTime - lastRun) + " threshold:" + intervalMs);
        // The comparison is strict, so a gap of exactly 432,000,000 ms still gives FALSE. The time
        // is saved only on TRUE, so each interval is counted from the last TRUE result, not from
        // the last check.
        if (currentTime - lastRun > intervalMs) {
            saveLastRun(currentTime);
            callback.onSuccess(Boolean.TRUE);
        } else {
            callback.onSuccess(Boolean.FALSE);
        }
    }

}
