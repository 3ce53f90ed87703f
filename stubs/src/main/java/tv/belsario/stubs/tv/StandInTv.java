// Base of the stand-in TVs and streaming devices (each stands in for one real device on the LAN).
// A device lives on its own loopback address 127.0.0.x, so the fixed ports of the real protocols can
// repeat across devices. It keeps its state (installed apps, pairing, the running TV app) and
// records every request it receives. Subclasses bring up the servers of their protocols.
package tv.belsario.stubs.tv;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.belsario.stubs.sync.TvApp;

public abstract class StandInTv {

    public final String type;
    public final String name;
    public final String address;
    public final String pin;
    public final String deviceId;

    protected final StandIns mHost;
    private final TvApp mApp;
    private final Set<String> mInstalledApps = new LinkedHashSet<>();
    private String mRunningApp;
    private final List<String> mReceived = Collections.synchronizedList(new ArrayList<>());
    private final List<Runnable> mClosers = new ArrayList<>();

    protected StandInTv(StandIns host, JSONObject description) {
        mHost = host;
        type = description.optString("type");
        name = description.optString("name", type);
        address = description.optString("address");
        if (!address.startsWith("127.")) {
            throw new IllegalArgumentException("A stand-in binds a loopback address only: " + address);
        }
        pin = description.optString("pin", "1234");
        deviceId = description.optString("deviceId", UUID.nameUUIDFromBytes((type + "/" + address)
                .getBytes(StandardCharsets.UTF_8)).toString());
        JSONArray apps = description.optJSONArray("apps");
        for (int i = 0; apps != null && i < apps.length(); i++) {
            mInstalledApps.add(apps.optString(i));
        }
        mApp = new TvApp(host.syncServiceUrl, address, host.externalIp);
    }

    /** Brings the device's servers up and advertises it. */
    public abstract void start() throws IOException;

    /** The device goes away: its servers close, its records leave discovery, its app exits. */
    public void stop() {
        mApp.exit();
        synchronized (mClosers) {
            for (int i = mClosers.size() - 1; i >= 0; i--) {
                mClosers.get(i).run();
            }
            mClosers.clear();
        }
    }

    public TvApp app() {
        return mApp;
    }

    /** What the device received, one line a request ("POST /apps/Name"). */
    public List<String> received() {
        synchronized (mReceived) {
            return new ArrayList<>(mReceived);
        }
    }

    public synchronized boolean isInstalled(String appId) {
        return mInstalledApps.stream().anyMatch(app -> app.equalsIgnoreCase(appId));
    }

    public synchronized void install(String appId) {
        if (!isInstalled(appId)) {
            mInstalledApps.add(appId);
            log("installed " + appId);
        }
    }

    public synchronized List<String> installedApps() {
        return new ArrayList<>(mInstalledApps);
    }

    /** The app in the foreground: the TV app runs as that app, or null. */
    public synchronized String runningApp() {
        return mApp.isRunning() ? mRunningApp : null;
    }

    public boolean isRunning(String appId) {
        return appId.equalsIgnoreCase(runningApp());
    }

    /** Starts the TV app as appId (closing another running app first). */
    public synchronized void launchApp(String appId, Map<String, String> params) {
        if (mRunningApp != null && !appId.equalsIgnoreCase(mRunningApp)) {
            mApp.exit();
        }
        mRunningApp = appId;
        mApp.launch(params);
    }

    public synchronized void exitApp() {
        mApp.exit();
        mRunningApp = null;
    }

    public String describe() {
        return String.format("%s \"%s\" at %s, apps %s, TV app: %s", type, name, address, installedApps(),
                mApp.describe());
    }

    /** A stable uuid for this device (UPnP UDN and the like). */
    public String uuid() {
        return UUID.nameUUIDFromBytes(deviceId.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** A stable, locally administered MAC address made from the device's address. */
    public String mac() {
        String[] parts = address.split("\\.");
        return String.format("02:00:%02x:%02x:%02x:%02x", Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
    }

    protected void log(String line) {
        mReceived.add(line);
    }

    /** Runs when the device stops (closes a server, removes a record). */
    protected void onStop(Runnable closer) {
        synchronized (mClosers) {
            mClosers.add(closer);
        }
    }

    /** An HTTP server on this device's address; it stops with the device. */
    protected HttpServer http(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(address, port), 0);
        server.start();
        onStop(() -> server.stop(0));
        return server;
    }

    /** Serves path on server, logging each request; an exception answers 500. */
    protected void route(HttpServer server, String path, HttpHandler handler) {
        server.createContext(path, exchange -> {
            log(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            try {
                handler.handle(exchange);
            } catch (RuntimeException | IOException e) {
                respond(exchange, 500, String.valueOf(e));
            }
        });
    }

    /** Advertises one SSDP record on the shared responder until the device stops. */
    protected void advertise(String searchTarget, String location) throws IOException {
        onStop(mHost.ssdp().add(searchTarget, "uuid:" + uuid() + "::" + searchTarget, location));
    }

    /** This device's UPnP description; model: deviceType, manufacturer, modelName, modelNumber, modelDescription. */
    protected String upnpDescription(String... model) {
        return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
                + tag("deviceType", model[0]) + tag("friendlyName", name) + tag("manufacturer", model[1])
                + tag("modelName", model[2]) + tag("modelNumber", model[3])
                + tag("modelDescription", model[4]) + tag("serialNumber", mac().replace(":", ""))
                + tag("UDN", "uuid:" + uuid()) + "</device></root>";
    }

    public static void respond(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String contentType = body.startsWith("<") ? "text/xml"
                : body.startsWith("{") || body.startsWith("[") ? "application/json" : "text/plain";
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    public static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Parses "k=v&k2=v2" (or one pair a line), URL-decoded. */
    public static Map<String, String> params(String text) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : (text == null ? "" : text).split("[&\r\n]+")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                params.put(decode(pair.substring(0, equals).trim()), decode(pair.substring(equals + 1).trim()));
            }
        }
        return params;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    /** "<name>value</name>", with the value escaped. */
    public static String tag(String name, String value) {
        return "<" + name + ">" + escape(value) + "</" + name + ">";
    }

    public static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The text of the first element called name in xml, or "" when there is none. */
    public static String valueOf(String xml, String name) {
        Matcher matcher = Pattern.compile("<" + name + "(?:\\s[^>]*)?>(.*?)</" + name + ">", Pattern.DOTALL)
                .matcher(xml);
        return matcher.find() ? matcher.group(1).trim() : "";
    }

    /** The last path segment after prefix, e.g. "/launch/12" with "/launch/" gives "12". */
    public static String rest(HttpExchange exchange, String prefix) {
        String path = exchange.getRequestURI().getPath();
        return path.length() > prefix.length() ? path.substring(prefix.length()) : "";
    }
}
