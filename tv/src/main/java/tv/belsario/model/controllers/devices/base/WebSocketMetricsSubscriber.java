package tv.belsario.model.controllers.devices.base;

import androidx.annotation.NonNull;

import tv.belsario.model.controllers.services.common.wsprocessor.WebSocketMetricsListener;

/**
 * A controller whose WebSocket connection failures can be reported to a listener.
 */
public interface WebSocketMetricsSubscriber {

    void setListener(@NonNull WebSocketMetricsListener listener);
}
