// Stands in for an LG webOS TV's second-screen service: SSAP over WebSocket on ws://127.0.0.x:3000
// (hello, register with PIN pairing and client keys, setPin, listApps, foreground app, launch,
// web-app launch, the app store) and the pointer input socket it hands out, plus its SSDP record
// (webos-second-screen) and UPnP description on :1657. Nothing listens on the wss port 3001, so
// the SDK falls back to ws as it does when a TV refuses TLS.
package tv.belsario.stubs.webos;

import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import tv.belsario.stubs.device.Values;
import tv.belsario.stubs.device.WsServer;
import tv.belsario.stubs.tv.StandInTv;
import tv.belsario.stubs.tv.StandIns;

public class WebOsTv extends StandInTv {

    public static final String SEARCH_TARGET = "urn:lge-com:service:webos-second-screen:1";
    public static final int PORT = 3000;
    public static final int DESCRIPTION_PORT = 1657;
    public static final String APP_STORE = "com.webos.app.discovery";
    public static final String LIVE_TV = "com.webos.app.livetv";

    private final Set<String> clientKeys = ConcurrentHashMap.newKeySet();
    private final Set<String> pointerPaths = ConcurrentHashMap.newKeySet();
    private String storeQuery;
    private boolean storeOpen;

    /** One SSAP connection: whether it has registered, and the register request waiting for a PIN. */
    private static final class Session {
        boolean registered;
        String pendingRegisterId;
    }

    public WebOsTv(StandIns host, JSONObject description) {
        super(host, description);
    }

    @Override
    public void start() throws IOException {
        Server server = new Server();
        server.listen();
        onStop(server::close);
        HttpServer http = http(DESCRIPTION_PORT);
        route(http, "/", exchange -> respond(exchange, 200, upnpDescription("urn:schemas-upnp-org:device:Basic:1",
                "LG Electronics", "webOS TV", "STANDIN", "webOS TV")));
        advertise(SEARCH_TARGET, "http://" + address + ":" + DESCRIPTION_PORT + "/");
    }

    /** webOS 4.1 and later show 8-digit PINs; the version follows the PIN this TV shows. */
    private String osVersion() {
        return pin.length() >= 8 ? "4.1.0" : "3.5.0";
    }

    private synchronized String foreground() {
        String running = runningApp();
        if (running != null) {
            return running;
        }
        return storeOpen ? APP_STORE : LIVE_TV;
    }

    private synchronized void launch(String appId, JSONObject params) {
        storeOpen = false;
        launchApp(appId, Values.strings(params));
    }

    private synchronized void openStore(JSONObject params) {
        exitApp();
        storeOpen = true;
        storeQuery = params == null ? null : params.optString("query", null);
    }

    /** ENTER on the store page of an app ("category/GAME_APPS/{app id}") installs that app. */
    private synchronized void pressKey(String key) {
        log("pointer " + key);
        if ("ENTER".equals(key) && storeOpen && storeQuery != null) {
            install(storeQuery.substring(storeQuery.lastIndexOf('/') + 1));
        }
    }

    private void handle(WebSocket conn, Session session, JSONObject message) throws JSONException {
        String id = message.optString("id");
        JSONObject payload = message.optJSONObject("payload");
        if (payload == null) {
            payload = new JSONObject();
        }
        log((message.optString("type") + " " + message.optString("uri")).trim());
        switch (message.optString("type")) {
            case "hello":
                // The hello answer carries only the OS name, OS version and model, whereas a real
                // webOS TV's hello payload also reports fields such as its protocol version and
                // device UUID.
                reply(conn, "hello", id, new JSONObject().put("deviceOSVersion", osVersion())
                        .put("deviceOS", "webOS").put("deviceModel", name));
                break;
            case "register":
                String key = payload.optString("client-key");
                if (clientKeys.contains(key)) {
                    session.registered = true;
                    reply(conn, "registered", id, new JSONObject().put("client-key", key));
                } else {
                    session.pendingRegisterId = id;
                    reply(conn, "response", id, ok().put("pairingType", "PIN"));
                }
                break;
            case "request":
                request(conn, session, id, message.optString("uri").replace("ssap://", ""), payload);
                break;
            default:
                error(conn, id, "400 unknown message type");
        }
    }

    private void request(WebSocket conn, Session session, String id, String uri, JSONObject payload)
            throws JSONException {
        if (uri.equals("pairing/setPin")) {
            if (session.pendingRegisterId == null || !pin.equals(payload.optString("pin"))) {
                error(conn, id, "500 Application error");
                return;
            }
            String key = Values.token(16);
            clientKeys.add(key);
            session.registered = true;
            reply(conn, "response", id, ok());
            reply(conn, "registered", session.pendingRegisterId, new JSONObject().put("client-key", key));
            session.pendingRegisterId = null;
            return;
        }
        if (!session.registered) {
            error(conn, id, "401 insufficient permissions");
            return;
        }
        switch (uri) {
            case "com.webos.applicationManager/listApps":
                JSONArray apps = new JSONArray();
                for (String app : installedApps()) {
                    apps.put(new JSONObject().put("id", app).put("title", app));
                }
                reply(conn, "response", id, ok().put("apps", apps));
                break;
            case "com.webos.applicationManager/getForegroundAppInfo":
                reply(conn, "response", id, ok().put("appId", foreground()));
                break;
            case "system.launcher/launch":
                String appId = payload.optString("id");
                if (APP_STORE.equals(appId)) {
                    openStore(payload.optJSONObject("params"));
                } else if (isInstalled(appId)) {
                    launch(appId, payload.optJSONObject("params"));
                } else {
                    error(conn, id, "404 no such app");
                    return;
                }
                reply(conn, "response", id, ok());
                break;
            case "webapp/launchWebApp":
                launch(payload.optString("webAppId"), payload.optJSONObject("urlParams"));
                reply(conn, "response", id, ok());
                break;
            case "com.webos.service.networkinput/getPointerInputSocket":
                String path = "/resources/" + Values.token(8) + "/netinput.pointer.sock";
                pointerPaths.add(path);
                reply(conn, "response", id, ok().put("socketPath", "ws://" + address + ":" + PORT + path));
                break;
            default:
                error(conn, id, "404 no such service or method");
        }
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("returnValue", true);
    }

    private static void reply(WebSocket conn, String type, String id, JSONObject payload) throws JSONException {
        conn.send(new JSONObject().put("type", type).put("id", id).put("payload", payload).toString());
    }

    private static void error(WebSocket conn, String id, String error) throws JSONException {
        conn.send(new JSONObject().put("type", "error").put("id", id).put("error", error)
                .put("payload", new JSONObject()).toString());
    }

    /** The SSAP service and, on the paths it handed out, pointer input sockets. */
    private final class Server extends WsServer {

        Server() {
            super(address, PORT);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            String path = handshake.getResourceDescriptor();
            if (path.startsWith("/resources/") && !pointerPaths.contains(path)) {
                conn.close(1008, "unknown pointer socket");
            }
            conn.setAttachment(path.startsWith("/resources/") ? null : new Session());
        }

        @Override
        public void onMessage(WebSocket conn, String text) {
            Session session = conn.getAttachment();
            if (session == null) {
                // Pointer socket frames look like "type:button\nname:ENTER\n\n".
                for (String line : text.split("\n")) {
                    if (line.startsWith("name:")) {
                        pressKey(line.substring("name:".length()).trim());
                    }
                }
                return;
            }
            try {
                handle(conn, session, new JSONObject(text));
            } catch (JSONException e) {
                conn.send("{\"type\":\"error\",\"error\":\"400 bad request\",\"payload\":{}}");
            }
        }
    }
}
