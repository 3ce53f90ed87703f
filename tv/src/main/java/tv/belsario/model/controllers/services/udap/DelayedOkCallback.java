/*
 * Runs a follow-up step after a first command. On success it logs, then schedules a DelayedOkTask
 * built from this object on the UI thread 1000 ms later. A failure goes straight to the held
 * callback, and nothing is scheduled.
 */
package tv.belsario.model.controllers.services.udap;

import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

class DelayedOkCallback implements ICommandCallback<Boolean> {
    final UDAPController owner;
    final ICommandCallback callback;

    DelayedOkCallback(UDAPController owner, ICommandCallback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void onSuccess(Boolean success) {
        Logger.v(UDAPController.TAG, "Sending second OK (after 1000 ms) ...");

        AsyncManager.runOnUIDelayed(new DelayedOkTask(DelayedOkCallback.this), 1000);
    }

    @Override
    public void onFailure(BelsarioError error) {
        callback.onFailure(error);
    }
}
