package tv.belsario.repackaged;

import tv.belsario.utils.ICommandCallback;

/**
 * Pairing through one protocol of a device; FireTvUnifiedController hands each operation to the
 * protocol that the config prefers and the device offers. A pairing protocol requires pairing, and
 * sets no timeout of its own unless it says so.
 */
public interface PairingController {

    default boolean requiresPairing() {
        return true;
    }

    default int getPairingTimeout() {
        return 0;
    }

    void checkPairing(ICommandCallback<Boolean> callback);

    void confirmPairing(String pinCode, ICommandCallback<Boolean> callback);
}
