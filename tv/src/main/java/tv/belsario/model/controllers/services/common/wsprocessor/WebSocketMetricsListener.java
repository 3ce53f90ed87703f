package tv.belsario.model.controllers.services.common.wsprocessor;

import androidx.annotation.NonNull;

import tv.belsario.metrics.MetricsProperties;

/**
 * Told of each failed WebSocket connection; the properties hold FAILURE_VALUE
 * (WS_CONNECTION_FAILURE or WSS_CONNECTION_FAILURE) and FAILURE_REASON.
 */
public interface WebSocketMetricsListener {

    void onWebSocketConnectionFailure(@NonNull MetricsProperties properties);
}
