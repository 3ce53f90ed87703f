package tv.belsario.model.controllers.services.udap;

import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Hands the result of the delayed send back to the callback given to confirmAppInstall. That callback
 * always runs on the UI thread.
 */
class RunOnUiCallback implements ICommandCallback<Boolean> {
    final DelayedOkTask task;

    RunOnUiCallback(DelayedOkTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(final Boolean result) {
        Logger.v(UDAPController.TAG, "Success");

        AsyncManager.runOnUI(new Runnable() {
            @Override
            public void run() {
                task.delayedOkCallback.callback.onSuccess(result);
            }
        });
    }

    @Override
    public void onFailure(final BelsarioError error) {
        Logger.v(UDAPController.TAG, "Failure");

        AsyncManager.runOnUI(new Runnable() {
            @Override
            public void run() {
                task.delayedOkCallback.callback.onFailure(error);
            }
        });
    }
}
