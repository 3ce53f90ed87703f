package tv.belsario.model.controllers.devices.factory;

import tv.belsario.api.BelsarioContext;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.types.devices.DeviceInstance;

/**
 * Builds a device's controller: a test controller in the SDK's test mode, else the real one for
 * its type (null when none can be built).
 */
public class ControllerFactory {

    public static DeviceController create(DeviceInstance deviceInstance) {
        if (BelsarioContext.getInstance().isInTestMode()) {
            return TestControllerFactory.create(deviceInstance);
        }
        return RealControllerFactory.create(deviceInstance);
    }
}
