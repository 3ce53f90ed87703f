/*
 * Turns metrics failures reported by the device client into generic-failure metric events, logged
 * under that client's metrics key.
 */
package tv.belsario.repackaged

import tv.belsario.metrics.MetricsEvent
import tv.belsario.metrics.MetricsProperties

class DeviceClientMetricsExtension(deviceClientExtension: BaseController, val deviceClient: BaseController) :
    BaseConnectionExtension(deviceClientExtension), MetricsFailureListener {

    init {
        // A client that is not a reporter never gets this listener, so no failure events are
        // logged for it.
        if (deviceClient is MetricsFailureReporter) {
            deviceClient.setMetricsFailureListener(this)
        }
    }

    override fun onMetricsFailure(properties: MetricsProperties) {
        MetricsHelper.logEvent(MetricsEvent.GENERIC_FAILURE, properties, deviceClient.metricsKey)
    }
}
