/*
 * Turns WebSocket connection failures of a device controller into metrics failure logs. The init
 * block registers this extension as the listener only when the controller implements
 * WebSocketMetricsSubscriber. Each reported failure is logged as GENERIC_FAILURE together with
 * that controller's device instance.
 */
package tv.belsario.model.controllers.devices.extensions.metrics

import tv.belsario.metrics.MetricsAdapter
import tv.belsario.metrics.MetricsEvent
import tv.belsario.metrics.MetricsProperties
import tv.belsario.model.controllers.devices.base.DeviceController
import tv.belsario.model.controllers.devices.base.WebSocketMetricsSubscriber
import tv.belsario.model.controllers.devices.extensions.DeviceClientExtension
import tv.belsario.model.controllers.services.common.wsprocessor.WebSocketMetricsListener

/**
 * The first controller is passed to the extension base. The second is the one whose listener is
 * set and whose device instance is logged.
 */
internal class WebSocketMetricsExtension(deviceClientExtension: DeviceController,
                                         val deviceClient: DeviceController) : DeviceClientExtension(deviceClientExtension), WebSocketMetricsListener {
    init {
        if (deviceClient is WebSocketMetricsSubscriber) {
            deviceClient.setListener(this)
        }
    }

    override fun onWebSocketConnectionFailure(properties: MetricsProperties) {
        MetricsAdapter.logFailure(MetricsEvent.GENERIC_FAILURE,
                properties, deviceClient.mDeviceInstance)
    }
}
