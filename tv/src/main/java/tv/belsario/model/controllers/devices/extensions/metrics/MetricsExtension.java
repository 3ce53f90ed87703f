package tv.belsario.model.controllers.devices.extensions.metrics;

import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.extensions.DeviceClientExtension;

/**
 * The outermost layer of a real controller chain. The connection stages are logged by the
 * connection extension it wraps and the install and pairing stages by the cards, so every call
 * passes straight through.
 */
public class MetricsExtension extends DeviceClientExtension {

    public MetricsExtension(DeviceController deviceClient) {
        super(deviceClient);
    }
}
