/*
 * Collapses a device state into an integer session state: 3 for any started phase or a selected
 * screen, 4 for a connected screen, 2 otherwise.
 */
package tv.belsario.api.session;

import tv.belsario.model.session.device.CurrentDeviceModel;

public class SessionStateHelper {

    public static int toSessionState(CurrentDeviceModel.DeviceState fromDeviceState) {

        int toSessionState;

        // Switching on a null enum throws NullPointerException, so callers must pass a state.
        switch (fromDeviceState) {
            case SCREEN_APP_LAUNCH_STARTED:
            case SCREEN_CONNECTION_STARTED:
            case SCREEN_INSTALL_STARTED:
            case SCREEN_PAIRING_STARTED:
            case SCREEN_POWER_ON_STARTED:
            case SCREEN_SELECTED:
                toSessionState = 3;
                break;
            case SCREEN_CONNECTED:
                toSessionState = 4;
                break;
            default:
                toSessionState = 2;
                break;
        }

        return toSessionState;

    }

}
