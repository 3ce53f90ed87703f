// Stand-in for an LG NetCast TV: UDAP pairing, events and key input and the ROAP app-store command
// on :8080, DIAL on :56789/apps/ (see DialTv), and an SSDP MediaRenderer record naming LG
// Electronics and NetCast. showKey shows the PIN; hello with the PIN pairs (200), with another
// 401. Once paired, SearchCMDPlaySDPContent opens the store on an app and key 20 (OK) installs it.
package tv.belsario.stubs.lg;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import tv.belsario.stubs.dial.DialTv;
import tv.belsario.stubs.tv.StandIns;

public class NetcastTv extends DialTv {

    public static final String SEARCH_TARGET = "urn:schemas-upnp-org:device:MediaRenderer:1";
    public static final int UDAP_PORT = 8080;
    public static final String KEY_OK = "20";

    private volatile boolean mPaired;
    private volatile String mStorePage;

    public NetcastTv(StandIns host, JSONObject description) {
        super(host, description, DialTv.PORT, SEARCH_TARGET, "LG Electronics", "LG Smart TV", "47LM7600",
                "LG NetCast TV");
    }

    @Override
    public void start() throws IOException {
        startDial(SEARCH_TARGET);
        HttpServer udap = http(UDAP_PORT);
        route(udap, "/udap/api/pairing", this::pairing);
        route(udap, "/udap/api/", this::command);
        route(udap, "/roap/api/", this::command);
    }

    private void pairing(HttpExchange exchange) throws IOException {
        String request = body(exchange);
        switch (valueOf(request, "name")) {
            case "showKey":
                log("shows PIN " + pin);
                respond(exchange, 200, "");
                break;
            case "hello":
                mPaired = valueOf(request, "value").equals(pin);
                respond(exchange, mPaired ? 200 : 401, "");
                break;
            case "byebye":
                mPaired = false;
                respond(exchange, 200, "");
                break;
            default:
                respond(exchange, 400, "");
                break;
        }
    }

    // Commands and events need a paired client, as on the TV.
    private void command(HttpExchange exchange) throws IOException {
        String request = body(exchange);
        if (!mPaired) {
            respond(exchange, 401, "");
            return;
        }
        String name = valueOf(request, "name");
        String storePage = mStorePage;
        if (name.equals("SearchCMDPlaySDPContent")) {
            exitApp();
            mStorePage = URLDecoder.decode(valueOf(request, "item_id"), StandardCharsets.UTF_8);
        } else if (name.equals("HandleKeyInput") && valueOf(request, "value").equals(KEY_OK) && storePage != null) {
            install(storePage);
        }
        respond(exchange, 200, "");
    }
}
