// Part of the stand-ins (stubs): a Java-WebSocket server on one loopback address whose listen()
// returns once it accepts connections, or throws when it cannot bind.
package tv.belsario.stubs.device;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * listen() starts the Java-WebSocket server and waits up to ten seconds for onStart; an error that
 * onError gets without a connection also ends the wait and is rethrown as an IOException.
 */
public abstract class WsServer extends WebSocketServer {

    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception failure;

    protected WsServer(String address, int port) {
        super(new InetSocketAddress(address, port));
        setReuseAddr(true);
        setDaemon(true);
    }

    public void listen() throws IOException {
        start();
        try {
            if (!started.await(10, TimeUnit.SECONDS)) {
                throw new IOException("WebSocket server did not start on " + getAddress());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        if (failure != null) {
            throw new IOException("WebSocket server could not listen on " + getAddress(), failure);
        }
    }

    public void close() {
        try {
            stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception e) {
        if (conn == null) {
            failure = e;
            started.countDown();
        }
    }
}
