/*
 * Relays a pairing check to the caller. A paired device reports true at once. An unpaired one
 * starts pairing, and StartPairingCallback then answers the original callback.
 */
package tv.belsario.repackaged;

import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

class CheckPairingCallback implements ICommandCallback<Boolean> {
    final PairingManager pairingManager;
    /**
     * Raw type; it receives a Boolean or a BelsarioError.
     */
    final ICommandCallback callback;

    CheckPairingCallback(PairingManager pairingManager, ICommandCallback callback) {
        this.callback = callback;
        this.pairingManager = pairingManager;
    }

    @Override
    public void onSuccess(Boolean result) {

        if (result) {
            Logger.i(PairingManager.TAG, "Already paired");
            callback.onSuccess(result);
        } else {
            // Start pairing and do not report the result here.
            pairingManager.startPairing(new StartPairingCallback(this));
        }
    }

    @Override
    public void onFailure(BelsarioError e) {
        Logger.v(PairingManager.TAG, "CheckAndStart pairing failure");
        callback.onFailure(e);
    }
}
