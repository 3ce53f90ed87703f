/*
 * Starts a diagnostics run each time the app comes to the foreground, and registers itself with
 * the shared AppStateMonitor on construction. A boolean flag keeps at most one run going. The flag
 * is set before the command starts and reset only in the command's success or failure callback, so
 * a new run can begin only after the previous one reports back.
 */
package tv.belsario.diagnostics;

import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.appstatemonitor.AppStateListener;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

public class DiagnosticsManager implements AppStateListener {
    public static final String LOG_TAG = "DiagnosticsManager";
    public boolean isRunningDiagnostics = false;
    public SDKInitWrapperDiagnosticsCommand wrapperCommand;

    public DiagnosticsManager() {
        AppStateMonitor.getInstance().addListener(this);
    }

    @Override
    public void onForeground() {
        Logger.v(LOG_TAG, "App is in foreground");
        if (!isRunningDiagnostics) {
            Logger.d(LOG_TAG, "Running diagnostics since app is in foreground");
            isRunningDiagnostics = true;
            wrapperCommand = new SDKInitWrapperDiagnosticsCommand();
            // Two minutes: 1000 × 60 × 2 = 120,000 ms.
            wrapperCommand.setTimeout(1000L * 60 * 2); // Maximum of 2 minutes
            wrapperCommand.execute(new ICommandCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    isRunningDiagnostics = false;
                }

                @Override
                public void onFailure(BelsarioError error) {
                    isRunningDiagnostics = false;
                }
            });
        } else {
            // A foreground event during a run is skipped, not queued.
            Logger.w(LOG_TAG, "SKIPPING diagnostics because current command is in progress");
        }
    }

    @Override
    public void onBackground() {
        Logger.v(LOG_TAG, "App is in background");
    }
}
