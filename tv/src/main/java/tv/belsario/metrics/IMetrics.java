package tv.belsario.metrics;

/**
 * A metrics backend: receives each event that MetricsAdapter lets through.
 */
public interface IMetrics {

    void log(MetricsEvent event, MetricsProperties properties);
}
