// Stands in for a Samsung TV's MSF service on 127.0.0.x:8001: the device info (GET /api/v2/),
// installed app status and app store (GET/PUT /api/v2/applications/{id}/), the web application
// status (GET /api/v2/webapplication/) and the WebSocket channel
// ws://127.0.0.x:8001/api/v2/channels/{channel} that starts installed apps (ms.application.start)
// and web apps (ms.webapplication.start). Type SAMSUNG_TIZEN reports a Tizen model, SAMSUNG_SMART
// an older Smart TV model ("14_..."), which is a DIAL device too (as its type requires). Its
// discovery answer comes from the shared MsfDiscovery.
package tv.belsario.stubs.msf;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;

import tv.belsario.stubs.device.PortSplitter;
import tv.belsario.stubs.device.Values;
import tv.belsario.stubs.device.WsServer;
import tv.belsario.stubs.dial.DialTv;
import tv.belsario.stubs.tv.StandIns;

/**
 * start() serves rest() on a free HTTP port and the Channel WebSocket server on another, and gives
 * a PortSplitter on address:8001 both addresses; onStop closes both servers and the PortSplitter,
 * and withdraws this TV's record from the shared MsfDiscovery. rest() drops trailing slashes, then
 * answers device info, web-app status or one app's status, and any PUT to an application installs
 * it. command() launches installed apps, or web apps named by videoURL without its query, through
 * the synchronized launch(). Only a web-app launch sets webApp, which webAppRunning() reports.
 * Unknown methods and text that is not valid JSON get an ms.error reply.
 */
public class MsfTv extends DialTv {

    public static final int PORT = 8001;

    private String webApp;

    public MsfTv(StandIns host, JSONObject description) {
        super(host, description);
    }

    @Override
    public void start() throws IOException {
        HttpServer rest = http(0);
        route(rest, "/", this::rest);
        Channel channel = new Channel();
        channel.listen();
        onStop(channel::close);
        PortSplitter port = new PortSplitter(address, PORT, rest.getAddress(),
                new InetSocketAddress(address, channel.getPort()));
        onStop(port::close);
        onStop(mHost.shared(MsfDiscovery.class, MsfDiscovery::new).add(deviceId, serviceUri()));
        if (type.equals("SAMSUNG_SMART")) {
            startDial(SEARCH_TARGET);
        }
    }

    public String serviceUri() {
        return "http://" + address + ":" + PORT + "/api/v2/";
    }

    private void rest(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("/+$", "");
        String method = exchange.getRequestMethod();
        try {
            if (path.equals("/api/v2") && method.equals("GET")) {
                json(exchange, 200, info());
            } else if (path.equals("/api/v2/webapplication") && method.equals("GET")) {
                boolean running = webAppRunning();
                json(exchange, 200, new JSONObject().put("running", running).put("visible", running));
            } else if (path.startsWith("/api/v2/applications/")) {
                String appId = path.substring("/api/v2/applications/".length());
                if (method.equals("PUT")) {
                    // The store page of the app opens and the viewer installs it.
                    install(appId);
                    json(exchange, 200, new JSONObject().put("ok", "true"));
                } else if (!isInstalled(appId)) {
                    json(exchange, 404, new JSONObject().put("code", 404).put("message", "Not Found"));
                } else {
                    boolean running = isRunning(appId);
                    json(exchange, 200, new JSONObject().put("id", appId).put("name", appId)
                            .put("running", running).put("visible", running).put("version", "1.0"));
                }
            } else {
                json(exchange, 404, new JSONObject().put("code", 404).put("message", "Not Found"));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private JSONObject info() throws JSONException {
        String model = type.equals("SAMSUNG_SMART") ? "14_SMART_STANDIN" : "20_TIZEN_STANDIN";
        JSONObject device = new JSONObject().put("type", "Samsung SmartTV").put("name", name)
                .put("modelName", "UN-STANDIN").put("model", model).put("id", deviceId)
                .put("wifiMac", mac()).put("ip", address).put("ssid", "");
        return new JSONObject().put("id", deviceId).put("name", name).put("type", "Samsung SmartTV")
                .put("uri", serviceUri()).put("version", "2.0.25").put("device", device);
    }

    private synchronized boolean webAppRunning() {
        return webApp != null && isRunning(webApp);
    }

    private synchronized void launch(String appId, boolean isWebApp, Map<String, String> params) {
        webApp = isWebApp ? appId : null;
        launchApp(appId, params);
    }

    private void command(WebSocket conn, JSONObject message) throws JSONException {
        String id = message.optString("id");
        JSONObject params = message.optJSONObject("params");
        if (params == null) {
            params = new JSONObject();
        }
        log(message.optString("method") + " " + params);
        switch (message.optString("method")) {
            case "ms.application.start":
                String appId = params.optString("id");
                if (!isInstalled(appId)) {
                    conn.send(new JSONObject().put("event", "ms.error").put("id", id)
                            .put("data", new JSONObject().put("message", "app not installed: " + appId)).toString());
                    return;
                }
                JSONObject data = params.optJSONObject("data");
                launch(appId, false, Values.strings(data == null ? null : new JSONObject(data.optString("id", "{}"))));
                break;
            case "ms.webapplication.start":
                String url = params.optString("videoURL");
                int query = url.indexOf('?');
                launch(query < 0 ? url : url.substring(0, query), true, Values.strings(params.optJSONObject("args")));
                break;
            default:
                conn.send(new JSONObject().put("event", "ms.error").put("id", id)
                        .put("data", new JSONObject().put("message", "unknown method")).toString());
                return;
        }
        conn.send(new JSONObject().put("id", id).put("result", true).toString());
    }

    private static void json(HttpExchange exchange, int status, JSONObject body) throws IOException {
        respond(exchange, status, body.toString());
    }


    /** The WebSocket side of port 8001: /api/v2/channels/{channel id}. */
    private final class Channel extends WsServer {

        Channel() {
            super(address, 0);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            if (!handshake.getResourceDescriptor().startsWith("/api/v2/channels/")) {
                conn.close(1008, "unknown channel path");
            }
        }

        @Override
        public void onMessage(WebSocket conn, String text) {
            try {
                command(conn, new JSONObject(text));
            } catch (JSONException e) {
                conn.send("{\"event\":\"ms.error\",\"data\":{\"message\":\"bad request\"}}");
            }
        }
    }
}
