package tv.belsario.metrics;

/**
 * Entry for events that the host app reports (MetricsExternal). They take the same way as the
 * SDK's own events, through MetricsAdapter.
 */
public final class MetricsDispatcher {

    private MetricsDispatcher() {
    }

    public static void send(MetricsEvent event, MetricsProperties properties) {
        MetricsAdapter.log(event, properties);
    }
}
