/*
 * Changes the parent's handling of a missing DIAL controller: the running check now answers false
 * instead of failing with DIAL_UNAVAILABLE, and the installed check keeps its answer of false.
 * Because the parent's launchApp calls the overridden isAppRunning, a reconnect-only launch with
 * no DIAL controller ends in APP_NOT_RUNNING.
 */
package tv.belsario.model.controllers.devices.implementations;

import androidx.annotation.VisibleForTesting;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.model.controllers.services.dial.DIALController;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.utils.ICommandCallback;

public class XboxOneControllerV2 extends XboxOneController {

    public XboxOneControllerV2(DeviceInstance deviceInstance) {
        super(deviceInstance);
    }

    @VisibleForTesting
    public XboxOneControllerV2(final DeviceInstance deviceInstance, ConfigManager configManager, DIALController dialMock) {
        super(deviceInstance, configManager, dialMock);
    }


    @Override
    public void isAppRunning(final ICommandCallback<Boolean> callback) {

        // getDialController() tries lazy creation first, so a DIAL service that has appeared since
        // the last call is used.
        if (getDialController() == null) {
            callback.onSuccess(false);
        } else {
            super.isAppRunning(callback);
        }
    }

    @Override
    public void isAppInstalled(final ICommandCallback<Boolean> callback) {

        // The parent already answers false when there is no controller, so the result here is the
        // same; only the path to it differs.
        if (getDialController() == null) {
            callback.onSuccess(false);
        } else {
            super.isAppInstalled(callback);
        }
    }
}
