// Stand-in for the cloud pub/sub sync service ("PubNub" channel) that links the phone and the TV
// app. A WebSocket server on 127.0.0.1: a client joins channel ID by connecting to
// {base}/channel/{URL-encoded ID}, and every text frame it sends goes to every other client
// connected to the same channel, in order. No history, no acks.
package tv.belsario.stubs.sync;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;

import tv.belsario.stubs.device.WsServer;

public class SyncRelay {

    public static final String CHANNEL_PATH = "/channel/";

    private Server mServer;

    public SyncRelay() {
    }

    /** Binds 127.0.0.1 on a free port and returns the ws:// base URL (without a trailing slash). */
    public synchronized String start() {
        mServer = new Server();
        try {
            mServer.listen();
        } catch (IOException e) {
            throw new IllegalStateException("Sync relay did not start", e);
        }
        return "ws://127.0.0.1:" + mServer.getPort();
    }

    public synchronized void stop() {
        if (mServer == null) {
            return;
        }
        mServer.close();
        mServer = null;
    }

    private static final class Server extends WsServer {

        Server() {
            super("127.0.0.1", 0);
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
    }
}
