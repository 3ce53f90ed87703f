// Stand-in for a Roku player: DIAL (see DialTv) and Roku ECP on :8060. ECP answers device-info and
// the installed apps, launches an installed app (starting the TV app), opens the channel store on
// an app (launch/11?contentID=), and takes key presses: Select on a store page installs that app,
// Home closes the store and the running app.
package tv.belsario.stubs.roku;

import java.io.IOException;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import tv.belsario.stubs.dial.DialTv;
import tv.belsario.stubs.tv.StandIns;

public class RokuTv extends DialTv {

    public static final String SEARCH_TARGET = "roku:ecp";
    public static final int PORT = 8060;
    public static final String STORE_CHANNEL = "11";

    private static final String MODEL_NAME = "Roku Ultra";
    private static final String MODEL_NUMBER = "4800X";

    // The app whose channel store page is showing, or null.
    private volatile String mStorePage;

    public RokuTv(StandIns host, JSONObject description) {
        super(host, description, PORT, "urn:roku-com:device:player:1-0", "Roku", MODEL_NAME, MODEL_NUMBER,
                "Roku Streaming Player");
    }

    @Override
    public void start() throws IOException {
        HttpServer server = startDial(DialTv.SEARCH_TARGET);
        route(server, "/query/", this::query);
        route(server, "/launch/", this::launch);
        route(server, "/keypress/", this::keypress);
        // The ECP description is the device's root URL, which the library also takes as ECP's base.
        advertise(SEARCH_TARGET, url("/"));
    }

    private void query(HttpExchange exchange) throws IOException {
        String what = rest(exchange, "/query/");
        if (what.equals("device-info")) {
            respond(exchange, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><device-info>"
                    + tag("udn", uuid()) + tag("serial-number", mac().replace(":", "").toUpperCase())
                    + tag("device-id", deviceId) + tag("vendor-name", "Roku") + tag("model-name", MODEL_NAME)
                    + tag("model-number", MODEL_NUMBER) + tag("user-device-name", name)
                    + tag("wifi-mac", mac()) + tag("ethernet-mac", mac()) + tag("network-type", "wifi")
                    + tag("network-name", "loopback") + tag("advertising-id", uuid())
                    + tag("power-mode", "PowerOn") + "</device-info>");
        } else if (what.equals("apps")) {
            StringBuilder apps = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><apps>");
            for (String app : installedApps()) {
                apps.append("<app id=\"").append(escape(app)).append("\" type=\"appl\" version=\"1.0.0\">")
                        .append(escape(app)).append("</app>");
            }
            respond(exchange, 200, apps.append("</apps>").toString());
        } else {
            respond(exchange, 404, "");
        }
    }

    private void launch(HttpExchange exchange) throws IOException {
        String appId = rest(exchange, "/launch/");
        Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
        params.putAll(params(body(exchange)));
        if (appId.equals(STORE_CHANNEL) && params.containsKey("contentID")) {
            exitApp();
            mStorePage = params.get("contentID");
            respond(exchange, 200, "");
        } else if (isInstalled(appId)) {
            mStorePage = null;
            launchApp(appId, params);
            respond(exchange, 200, "");
        } else {
            respond(exchange, 404, "");
        }
    }

    private void keypress(HttpExchange exchange) throws IOException {
        String key = rest(exchange, "/keypress/");
        String storePage = mStorePage;
        if (key.equalsIgnoreCase("Select") && storePage != null) {
            install(storePage);
        } else if (key.equalsIgnoreCase("Home")) {
            mStorePage = null;
            exitApp();
        }
        respond(exchange, 200, "");
    }
}
