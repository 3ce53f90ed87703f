package tv.belsario.metrics;

import android.content.Context;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.environment.ServiceAddresses;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Logger;

/**
 * The metrics backend: gathers the logged events and sends them in batches, as JSON, to the metrics
 * service: POST {ServiceAddresses.metricsService()}/events with
 * {"appId": ..., "events": [{"name": ..., "time": ms, "properties": {...}}, ...]}.
 * A batch goes out once it holds BATCH_SIZE events, or FLUSH_DELAY_MS after its first event. A
 * batch that the service does not take is dropped (and logged).
 */
public class BelsarioMetrics implements IMetrics {

    public static final String LOG_TAG = "BelsarioMetrics";
    public static final String EVENTS_PATH = "/events";
    public static final int BATCH_SIZE = 20;
    public static final long FLUSH_DELAY_MS = 1000;

    public final ConfigManager mConfigManager;
    /**
     * Guarded by this, like mScheduledFlush.
     */
    public JSONArray mPendingEvents = new JSONArray();
    public Future<?> mScheduledFlush;

    public BelsarioMetrics(Context context, ConfigManager configManager) {
        mConfigManager = configManager;
    }

    @Override
    public void log(MetricsEvent event, MetricsProperties properties) {
        JSONObject entry = new JSONObject();
        try {
            entry.put("name", event.name());
            entry.put("time", System.currentTimeMillis());
            // A copy, as callers may still change their properties once logged.
            entry.put("properties", new JSONObject(properties == null ? "{}" : properties.getProperties().toString()));
        } catch (JSONException e) {
            Logger.e(LOG_TAG, "Not sending " + event.name(), e);
            return;
        }
        synchronized (this) {
            mPendingEvents.put(entry);
            if (mPendingEvents.length() >= BATCH_SIZE) {
                AsyncManager.runInBackground(this::flush);
            } else if (mScheduledFlush == null) {
                mScheduledFlush = AsyncManager.scheduleTask(this::flush, FLUSH_DELAY_MS, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Sends the events gathered so far, if any.
     */
    public void flush() {
        JSONArray events;
        synchronized (this) {
            if (mScheduledFlush != null) {
                mScheduledFlush.cancel(false);
                mScheduledFlush = null;
            }
            if (mPendingEvents.length() == 0) {
                return;
            }
            events = mPendingEvents;
            mPendingEvents = new JSONArray();
        }
        final int count = events.length();
        JSONObject batch = new JSONObject();
        try {
            batch.put("appId", mConfigManager.getAppID());
            batch.put("events", events);
        } catch (JSONException e) {
            Logger.e(LOG_TAG, "Dropping " + count + " events", e);
            return;
        }
        AsyncHttp.getInstance().postJSON(ServiceAddresses.metricsService() + EVENTS_PATH, null, batch, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Logger.v(LOG_TAG, "Sent " + count + " events");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Logger.w(LOG_TAG, "Dropped " + count + " events that the metrics service did not take: " + error);
            }
        });
    }
}
