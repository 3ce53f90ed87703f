// Stand-in for a DIAL device: a generic DIAL receiver ("DIAL"), an Amazon Fire TV ("FIRETV") or a
// Microsoft Xbox One ("XBOX_ONE"), and the DIAL side of the Roku, LG NetCast and Samsung Smart TV
// stand-ins. Serves its UPnP device description with the DIAL Application-URL header (an Xbox One
// also answers the UPnP MediaRenderer search with it, as its type needs), and one DIAL app resource per
// app: installed apps are running or stopped, other apps installable from the device's store URL.
// POST launches the TV app with the POSTed parameters; DELETE .../run exits it. A Fire TV has a
// remote install service (fling) that installs any app, and with "matter": true it is also a Matter
// casting player (Amazon's vendor id) commissioned with its PIN.
package tv.belsario.stubs.dial;

import java.io.IOException;

import com.amazon.whisperplay.install.RemoteInstallService;
import com.matter.casting.core.CastingPlayer;
import com.matter.casting.core.MatterCastingPlayerDiscovery;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import tv.belsario.stubs.tv.StandIns;
import tv.belsario.stubs.tv.StandInTv;

public class DialTv extends StandInTv {

    public static final String SEARCH_TARGET = "urn:dial-multiscreen-org:service:dial:1";
    public static final String DEVICE_TYPE = "urn:dial-multiscreen-org:device:dial:1";
    public static final String MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    public static final int PORT = 56789;
    public static final String APPS = "/apps/";
    public static final String STORE = "/store/";

    protected final int mPort;
    private final boolean mMatter;
    // deviceType, manufacturer, modelName, modelNumber, modelDescription of the UPnP description.
    private final String[] mModel;

    public DialTv(StandIns host, JSONObject description) {
        this(host, description, PORT, model(description.optString("type")));
    }

    protected DialTv(StandIns host, JSONObject description, int port, String... model) {
        super(host, description);
        mPort = port;
        mModel = model;
        mMatter = description.optBoolean("matter");
    }

    // The names that the library's type inference and default device filters look for.
    private static String[] model(String type) {
        switch (type) {
            case "FIRETV":
                return new String[] {DEVICE_TYPE, "Amazon", "AFTMM", "AFTMM", "Fire TV Stick 4K"};
            case "XBOX_ONE":
                return new String[] {DEVICE_TYPE, "Microsoft Corporation", "Xbox One", "1540", "Xbox One"};
            case "SAMSUNG_SMART":
                return new String[] {DEVICE_TYPE, "Samsung Electronics", "UN-STANDIN", "14_SMART_STANDIN", "Samsung TV DIAL"};
            default:
                return new String[] {DEVICE_TYPE, "Belsario Stand-ins", "DIAL Receiver", "1", "DIAL device"};
        }
    }

    @Override
    public void start() throws IOException {
        startDial(SEARCH_TARGET);
        if (type.equals("XBOX_ONE")) {
            advertise(MEDIA_RENDERER, url("/dd.xml"));
        }
        if (type.equals("FIRETV")) {
            RemoteInstallService.register(name, asin -> {
                install(asin);
                return true;
            });
            onStop(() -> RemoteInstallService.unregister(name));
        }
        if (type.equals("FIRETV") && mMatter) {
            CastingPlayer player = new CastingPlayer(deviceId, name, address, 4631, 1, Long.parseLong(pin));
            MatterCastingPlayerDiscovery.getInstance().add(player);
            onStop(() -> MatterCastingPlayerDiscovery.getInstance().remove(player));
        }
    }

    /** Serves the description, the DIAL apps and the store on mPort; advertises searchTarget. */
    protected HttpServer startDial(String searchTarget) throws IOException {
        HttpServer server = http(mPort);
        route(server, "/", this::deviceDescription);
        route(server, APPS, this::app);
        route(server, STORE, this::store);
        advertise(searchTarget, url("/dd.xml"));
        return server;
    }

    protected String url(String path) {
        return "http://" + address + ":" + mPort + path;
    }

    private void deviceDescription(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!path.equals("/") && !path.equals("/dd.xml")) {
            respond(exchange, 404, "");
            return;
        }
        exchange.getResponseHeaders().set("Application-URL", url(APPS));
        respond(exchange, 200, upnpDescription(mModel));
    }

    private void app(HttpExchange exchange) throws IOException {
        String path = rest(exchange, APPS);
        boolean run = path.endsWith("/run");
        String appId = run ? path.substring(0, path.length() - "/run".length()) : path;
        String method = exchange.getRequestMethod();
        if (appId.isEmpty() || appId.contains("/")) {
            respond(exchange, 404, "");
        } else if (run && method.equals("DELETE")) {
            boolean running = isRunning(appId);
            if (running) {
                exitApp();
            }
            respond(exchange, running ? 200 : 404, "");
        } else if (!run && method.equals("GET")) {
            boolean running = isRunning(appId);
            String state = !isInstalled(appId) ? "installable=" + url(STORE + appId) : running ? "running" : "stopped";
            respond(exchange, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<service xmlns=\"urn:dial-multiscreen-org:schemas:dial\" dialVer=\"1.7\">"
                    + tag("name", appId) + "<options allowStop=\"true\"/>" + tag("state", state)
                    + (running ? "<link rel=\"run\" href=\"run\"/>" : "") + "</service>");
        } else if (!run && method.equals("POST")) {
            if (!isInstalled(appId)) {
                respond(exchange, 404, "");
                return;
            }
            boolean wasRunning = isRunning(appId);
            launchApp(appId, params(body(exchange)));
            exchange.getResponseHeaders().set("Location", url(APPS + appId + "/run"));
            respond(exchange, wasRunning ? 200 : 201, "");
        } else {
            respond(exchange, 405, "");
        }
    }

    // The installable URL opens the app's store page, and the stand-in's user installs it.
    private void store(HttpExchange exchange) throws IOException {
        String appId = rest(exchange, STORE);
        if (appId.isEmpty()) {
            respond(exchange, 404, "");
            return;
        }
        install(appId);
        respond(exchange, 200, "");
    }
}
