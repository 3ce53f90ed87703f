/*
 * Decides whether diagnostics are due. It returns true and records the current time when more than
 * five days have passed since the stored timestamp; otherwise it returns false and leaves storage
 * unchanged.
 */
package tv.belsario.diagnostics;

import tv.belsario.model.session.BelsarioStorage;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

public class CheckLastDiagnosticsTimeCommand extends Command<Boolean> {
    public static final String LOG_TAG = "CheckLastDiagnosticsTimeCommand";

    /**
     * Five days: 1000 × 60 × 60 × 24 × 5 = 432,000,000 ms.
     */
    public final long GAP_IN_MILLISECONDS = 1000L * 60 * 60 * 24 * 5;
    public static final String KEY_LAST_DIAGNOSTIC_TIME = "belsario_lastDiagnosticTime";

    @Override
    public void action (ICommandCallback<Boolean> commandCallback) {
        Long lastDiagnosticTime = getLastDiagnosticTime();
        Long nowMillis = System.currentTimeMillis();
        Logger.d(LOG_TAG, "Gap in milliseconds measured:" + (nowMillis - lastDiagnosticTime)
                + " threshold:" + GAP_IN_MILLISECONDS);
        // The comparison is strict, so a gap of exactly 432,000,000 ms still reports false.
        // Example: a last run six days ago gives 518,400,000 ms, so the timestamp is reset to now
        // and true is returned.
        if ( (nowMillis - lastDiagnosticTime) > GAP_IN_MILLISECONDS) {
            setLastDiagnosticTime(nowMillis);
            commandCallback.onSuccess(true);
        } else {
            commandCallback.onSuccess(false);
        }
    }

    public final void setLastDiagnosticTime(Long val) {
        BelsarioStorage.putLong(KEY_LAST_DIAGNOSTIC_TIME, val);
    }
    public final Long getLastDiagnosticTime() {
        return BelsarioStorage.getLong(KEY_LAST_DIAGNOSTIC_TIME);
    }
}
