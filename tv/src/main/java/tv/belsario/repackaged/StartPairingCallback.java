/*
 * Handles the start pairing result for a check-and-start request. A usable token is kept on the
 * pairing manager with its time, and the original caller gets false, meaning pairing was started;
 * otherwise the caller gets a failure.
 */
package tv.belsario.repackaged;

import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

class StartPairingCallback implements ICommandCallback<Integer> {
    final CheckPairingCallback checkCallback;

    StartPairingCallback(CheckPairingCallback checkCallback) {
        this.checkCallback = checkCallback;
    }

    @Override
    public void onSuccess(Integer result) {

        Logger.v(PairingManager.TAG, "Start pairing success with token " + result);
        // A positive token is stored for pairWithCode, and its time is recorded for the 60-second
        // fallback below.
        if (result > 0) {
            checkCallback.pairingManager.lastToken = result;
            checkCallback.pairingManager.lastTokenTime = System.currentTimeMillis();
            checkCallback.callback.onSuccess(false);

        } else {
            long tsDiff = System.currentTimeMillis() - checkCallback.pairingManager.lastTokenTime;
            // A zero or negative token is still accepted when a positive token was stored within
            // 60000 ms; for example, one from 45000 ms ago passes. The timestamp is then refreshed
            // so the window restarts, while the old token is kept.
            if (tsDiff <= 60000L && checkCallback.pairingManager.lastToken > 0) {
                Logger.v(PairingManager.TAG, "Got token=0 but have valid older token = " + checkCallback.pairingManager.lastToken + " obtained " + tsDiff + " milliseconds ago");
                checkCallback.pairingManager.lastTokenTime = System.currentTimeMillis();
                checkCallback.callback.onSuccess(false);
            } else {
                Logger.w(PairingManager.TAG, "Start pairing failed perhaps because pairing is already in progress");
                String err = "Pairing in progress";
                checkCallback.callback.onFailure(BelsarioError.newError("COMMAND_FAILED_PAIRING_IN_PROGRESS", err));
            }
        }
    }

    @Override
    public void onFailure(BelsarioError e) {
        Logger.v(PairingManager.TAG, "Start pairing failure");
        checkCallback.callback.onFailure(e);
    }
}
