/*
 * Wraps a Java-WebSocket client so that every event it reports is posted to one Listener on the UI
 * thread. The anonymous WebSocketClient subclass forwards open, text, binary, close and error
 * events. Close and error share the mFailed flag through failedBefore, so once an error is
 * reported, later errors and the close are dropped. setTrustManagers must be called before
 * connect, since it swaps the socket factory and changes how SSL parameters are set up.
 */
package tv.belsario.utils.Async;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;

import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.Logger;

/**
 * A WebSocket client (Java-WebSocket underneath) whose listener is called on the UI thread. A
 * failure is reported once, through onError (code WEB_SOCKET_ERROR); a close that follows it is
 * not reported again.
 */
public class AsyncWebSocket {

    public interface Listener {
        void onConnect();

        void onMessage(String message);

        void onMessage(byte[] data);

        void onDisconnect(int code, String reason);

        void onError(BelsarioError error);
    }

    private static final String LOG_TAG = "AsyncWebSocket";

    private final Listener mListener;
    private final WebSocketClient mClient;
    /**
     * Set only after setTrustManagers succeeds; onSetSSLParameters reads it to skip the default
     * parameter setup.
     */
    private boolean mTrustManagersSet;
    /**
     * Becomes true on the first onError and never resets; it is read and written only through
     * failedBefore.
     */
    private boolean mFailed;

    /**
     * @param headers extra headers of the opening handshake; may be null
     */
    public AsyncWebSocket(URI uri, Listener listener, Map<String, String> headers) {
        mListener = listener;
        mClient = new WebSocketClient(uri, headers) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                AsyncManager.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onConnect();
                    }
                });
            }

            @Override
            public void onMessage(final String message) {
                AsyncManager.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onMessage(message);
                    }
                });
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                // Copies the remaining bytes into a new array before posting, so the runnable that
                // runs later holds its own bytes, not the buffer.
                final byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                AsyncManager.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onMessage(data);
                    }
                });
            }

            @Override
            public void onClose(final int code, final String reason, boolean remote) {
                // failedBefore(false) only reads the flag: after an earlier error the close is
                // dropped, so an error followed by a close gives the listener just onError.
                if (failedBefore(false)) {
                    return;
                }
                AsyncManager.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onDisconnect(code, reason);
                    }
                });
            }

            @Override
            public void onError(Exception ex) {
                Logger.w(LOG_TAG, "WebSocket error: " + ex);
                // failedBefore(true) records the failure and returns the old value, so only the
                // first error is reported; later ones are only logged above.
                if (failedBefore(true)) {
                    return;
                }
                // String.valueOf turns a null exception message into the text "null" rather than a
                // null message.
                final BelsarioError error = BelsarioError.newError("WEB_SOCKET_ERROR", String.valueOf(ex.getMessage()));
                AsyncManager.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onError(error);
                    }
                });
            }

            @Override
            protected void onSetSSLParameters(SSLParameters parameters) {
                // Given trust managers decide alone: devices answer by IP with self-signed
                // certificates that name no host.
                if (!mTrustManagersSet) {
                    // The default parameter setup runs only when no custom trust managers were
                    // set.
                    super.onSetSSLParameters(parameters);
                }
            }
        };
    }

    /**
     * Returns whether an error was seen before this call and records one when failing is true;
     * synchronized so the read and the update happen as one step.
     */
    private synchronized boolean failedBefore(boolean failing) {
        boolean failed = mFailed;
        mFailed |= failing;
        return failed;
    }

    /**
     * Trusts the server certificates that these trust managers accept (wss only; call before
     * connect).
     */
    public void setTrustManagers(TrustManager[] trustManagers) {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trustManagers, null);
            mClient.setSocketFactory(context.getSocketFactory());
            mTrustManagersSet = true;
        } catch (GeneralSecurityException e) {
            // A failure is only logged: mTrustManagersSet stays false and the client keeps its
            // default socket factory and SSL parameters.
            Logger.e(LOG_TAG, "Cannot use the trust managers", e);
        }
    }

    public void connect() {
        mClient.connect();
    }

    public void send(String message) {
        try {
            mClient.send(message);
        } catch (WebsocketNotConnectedException e) {
            // A message sent while not connected is dropped without telling the listener.
            Logger.w(LOG_TAG, "Not connected, message dropped: " + message);
        }
    }

    /**
     * Closes the connection (or stops it being made); the listener hears onDisconnect.
     */
    public void close() {
        // If an error came first, the close event this causes is dropped by failedBefore, so the
        // listener hears no onDisconnect.
        mClient.close();
    }
}
