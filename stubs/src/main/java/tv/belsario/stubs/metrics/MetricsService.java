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
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MetricsService {

    public static final String EVENTS_PATH = "/events";

    private final List<JSONObject> mEvents = new ArrayList<>();
    private HttpServer mServer;

    public MetricsService() {
    }

    /** Binds 127.0.0.1 on a free port and returns the http:// base URL (without a trailing slash). */
    public synchronized String start() {
        try {
            mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException("Metrics service did not start", e);
        }
        mServer.createContext(EVENTS_PATH, this::handle);
        mServer.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "MetricsService");
            thread.setDaemon(true);
            return thread;
        }));
        mServer.start();
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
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
        try {
            if ("POST".equals(exchange.getRequestMethod())) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                int received;
                try {
                    received = receive(new JSONObject(body));
                } catch (JSONException e) {
                    respond(exchange, 400, new JSONObject().put("error", e.getMessage()).toString());
                    return;
                }
                respond(exchange, 200, new JSONObject().put("received", received).toString());
            } else if ("GET".equals(exchange.getRequestMethod())) {
                respond(exchange, 200, new JSONArray(events()).toString());
            } else {
                respond(exchange, 405, "");
            }
        } catch (JSONException e) {
            respond(exchange, 500, "");
        } finally {
            exchange.close();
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

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
