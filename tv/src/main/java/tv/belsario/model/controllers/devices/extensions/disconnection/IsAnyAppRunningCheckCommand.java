/*
 * Asks the device controller whether any app is running and turns the answer into the command's
 * result. action stores the caller's callback and gives the controller an adapter that holds that
 * callback only weakly; the adapter reports success when an app is running and failure otherwise.
 * DisconnectionMonitor uses this command for responsiveness level 2, wrapped in a MetaCommand that
 * retries it.
 */
package tv.belsario.model.controllers.devices.extensions.disconnection;

import java.lang.ref.WeakReference;

import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/*
 * IsAnyAppRunningCheckCommand asks the device client to check if any app is running
 */
public class IsAnyAppRunningCheckCommand extends Command<Boolean> {

    public final DeviceController mClient;
    // Keeps the completion callback alive, as the adapter below holds it only weakly.
    public ICommandCallback<Boolean> mCompletionCallback;

    public IsAnyAppRunningCheckCommand(DeviceController client) {
        mClient = client;
    }

    @Override
    public void action(ICommandCallback<Boolean> completionCallback) {
        Logger.v(LOG_TAG, "Checking if any app is running ...");
        mCompletionCallback = completionCallback;
        mClient.isAnyAppRunning(new IsAnyAppRunningCallback(completionCallback));
    }

    public static class IsAnyAppRunningCallback implements ICommandCallback<Boolean> {

        public final WeakReference<ICommandCallback<Boolean>> callbackWeakReference;

        public IsAnyAppRunningCallback(ICommandCallback<Boolean> completionCallback) {
            callbackWeakReference = new WeakReference<>(completionCallback);
        }

        @Override
        public void onSuccess(Boolean appRunning) {

            Logger.v("IsAnyAppRunningCheckCommand", "App is running = " + appRunning);

            // If the callback has already been collected, the answer is dropped and the command
            // never reports a result.
            ICommandCallback<Boolean> cb = callbackWeakReference.get();
            if (cb != null) {
                if (appRunning) {
                    cb.onSuccess(appRunning);
                } else {
                    // A false answer is treated as a failure, so a device that responds but has no
                    // app running counts as disconnected.
                    cb.onFailure(BelsarioError.newError("GENERIC_ERROR", "App is not running"));
                }
            }
        }

        @Override
        public void onFailure(BelsarioError error) {
            ICommandCallback<Boolean> cb = callbackWeakReference.get();
            if (cb != null) {
                // The controller's own error is dropped; callers get the same "App is not running"
                // error as for a false answer.
                cb.onFailure(BelsarioError.newError("GENERIC_ERROR", "App is not running"));
            }
        }
    }
}
