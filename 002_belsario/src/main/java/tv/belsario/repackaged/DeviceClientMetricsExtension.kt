/*
 * Forwards metrics properties reported by a wrapped device controller to CardAnalytics as
 * generic-failure events, tagged with that controller's deviceInfo.
 */
package tv.belsario.repackaged

import tv.belsario.metrics.MetricsEvent
import tv.belsario.metrics.MetricsProperties

/**
 * Reports generic failure metrics on behalf of the wrapped device client.
 */
class DeviceClientMetricsExtension(
    deviceClientExtension: DeviceController,
    deviceClient: DeviceController
) :
    DeviceClientExtension(deviceClientExtension),
    IMetricsPropertiesListener {
    val deviceClient: DeviceController

    init {
        this.deviceClient = deviceClient
        // The listener is registered only for controllers implementing IExtensionAware; any other
        // controller never triggers onMetricsProperties.
        if (deviceClient is IExtensionAware) {
            deviceClient.setMetricsPropertiesListener(this)
        }
    }

    override fun onMetricsProperties(properties: MetricsProperties) {
        CardAnalytics.logEvent(MetricsEvent.GENERIC_FAILURE, properties, deviceClient.deviceInfo)
    }
}
