package tv.belsario.diagnostics;

import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

/**
 * The SDK init diagnostics that DiagnosticsManager runs on each return to the foreground: they are
 * due at most once in CheckLastDiagnosticsTimeCommand's window, and answer whether they ran.
 */
public class SDKInitWrapperDiagnosticsCommand extends Command<Boolean> {
    public static final String LOG_TAG = "SDKInitWrapperDiagnosticsCommand";

    @Override
    protected void action(final ICommandCallback<Boolean> commandCallback) {
        new CheckLastDiagnosticsTimeCommand().execute(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isDue) {
                Logger.d(LOG_TAG, isDue ? "Diagnostics are due" : "Diagnostics ran recently");
                commandCallback.onSuccess(isDue);
            }

            @Override
            public void onFailure(BelsarioError error) {
                commandCallback.onFailure(error);
            }
        });
    }
}
