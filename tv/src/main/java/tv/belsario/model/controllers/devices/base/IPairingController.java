package tv.belsario.model.controllers.devices.base;

import tv.belsario.utils.ICommandCallback;

/**
 * Pairing with a device: checkPairing answers whether it is paired (asking it to show a code when
 * not), confirmPairing sends the code the user read off the screen.
 */
public interface IPairingController {

    void checkPairing(ICommandCallback<Boolean> callback);

    void confirmPairing(String pairingCode, ICommandCallback<Boolean> callback);
}
