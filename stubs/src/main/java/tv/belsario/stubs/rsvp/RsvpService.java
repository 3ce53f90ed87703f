// Stands in for the cloud rendezvous (RSVP) service: an HTTP service on 127.0.0.1 where the SDK
// leaves, before it launches its web app on a Sony TV, a JSON object naming the app, the applet and
// the device id whose sync channel the app is to join (POST {base}/rsvp); the TV's app reads it
// back once it starts (GET {base}/rsvp, 404 while none is left). Like the real service it keeps one
// rendezvous per household (the latest), and every caller here is in the same household.
package tv.belsario.stubs.rsvp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static tv.belsario.stubs.tv.StandInTv.body;
import static tv.belsario.stubs.tv.StandInTv.respond;

public final class RsvpService {

    private HttpServer server;
    private volatile JSONObject rendezvous;

    /** Binds 127.0.0.1 on a free port; returns the base URL (for the setting tv.belsario.rsvpServiceUrl). */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (exchange.getRequestMethod().equals("POST")) {
            try {
                rendezvous = new JSONObject(body(exchange));
                respond(exchange, 200, "{\"ok\":true}");
            } catch (JSONException e) {
                respond(exchange, 400, "a rendezvous is a JSON object");
            }
        } else if (rendezvous == null) {
            respond(exchange, 404, "no rendezvous");
        } else {
            respond(exchange, 200, rendezvous.toString());
        }
    }

    /** The rendezvous left at the service at baseUrl, as a TV's app reads it; null when none is there. */
    public static JSONObject read(String baseUrl) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "/rsvp").openConnection();
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            if (connection.getResponseCode() != 200) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException e) {
            return null;
        }
    }
}
