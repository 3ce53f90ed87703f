// Stand-in for the cloud metrics service that receives the SDK's events. An HTTP server on
// 127.0.0.1 that keeps, in order, every event it is sent:
//   POST {base}/events  body {"appId": "...", "events": [{"name": "...", "time": ms,
//                       "properties": {...}}, ...]}; answers 200 {"received": n}, 400 on a bad body
//   GET  {base}/events  answers the JSON array of all events received so far, each with its
//                       batch's appId added
// Tests read the same through events() and awaitEvent().
package tv.belsario.stubs.metrics;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static tv.belsario.stubs.tv.StandInTv.body;
import static tv.belsario.stubs.tv.StandInTv.respond;

public class MetricsService {

    public static final String EVENTS_PATH = "/events";

    private final List<JSONObject> mEvents = new ArrayList<>();
    private HttpServer mServer;

    /** Binds 127.0.0.1 on a free port; returns the base URL (for the setting tv.belsario.metricsServiceUrl). */
    public String start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext(EVENTS_PATH, this::handle);
        mServer.start();
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The events received so far, in order. */
    public List<JSONObject> events() {
        synchronized (mEvents) {
            return new ArrayList<>(mEvents);
        }
    }

    /** The first event received with this name, waiting up to timeoutMillis for it; else null. */
    public JSONObject awaitEvent(String name, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (mEvents) {
            while (true) {
                for (JSONObject event : mEvents) {
                    if (name.equals(event.optString("name"))) {
                        return event;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                mEvents.wait(left);
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        if ("POST".equals(exchange.getRequestMethod())) {
            try {
                respond(exchange, 200, "{\"received\": " + receive(new JSONObject(body(exchange))) + "}");
            } catch (JSONException e) {
                respond(exchange, 400, "a batch is {\"events\": [{\"name\": ...}, ...]}");
            }
        } else {
            respond(exchange, 200, new JSONArray(events()).toString());
        }
    }

    private int receive(JSONObject batch) throws JSONException {
        String appId = batch.optString("appId");
        JSONArray events = batch.getJSONArray("events");
        List<JSONObject> received = new ArrayList<>();
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            if (!event.has("name")) {
                throw new JSONException("An event without a name");
            }
            received.add(event.put("appId", appId));
        }
        synchronized (mEvents) {
            mEvents.addAll(received);
            mEvents.notifyAll();
        }
        return received.size();
    }
}
