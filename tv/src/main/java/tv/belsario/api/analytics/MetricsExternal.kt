package tv.belsario.api.analytics

import tv.belsario.metrics.MetricsDispatcher
import tv.belsario.metrics.MetricsEvent
import tv.belsario.metrics.MetricsProperties

/**
 * `MetricsExternal` provides a way for external classes
 * to log metrics for analytics.
 */
class MetricsExternal {

    /**
     * Send a `MetricsEvent` with assigned `properties`
     *
     * @param event `MetricsEvent` to be sent to analytics
     * @param properties `MetricsProperties` associated with the event
     */
    fun sendEventWithName(event: MetricsEvent, properties: MetricsProperties) {
        // This instance holds no state, so every MetricsExternal forwards to the same shared
        // MetricsDispatcher unchanged.
        MetricsDispatcher.send(event, properties)
    }

}
