// Stands in for a Vizio SmartCast TV: its HTTPS API on 127.0.0.x:7345 (pairing status, pairing
// start and pair with the 4-digit PIN it shows, app launch for paired clients), with a self-signed
// certificate made at start-up, and the mDNS record (_viziocast._tcp.) it would announce, which a
// test or the example hands to the SDK's NsdManager seam.
package tv.belsario.stubs.smartcast;

import android.net.nsd.NsdServiceInfo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import tv.belsario.stubs.device.Values;
import tv.belsario.stubs.tv.StandInTv;
import tv.belsario.stubs.tv.StandIns;

public class SmartCastTv extends StandInTv {

    public static final int PORT = 7345;
    public static final String SERVICE_TYPE = "_viziocast._tcp.";
    /** How long a pairing request waits for its PIN. */
    public static final long PAIRING_TIMEOUT_MS = 60000;

    private static SSLContext tls;

    private final Set<String> authTokens = ConcurrentHashMap.newKeySet();
    private int pairingToken;
    private String pairingDevice;
    private long pairingStarted;

    public SmartCastTv(StandIns host, JSONObject description) {
        super(host, description);
    }

    @Override
    public void start() throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(address, PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        route(server, "/", this::handle);
        server.start();
        onStop(() -> server.stop(0));
    }

    /** The service record this TV announces over mDNS, resolved (host, port and TXT). */
    public NsdServiceInfo serviceRecord() throws IOException {
        NsdServiceInfo record = new NsdServiceInfo();
        record.setServiceName(name);
        record.setServiceType(SERVICE_TYPE);
        record.setHost(InetAddress.getByName(address));
        record.setPort(PORT);
        record.setAttribute("cid", deviceId);
        record.setAttribute("eth", mac());
        record.setAttribute("wifi", mac());
        // The model attribute is fixed here for every device, whereas a real TV announces its own
        // model name.
        record.setAttribute("mdl", "V505-STANDIN");
        record.setAttribute("mver", "1");
        return record;
    }

    /**
     * Requests are routed by path alone, whatever their HTTP method, while a real TV's API takes
     * PUT for pairing start, pair and app launch.
     */
    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String auth = exchange.getRequestHeaders().getFirst("AUTH");
        boolean paired = auth != null && authTokens.contains(auth);
        try {
            switch (path) {
                case "/pairing/status":
                    reply(exchange, paired ? 200 : 403, paired ? "SUCCESS" : "BLOCKED", null);
                    break;
                case "/pairing/start":
                    reply(exchange, 200, "SUCCESS", new JSONObject()
                            .put("PAIRING_REQ_TOKEN", startPairing(new JSONObject(body(exchange))))
                            .put("CHALLENGE_TYPE", 1));
                    break;
                case "/pairing/pair":
                    String token = pair(new JSONObject(body(exchange)));
                    reply(exchange, 200, token != null ? "SUCCESS" : "PAIRING_DENIED",
                            token != null ? new JSONObject().put("AUTH_TOKEN", token) : null);
                    break;
                case "/app/launch":
                    if (!paired) {
                        reply(exchange, 403, "BLOCKED", null);
                        break;
                    }
                    JSONObject value = new JSONObject(body(exchange)).getJSONObject("VALUE");
                    launchApp(value.optString("APP_ID"), params(exchange.getRequestURI().getRawQuery()));
                    reply(exchange, 200, "SUCCESS", null);
                    break;
                default:
                    reply(exchange, 404, "URI_NOT_FOUND", null);
            }
        } catch (JSONException e) {
            reply(exchange, 400, "INVALID_PARAMETER", null);
        }
    }

    private synchronized int startPairing(JSONObject request) {
        pairingToken = Values.number(999999);
        pairingDevice = request.optString("DEVICE_ID");
        pairingStarted = System.currentTimeMillis();
        return pairingToken;
    }

    /** The new auth token when the request answers the open pairing with the right PIN, else null. */
    private synchronized String pair(JSONObject request) {
        boolean open = pairingToken != 0 && System.currentTimeMillis() - pairingStarted <= PAIRING_TIMEOUT_MS;
        if (!open || request.optInt("PAIRING_REQ_TOKEN") != pairingToken
                || !request.optString("DEVICE_ID").equals(pairingDevice)
                || !pin.equals(request.optString("RESPONSE_VALUE"))) {
            return null;
        }
        pairingToken = 0;
        String token = Values.token(8);
        authTokens.add(token);
        return token;
    }

    private static void reply(HttpExchange exchange, int status, String result, JSONObject item) throws IOException {
        try {
            JSONObject body = new JSONObject().put("STATUS", new JSONObject().put("RESULT", result));
            if (item != null) {
                body.put("ITEM", item);
            }
            respond(exchange, status, body.toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** One self-signed key for all SmartCast stand-ins, made with the JDK's keytool; no key is kept. */
    private static synchronized SSLContext tls() throws IOException {
        if (tls != null) {
            return tls;
        }
        File dir = Files.createTempDirectory("smartcast-standin").toFile();
        File store = new File(dir, "tv.p12");
        String password = Values.token(8);
        try {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-alias", "tv", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                    "-dname", "CN=SmartCast stand-in", "-storetype", "PKCS12", "-keystore", store.getPath(),
                    "-storepass", password, "-keypass", password).redirectErrorStream(true).start();
            String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, password.toCharArray());
            }
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, password.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(managers.getKeyManagers(), null, null);
            tls = context;
            return tls;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        } finally {
            store.delete();
            dir.delete();
        }
    }
}
