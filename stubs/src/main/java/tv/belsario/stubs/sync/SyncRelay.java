// Stand-in for the cloud pub/sub sync service ("PubNub" channel) that links the phone and the TV
// app. A WebSocket server on 127.0.0.1: a client joins channel ID by connecting to
// {base}/channel/{URL-encoded ID}, and every text frame it sends goes to every other client
// connected to the same channel, in order. No history, no acks.
package tv.belsario.stubs.sync;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class SyncRelay {

    public static final String CHANNEL_PATH = "/channel/";

    private Server mServer;

    public SyncRelay() {
    }

    /** Binds 127.0.0.1 on a free port and returns the ws:// base URL (without a trailing slash). */
    public synchronized String start() {
        mServer = new Server();
        mServer.setReuseAddr(true);
        mServer.setDaemon(true);
        mServer.start();
        try {
            if (!mServer.mStarted.await(10, TimeUnit.SECONDS) || mServer.mError != null) {
                throw new IllegalStateException("Sync relay did not start", mServer.mError);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
        return "ws://127.0.0.1:" + mServer.getPort();
    }

    public synchronized void stop() {
        if (mServer == null) {
            return;
        }
        try {
            mServer.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        mServer = null;
    }

    private static final class Server extends WebSocketServer {
        final CountDownLatch mStarted = new CountDownLatch(1);
        volatile Exception mError;

        Server() {
            super(new InetSocketAddress("127.0.0.1", 0));
        }

        @Override
        public void onStart() {
            mStarted.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            String path = handshake.getResourceDescriptor();
            if (!path.startsWith(CHANNEL_PATH) || path.length() == CHANNEL_PATH.length()) {
                conn.close(1008, "Expected " + CHANNEL_PATH + "{channelId}");
                return;
            }
            conn.setAttachment(URLDecoder.decode(path.substring(CHANNEL_PATH.length()), StandardCharsets.UTF_8));
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            Object channel = conn.getAttachment();
            if (channel == null) {
                return;
            }
            // One lock keeps the relay order equal to the arrival order across connections.
            synchronized (this) {
                for (WebSocket other : getConnections()) {
                    if (other != conn && channel.equals(other.getAttachment()) && other.isOpen()) {
                        other.send(message);
                    }
                }
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            if (conn == null) {
                mError = ex;
                mStarted.countDown();
            }
        }
    }
}
