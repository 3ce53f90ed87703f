package tv.belsario.model.controllers.services.udap;

import tv.belsario.utils.Logger;

/**
 * The second OK (key code 20) of confirmAppInstall; RunOnUiCallback reports its result.
 */
class DelayedOkTask implements Runnable {
    final DelayedOkCallback delayedOkCallback;

    DelayedOkTask(DelayedOkCallback delayedOkCallback) {
        this.delayedOkCallback = delayedOkCallback;
    }

    @Override
    public void run() {
        Logger.v(UDAPController.TAG, "Sending second OK ...");
        delayedOkCallback.owner.sendKeyCode(20, new RunOnUiCallback(this));
    }
}
