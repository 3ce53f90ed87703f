// Stand-in for the cloud config service, which serves each app's config document by app id. An
// HTTP server on 127.0.0.1: GET {base}/apps/{app id} answers the document stored for that app id
// (the data file {app id}.json beside this class), with the caller's address put in as the client
// address the service sees ("client": {"ipv4"} or {"ipv6"}); an app id with no document gets 404.
package tv.belsario.stubs.config;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigService {

    public static final String APPS_PATH = "/apps/";

    private HttpServer mServer;

    /** Binds 127.0.0.1 on a free port and returns the base URL (without a trailing slash). */
    public synchronized String start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext(APPS_PATH, this::serve);
        mServer.start();
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            String appId = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring(APPS_PATH.length()),
                    StandardCharsets.UTF_8);
            JSONObject document = exchange.getRequestMethod().equals("GET")
                    ? document(appId, exchange.getRemoteAddress().getAddress()) : null;
            byte[] body = (document != null ? document.toString() : "{\"error\": \"No config for app " + appId + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(document != null ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** The stored document of that app id with the client's address in it; null if there is none. */
    private static JSONObject document(String appId, InetAddress client) throws IOException, JSONException {
        if (!appId.matches("[A-Za-z0-9._-]+")) {
            return null;
        }
        try (InputStream in = ConfigService.class.getResourceAsStream(appId + ".json")) {
            if (in == null) {
                return null;
            }
            JSONObject document = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            document.put("client", new JSONObject().put(client instanceof Inet6Address ? "ipv6" : "ipv4",
                    client.getHostAddress()));
            return document;
        }
    }
}
