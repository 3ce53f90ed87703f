package tv.belsario.ui.workflows.common.entryPoint.smartHelp.checkers;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.stack.Card;
import tv.belsario.ui.workflows.common.entryPoint.EntryPointManager;
import tv.belsario.ui.workflows.common.entryPoint.smartPlay.SmartPlayChecker;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

public class SmartHelpChecker {

    /**
     * In milliseconds, matching the two-second limit described below.
     */
    public static final long CHECKER_COMMAND_TIMEOUT = 2000;
    public static final String LOG_TAG = "SmartHelpChecker";

    /**
     * Top level method to be called to check if the smart help rules have passed
     * Executes a set of rules asynchronously and returns success if all these rules pass,
     * returns failure otherwise.
     * Failure to complete these rules in 2 seconds times out and returns failure
     */
    public void shouldProceedWithFlow(@NonNull FlowCheckerCommand flowCheckerCommand, @NonNull ICommandCallback callback) {
        // A shorter hour-based gap applies to every smart help flow before its own checker runs.
        long hoursSinceCardShown = BelsarioUi.getStackManager().getCardStatManager().hoursSinceCardShown(Card.ANY);
        // Check minimum gap between consecutive cards for when smart help is used
        if (hoursSinceCardShown < UiConfigManager.getInstance().getFlowSmartHelpMinimumGapInHours()) {
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Not enough time since cards shown previously"));
            return;
        }
        // The timeout must be set before execute() so it covers the checker run.
        flowCheckerCommand.setTimeout(CHECKER_COMMAND_TIMEOUT);
        flowCheckerCommand.execute(new ICommandCallback() {
            @Override
            public void onSuccess(Object result) {
                // Also check if host app is in foreground, otherwise fail
                if (!isHostAppViewVisible()) {
                    callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Host app presenting activity no longer visible"));
                    return;
                }

                // If a new entry point has been opened, then also fail the smart help flow
                EntryPointManager lastCreatedEntryPointManager = BelsarioUi.getWorkflowManager().getLastCreatedEntryPointManager();
                // Fails if another entry point replaced the smart help one while the checker ran.
                if (lastCreatedEntryPointManager == null || !lastCreatedEntryPointManager.getWorkflowState().getEntryPoint().equals(EntryPointManager.EntryPoint.SMART_HELP)) {
                    callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "New SDK entry point triggered while we were processing this in bg"));
                    return;
                }

                // Reset smart play frequency
                resetSmartPlayFrequency();
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(BelsarioError error) {
                // The caller always receives a non-null error.
                if (error != null) {
                    callback.onFailure(error);
                } else {
                    callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Child flow returned failure"));
                }
            }
        });
    }

    /**
     * Check if app was visible at the time by comparing host activity vs currently
     * visible activity
     */
    @VisibleForTesting
    public boolean isHostAppViewVisible() {
        Activity hostActivity = BelsarioUi.getStackManager().getHostActivity();
        Activity visibleActivity = AppStateMonitor.getInstance().getVisibleActivity();

        Logger.v(LOG_TAG, "Host activity = " + hostActivity + " Visible activity = " + visibleActivity);
        // False when there is no host activity; a null visible activity never equals a non-null
        // host.
        return hostActivity != null && hostActivity.equals(visibleActivity);
    }

    /**
     * Reset the smart play count, if enabled by the UI json config
     */
    public final void resetSmartPlayFrequency() {
        // Leaves the count untouched unless the UI config enables the reset.
        if (!UiConfigManager.getInstance().getFlowSmartHelpResetSmartPlay()) {
            return;
        }
        SmartPlayChecker checker = new SmartPlayChecker();
        checker.resetSmartPlayCount();
    }

}
