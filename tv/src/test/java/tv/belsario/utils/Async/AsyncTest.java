/*
 * Tests that the asynchronous HTTP and WebSocket clients deliver replies from real loopback
 * servers to their handlers and listeners. Each test starts servers on free ports and fires
 * requests; the handlers then append a line to the shared synchronized list `got`. `awaitAnswers`
 * alternately runs the Robolectric main looper and sleeps until the expected number of lines has
 * arrived. The WebSocket `Server` also adds "started" to that list, so every server start counts
 * as one answer. The assertions then compare the recorded lines in order.
 */
package tv.belsario.utils.Async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import tv.belsario.model.controllers.services.common.AppState;
import tv.belsario.model.controllers.services.dial.DIALGetResponseParser;
import tv.belsario.model.controllers.services.dial.DialLaunchAppCommand;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;

/**
 * AsyncHttp and AsyncWebSocket against servers on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AsyncTest {

    private HttpServer server;
    private String base;
    /**
     * Written from handler callbacks and the WebSocket server's threads, so it must stay
     * synchronized; each entry is one answer counted by awaitAnswers.
     */
    private final List<String> got = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the OS pick a free port and backlog 0 takes the system default, so tests
        // never collide on a fixed port; base is read back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Headers are given as alternating name/value pairs, so an odd count would index past the end
     * in reply.
     */
    private void serve(String path, int status, String body, String... headers) {
        server.createContext(path, exchange -> reply(exchange, status, body, headers));
    }

    private static void reply(HttpExchange exchange, int status, String body, String... headers) throws IOException {
        for (int i = 0; i < headers.length; i += 2) {
            exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // For this server a length of -1 means no body, while 0 would mean chunked, so an empty
        // body must be sent as -1.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Runs the UI thread until n answers came, for at most 10 s. */
    private void awaitAnswers(int n) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        // Handlers are expected to run on the main looper, which Robolectric only runs when idled,
        // while the sockets work on real threads; so the loop both advances the looper clock and
        // sleeps real time. After 10 s the assertion below fails with the actual count.
        while (got.size() < n && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertEquals(n, got.size());
    }

    @Test
    public void jsonAndErrorRepliesReachTheHandlerWithStatusAndHeaders() throws Exception {
        // The reply echoes the request's AUTH header, so "k1" in the answer proves the custom
        // headers were sent.
        server.createContext("/pairing/status", exchange -> reply(exchange, 200,
                "{\"auth\":\"" + exchange.getRequestHeaders().getFirst("AUTH") + "\"}", "Application-URL", "/apps/"));
        serve("/pairing/pair", 403, "{\"STATUS\":\"BLOCKED\"}");
        HashMap<String, String> headers = new HashMap<>();
        headers.put("AUTH", "k1");
        AsyncHttp.getInstance().get(base + "/pairing/status", headers, new AsyncJSONHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                String appUrl = null;
                for (Header header : headers) {
                    if (header.getName().equalsIgnoreCase("Application-URL")) {
                        appUrl = header.getValue();
                    }
                }
                got.add(statusCode + " " + response.optString("auth") + " " + appUrl);
            }
        });
        awaitAnswers(1);
        // The 403 reply must reach onFailure with its JSON body still parsed, giving "403
        // BLOCKED".
        AsyncHttp.getInstance().putJSON(base + "/pairing/pair", headers, new JSONObject().put("PIN", "1234"),
                new AsyncJSONHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                        got.add(statusCode + " " + response.optString("STATUS"));
                    }
                }, true);
        awaitAnswers(2);
        assertEquals("200 k1 /apps/", got.get(0));
        assertEquals("403 BLOCKED", got.get(1));
    }

    @Test
    public void xmlReplyIsParsedByTheHandler() throws Exception {
        serve("/apps/YouTube", 200, "<?xml version=\"1.0\"?><service xmlns=\"urn:dial-multiscreen-org:schemas:dial\">"
                + "<name>YouTube</name><state>running</state><link rel=\"run\" href=\"run\"/></service>");
        final DIALGetResponseParser parser = new DIALGetResponseParser("YouTube");
        AsyncHttp.getInstance().get(base + "/apps/YouTube", new AsyncXMLHttpResponseHandler<DIALGetResponseParser>(parser) {
            @Override
            public void onSuccess(int statusCode, Header[] headers) {
                // The parser given to the handler is the one inspected here, so its fields show
                // what it read from the XML body.
                got.add(statusCode + " " + parser.mFound + " " + parser.mDialAppState);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error) {
                got.add("failure " + statusCode);
            }
        });
        awaitAnswers(1);
        assertEquals("200 true " + AppState.RUNNING, got.get(0));
    }

    @Test
    public void dialLaunchPostsItsParamsAndRetriesAfterAnErrorStatus() throws Exception {
        final AtomicInteger posts = new AtomicInteger();
        final List<String> bodies = Collections.synchronizedList(new ArrayList<>());
        server.createContext("/apps/YouTube", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // The first POST gets 503 and every later one 201, so setRetries(1) must send exactly
            // one more attempt; the body of that second attempt is checked below.
            reply(exchange, posts.incrementAndGet() == 1 ? 503 : 201, "");
        });
        Map<String, String> params = new HashMap<>();
        params.put("vzb", "y");
        new DialLaunchAppCommand("YouTube", base + "/apps", params).setRetries(1).execute(new ICommandCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
                got.add(String.valueOf(result));
            }

            @Override
            public void onFailure(BelsarioError error) {
                got.add(error.getError());
            }
        });
        awaitAnswers(1);
        assertEquals("true", got.get(0));
        assertEquals(2, posts.get());
        assertEquals("vzb=y", bodies.get(1));
    }

    @Test
    public void webSocketCarriesMessagesBothWaysAndReportsARefusalOnce() throws Exception {
        WebSocketServer echo = new Server(null);
        echo.start();
        // Waits for the server's "started" entry before connecting, so the echo is the second
        // answer.
        awaitAnswers(1);
        final AsyncWebSocket[] socket = new AsyncWebSocket[1];
        socket[0] = new AsyncWebSocket(URI.create("ws://127.0.0.1:" + echo.getPort()), new Recorder() {
            @Override
            public void onConnect() {
                // Sending from onConnect makes the echoed "echo hello" prove both directions work.
                socket[0].send("hello");
            }
        }, null);
        socket[0].connect();
        awaitAnswers(2);
        assertEquals("echo hello", got.get(1));
        echo.stop();
        awaitAnswers(3);
        // Stopping the server closes the connection with 1001, the standard going-away close code,
        // and the listener must see it.
        assertEquals("disconnect 1001", got.get(2));

        // nothing listens on the stopped HTTP server's port: one error, no disconnect after it
        server.stop(0);
        // The stopped HTTP server's port is free, so this connection is refused.
        new AsyncWebSocket(URI.create("ws://127.0.0.1:" + server.getAddress().getPort()), new Recorder(), null).connect();
        awaitAnswers(4);
        // Extra real time and a final idle give any stray disconnect a chance to arrive; the size
        // check then proves only the error was reported.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(got.get(3).startsWith("error WEB_SOCKET_ERROR"));
        assertEquals(4, got.size());
    }

    @Test
    public void selfSignedTlsIsAcceptedOnlyWhenTrusted() throws Exception {
        // a self-signed certificate that names no host, as devices have
        File keys = File.createTempFile("device", ".p12");
        // keytool must create the keystore itself, and an existing empty file is not a valid
        // keystore.
        keys.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "tv",
                "-keyalg", "RSA", "-dname", "CN=tv", "-validity", "2").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) {
            store.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Only the server side gets keys; null trust managers take the defaults, which do not
        // include this self-signed certificate.
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/app/launch", exchange -> reply(exchange, 200, "{\"RESULT\":\"SUCCESS\"}"));
        https.start();
        String url = "https://127.0.0.1:" + https.getAddress().getPort() + "/app/launch";
        // Without the last flag the request is expected to fail the TLS check, which gives no HTTP
        // status, so the handler sees 0.
        AsyncHttp.getInstance().get(url, new AsyncJSONHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                got.add("refused " + statusCode);
            }
        });
        awaitAnswers(1);
        // With the flag true the same untrusted certificate is expected to be accepted and the
        // JSON reply delivered.
        AsyncHttp.getInstance().putJSON(url, new HashMap<>(), new JSONObject(), new AsyncJSONHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                got.add(statusCode + " " + response.optString("RESULT"));
            }
        }, true);
        awaitAnswers(2);
        https.stop(0);
        assertEquals(Arrays.asList("refused 0", "200 SUCCESS"), got.subList(0, 2));

        WebSocketServer wss = new Server("hello over wss");
        // The WebSocket server reuses the same TLS context, so it presents the same self-signed
        // certificate.
        wss.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls));
        wss.start();
        awaitAnswers(3);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trusting the keystore that holds the certificate lets the client accept exactly this
        // server.
        trust.init(store);
        AsyncWebSocket socket = new AsyncWebSocket(URI.create("wss://127.0.0.1:" + wss.getPort()), new Recorder(), null);
        socket.setTrustManagers(trust.getTrustManagers());
        socket.connect();
        awaitAnswers(4);
        wss.stop();
        keys.delete();
        // The greeting arrives only if the wss handshake, checked against the given trust
        // managers, succeeds.
        assertEquals("hello over wss", got.get(3));
    }

    /** Echoes each message; says its greeting, if any, to each client that connects. */
    private class Server extends WebSocketServer {
        /**
         * Null means connecting clients get no message.
         */
        private final String greeting;

        Server(String greeting) {
            super(new InetSocketAddress("127.0.0.1", 0));
            this.greeting = greeting;
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            if (greeting != null) {
                conn.send(greeting);
            }
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            conn.send("echo " + message);
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }

        @Override
        public void onStart() {
            // Shares the test's list, so awaitAnswers can wait for the server to be listening.
            got.add("started");
        }
    }

    /** Records what a socket reports. */
    private class Recorder implements AsyncWebSocket.Listener {
        @Override
        public void onConnect() {
        }

        @Override
        public void onMessage(String message) {
            // Only text messages are recorded; binary data is ignored.
            got.add(message);
        }

        @Override
        public void onMessage(byte[] data) {
        }

        @Override
        public void onDisconnect(int code, String reason) {
            got.add("disconnect " + code);
        }

        @Override
        public void onError(BelsarioError error) {
            got.add("error " + error.getError());
        }
    }
}
