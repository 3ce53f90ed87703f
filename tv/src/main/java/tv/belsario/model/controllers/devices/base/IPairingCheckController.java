package tv.belsario.model.controllers.devices.base;

/**
 * Whether a device must be paired first, and how long its pairing code is.
 */
public interface IPairingCheckController {

    boolean requiresPairing();

    int getNumberOfPairingDigits();
}
