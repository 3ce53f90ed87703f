// Stands in for a Sony TV's Scalar web API on http://127.0.0.x/sony (port 80, as the SDK builds it):
// JSON-RPC accessControl actRegister (PIN pairing through Basic auth, then an auth cookie),
// appControl setActiveApp (busy while another app runs), avContent getPlayingContentInfo, system
// getSystemInformation and setWolMode, and IRCC over SOAP (the Home key closes the running app);
// plus its SSDP record (ScalarWebAPI) and UPnP description. Its app, once started, reads the
// rendezvous (RSVP) at the setting tv.belsario.rsvpServiceUrl and joins the sync channel of the
// device id it names.
package tv.belsario.stubs.sony;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import tv.belsario.stubs.device.Values;
import tv.belsario.stubs.rsvp.RsvpService;
import tv.belsario.stubs.tv.StandInTv;
import tv.belsario.stubs.tv.StandIns;

/**
 * Answers all /sony/ paths with one handler. IRCC bodies need an auth cookie and are matched as
 * plain text against the Home code. Every other path is read as JSON-RPC whose method key joins
 * the last path segment with the JSON method name, so accessControl/actRegister is the only call
 * that works without a cookie. Registered client ids and issued cookies stay in memory for the
 * object's life, and the Max-Age sent with a cookie is never checked here. Launching reads the
 * rendezvous over HTTP from the service named by the system property, passes its applet as the
 * appid parameter and then joins the named device's channel; without the property or a rendezvous
 * the app starts with no extra parameters.
 */
public class SonyTv extends StandInTv {

    public static final String SEARCH_TARGET = "urn:schemas-sony-com:service:ScalarWebAPI:1";
    public static final int PORT = 80;
    /** IRCC code of the Home key. */
    public static final String HOME = "AAAAAQAAAAEAAABgAw==";
    public static final String RSVP_SETTING = "tv.belsario.rsvpServiceUrl";

    private final Set<String> clients = ConcurrentHashMap.newKeySet();
    private final Set<String> cookies = ConcurrentHashMap.newKeySet();
    private volatile boolean wakeOnLan;

    public SonyTv(StandIns host, JSONObject description) {
        super(host, description);
    }

    @Override
    public void start() throws IOException {
        HttpServer server = http(PORT);
        route(server, "/sony/", this::handle);
        route(server, "/dd.xml", exchange -> respond(exchange, 200, upnpDescription(
                "urn:schemas-upnp-org:device:MediaRenderer:1", "Sony Corporation", "KDL-STANDIN", "KDL-STANDIN",
                "BRAVIA TV")));
        advertise(SEARCH_TARGET, "http://" + address + "/dd.xml");
    }

    public boolean wakeOnLan() {
        return wakeOnLan;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = body(exchange);
        if (path.equals("/sony/IRCC")) {
            if (!authorized(exchange)) {
                respond(exchange, 401, "Unauthorized");
                return;
            }
            if (body.contains("<IRCCCode>" + HOME + "</IRCCCode>")) {
                exitApp();
            }
            respond(exchange, 200, "<?xml version=\"1.0\"?><s:Envelope"
                    + " xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:X_SendIRCCResponse"
                    + " xmlns:u=\"urn:schemas-sony-com:service:IRCC:1\"/></s:Body></s:Envelope>");
            return;
        }
        try {
            JSONObject request = new JSONObject(body);
            int id = request.optInt("id");
            String method = path.substring(path.lastIndexOf('/') + 1) + "/" + request.optString("method");
            JSONArray params = request.optJSONArray("params");
            if (method.equals("accessControl/actRegister")) {
                register(exchange, id, params);
            } else if (!authorized(exchange)) {
                rpc(exchange, 401, id, "error", new JSONArray().put(401).put("Unauthorized"));
            } else {
                call(exchange, id, method, params);
            }
        } catch (JSONException e) {
            respond(exchange, 400, "bad request");
        }
    }

    private void call(HttpExchange exchange, int id, String method, JSONArray params)
            throws IOException, JSONException {
        switch (method) {
            case "appControl/setActiveApp":
                if (runningApp() != null) {
                    rpc(exchange, 200, id, "error", new JSONArray().put(41401).put("Another app is running"));
                    return;
                }
                launch(params.getJSONObject(0).optString("uri"));
                rpc(exchange, 200, id, "result", new JSONArray());
                break;
            case "avContent/getPlayingContentInfo":
                if (runningApp() != null) {
                    rpc(exchange, 200, id, "result", new JSONArray().put(
                            new JSONObject().put("source", "unknown").put("uri", "unknown")));
                } else {
                    rpc(exchange, 200, id, "error", new JSONArray().put(7).put("Illegal State"));
                }
                break;
            case "system/getSystemInformation":
                rpc(exchange, 200, id, "result", new JSONArray().put(new JSONObject().put("product", "TV")
                        .put("name", "BRAVIA").put("model", "KDL-STANDIN").put("macAddr", mac())));
                break;
            case "system/setWolMode":
                wakeOnLan = params.getJSONObject(0).optBoolean("enabled");
                rpc(exchange, 200, id, "result", new JSONArray());
                break;
            default:
                rpc(exchange, 200, id, "error", new JSONArray().put(12).put("No Such Method"));
        }
    }

    /**
     * Without credentials only a client registered before is let in; with Basic auth ":PIN" the
     * client is registered when the PIN is the one shown. Either way a new auth cookie follows.
     */
    private void register(HttpExchange exchange, int id, JSONArray params) throws IOException, JSONException {
        String client = params.getJSONObject(0).optString("clientid");
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        boolean ok;
        if (auth != null && auth.startsWith("Basic ")) {
            String credentials = new String(Base64.getDecoder().decode(auth.substring(6).trim()),
                    StandardCharsets.UTF_8);
            ok = pin.equals(credentials.substring(credentials.indexOf(':') + 1));
            if (ok) {
                clients.add(client);
            }
        } else {
            ok = clients.contains(client);
        }
        if (!ok) {
            rpc(exchange, 401, id, "error", new JSONArray().put(401).put("Unauthorized"));
            return;
        }
        String cookie = Values.token(16);
        cookies.add(cookie);
        exchange.getResponseHeaders().add("Set-Cookie", "auth=" + cookie + "; Path=/sony; Max-Age=1209600");
        rpc(exchange, 200, id, "result", new JSONArray());
    }

    private boolean authorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header != null) {
            for (String cookie : header.split(";")) {
                if (cookie.trim().startsWith("auth=") && cookies.contains(cookie.trim().substring(5))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Starts the app; it then joins the channel of the device id that the rendezvous names. */
    private void launch(String appId) {
        String rsvp = System.getProperty(RSVP_SETTING);
        JSONObject rendezvous = rsvp == null ? null : RsvpService.read(rsvp);
        Map<String, String> params = new HashMap<>();
        if (rendezvous != null && rendezvous.has("applet")) {
            params.put("appid", rendezvous.optString("applet"));
        }
        launchApp(appId, params);
        if (rendezvous != null && rendezvous.has("deviceId")) {
            app().join(rendezvous.optString("deviceId"));
        }
    }

    private static void rpc(HttpExchange exchange, int status, int id, String key, JSONArray value)
            throws IOException, JSONException {
        respond(exchange, status, new JSONObject().put("id", id).put(key, value).toString());
    }
}
