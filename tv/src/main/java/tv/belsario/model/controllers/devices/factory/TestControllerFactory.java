/*
 * Builds a TestAppController for any device and tags it with the controller type the mapper
 * assigns, with no reflection, extensions or sync clients involved.
 */
package tv.belsario.model.controllers.devices.factory;

import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.DeviceControllerType;
import tv.belsario.model.controllers.devices.implementations.TestAppController;
import tv.belsario.model.types.devices.DeviceInstance;

public class TestControllerFactory {

    public static DeviceController create(DeviceInstance deviceInstance) {

        TestAppController client = new TestAppController(deviceInstance);

        // The presence of a config decides which mapper overload runs; without one, the LG webOS
        // full-app case cannot be chosen and only the plain table lookup applies.
        DeviceControllerType deviceControllerType = null;
        ScreenDeviceConfig deviceConfig = deviceInstance.getConfig();
        if (deviceConfig != null) {
            // .. find deviceControllerType given the device config
            deviceControllerType = DeviceTypeToControllerMapper.get(deviceInstance, deviceConfig);
        } else {
            // .. find deviceControllerType given the device instance
            deviceControllerType = DeviceTypeToControllerMapper.get(deviceInstance);
        }

        // Unlike the real factory, this never returns null: an UNKNOWN type is stored on the
        // controller as it is.
        client.setDeviceControllerType(deviceControllerType);

        return client;
    }
}
