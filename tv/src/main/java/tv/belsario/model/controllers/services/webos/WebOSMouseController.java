package tv.belsario.model.controllers.services.webos;

import androidx.annotation.NonNull;

import java.net.URI;

import javax.net.ssl.TrustManager;

import tv.belsario.metrics.MetricsProperties;
import tv.belsario.model.controllers.services.common.wsprocessor.WebSocketMetricsListener;
import tv.belsario.utils.Async.AsyncWebSocket;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * 
 * ABOUT:
 * This class uses web sockets to send button messages to WebOS.
 * It connects to the preferred uri first and retries once with the
 * fallback uri if that connection fails.
 */

public class WebOSMouseController {

	// Logging Identifier
	public static final String LOG_TAG = "WebOSMouseController";

	// Enums to track the pending command of the controller
	public enum CommandType {
		SEND_KEY,
		NONE;
	}


	// Hosts to connect to
	public URI preferredUri;
	public URI fallbackUri;
	public URI currentUri;    // uri the controller connects / is connected to
	public TrustManager[] trustManagers;
	public WebSocketMetricsListener wsMetricsListener;

	public boolean mIsConnected = false;
	public AsyncWebSocket mAsyncWebSocket;    // Instance of websocket connection
	public CommandType mCommandType;          // Pending command to run once connected
	public String mKey;                       // Key name which is to be sent over WS
	public ICommandCallback<Boolean> mCommandCallback;


	public static final String KEY_ENTER = "ENTER";
	public static final String KEY_DASH = "DASH";

	public WebOSMouseController(URI iPreferredUri, URI iFallbackUri) {
		preferredUri = iPreferredUri;
		fallbackUri = iFallbackUri;
		currentUri = preferredUri;
	}

	public void cmdSendEnter(ICommandCallback<Boolean> iCallback) {
		cmdSendKey(KEY_ENTER, iCallback);
	}

    /**
	 * This function sends the key named by iKeyName to the controlled device
     * @param iKeyName : Name of the key to be pressed
     * @param iCallback: Callback on success or failure
	 */
	public void cmdSendKey(String iKeyName, ICommandCallback<Boolean> iCallback) {
		if (mCommandCallback != null) {
			Logger.w(LOG_TAG, "Rewriting an existing command callback --- should not happen!");
		}

		// Only one pending command is kept. A new call replaces the earlier key and callback, and
		// the earlier callback is never called.
		mCommandType = CommandType.SEND_KEY;
		mCommandCallback = iCallback;
		mKey = iKeyName;

		wsConnect();
	}


	/**
	 * Messages are sent in following format over web-socket:
	 * "type:button\nname:"+iKeyName+"\n\n"
	 *
	 * @param iKeyName key to be sent over web-socket
	 */
	public void sendWSKeyMessage(String iKeyName) {
		// For example, "ENTER" gives "type:button\nname:ENTER\n\n". The message ends with a blank
		// line.
		String aMessage = "type:button" + "\n" + "name:" + iKeyName + "\n" + "\n";
		if (mAsyncWebSocket != null) {
			mAsyncWebSocket.send(aMessage);
		}
		Logger.v(LOG_TAG, "Sent message = " + aMessage);
	}

	public void setTrustManagers(TrustManager[] trustManagers) {
		this.trustManagers = trustManagers;
	}

	/**
	 * Listener for listening to WebSocket connect failure
	 *
	 * @param metricsListener instance
	 */
	public void setListener(@NonNull WebSocketMetricsListener metricsListener) {
		this.wsMetricsListener = metricsListener;
	}

	public final void clearCommand() {
		mCommandType = CommandType.NONE;
		mCommandCallback = null;
	}

	public final void wsConnect() {

		// An open socket is reused. The pending command is sent at once without reconnecting.
		if (mIsConnected) {
			onWSConnect();
		} else {
			// A connection attempt is already in progress. The pending command is sent once it connects.
			if (mAsyncWebSocket != null) {
				return;
			}
			if (currentUri == null) {
				Logger.w(LOG_TAG, "currentUri is null, cannot connect to WebSocket");
				// may lead to blocking commands / not calling their callback, but this should be
				// a truly exceptional case
				return;
			}

			Logger.v(LOG_TAG, "Connecting to WebSocket address = " + currentUri);
			mAsyncWebSocket = new AsyncWebSocket(currentUri, new AsyncWebSocket.Listener() {

				@Override
				public void onConnect() {
					Logger.v(LOG_TAG, "Websocket connection success to " + currentUri);
					mIsConnected = true;
					// currentUri is only ever assigned from preferredUri or fallbackUri, so this
					// identity check shows which one connected. If it was the fallback, it becomes
					// the preferred uri for later connects.
					if (currentUri == fallbackUri) {
						preferredUri = fallbackUri;
					}
					// With the fallback cleared, a drop after a successful connect fails the
					// pending command without retrying.
					fallbackUri = null;
					onWSConnect();
				}

				@Override
				public void onMessage(String message) {
					Logger.v(LOG_TAG, "Websocket got message " + message);
					onWSMessage(message);
				}

				@Override
				public void onMessage(byte[] data) {
					// do nothing
				}

				@Override
				public void onDisconnect(int code, String reason) {
					Logger.v(LOG_TAG, "Websocket disconnection " + currentUri + " code=" + code + " reason=" + reason);
					if (reason == null) {
						reason = "unknown disconnection";
					}

					sendConnectionFailureMetrics(reason);

					// if fallback is present, try with fallback
					if (retryWSConnectWithFallbackUri()) {
						return;
					}

					mIsConnected = false;
					mAsyncWebSocket = null;
					// Reset so that the next command starts again from the preferred uri.
					currentUri = preferredUri;
					onCommandFailure(BelsarioError.newError("GENERIC_ERROR", "Websocket disconnected: " + reason));
				}

				@Override
				public void onError(BelsarioError errorInfo) {
					Logger.v(LOG_TAG, "Websocket connection error = " + errorInfo.toString());
					String errMsg = errorInfo.getLocalizedMessage();
					sendConnectionFailureMetrics(errMsg);

					// if fallback is present, try with fallback
					if (retryWSConnectWithFallbackUri()) {
						return;
					}

					mIsConnected = false;
					mAsyncWebSocket = null;
					currentUri = preferredUri;
					onCommandFailure(errorInfo);
				}
			}, null);

			// Trust managers are applied only for the "wss" scheme.
			if (isCurrentUriSecure()) {
				mAsyncWebSocket.setTrustManagers(trustManagers);
			}

			mAsyncWebSocket.connect();
		}
	}

	public final void onWSConnect() {
		if (mCommandType == CommandType.NONE) {
			return;
		}

		if (mCommandType == CommandType.SEND_KEY) {
			sendWSKeyMessage(mKey);

			// Success is reported as soon as the message is handed to the socket. No reply is
			// awaited.
			if (mCommandCallback != null) {
				Logger.v(LOG_TAG, "Calling success callback");
				mCommandCallback.onSuccess(true);
			}

			clearCommand();
		}

	}

	public final void onCommandFailure(BelsarioError iError) {
		// With no pending command, failures are dropped without any callback.
		if (mCommandType == CommandType.NONE) {
			return;
		}

		if (mCommandCallback != null) {
			mCommandCallback.onFailure(iError);
		}

		clearCommand();
	}

	public final boolean retryWSConnectWithFallbackUri() {
		// The currentUri check limits this to one retry. Once switched, a failure on the fallback
		// sees fallbackUri == currentUri and returns false.
		if (fallbackUri != null && fallbackUri != currentUri) {
			Logger.v(LOG_TAG, "Retrying with fallback uri = " + fallbackUri);
			currentUri = fallbackUri;
			mAsyncWebSocket = null;
			wsConnect();
			return true;
		}
		return false;
	}

	public final void onWSMessage(String iMessage) {
		Logger.v(LOG_TAG, "onWSMessage : " + iMessage);
	}

	//----------------------------------------------
	// WebSocket metrics
	//----------------------------------------------

	public final void sendConnectionFailureMetrics(String errorMsg) {
		// Failures are reported only while not connected. When an open connection drops,
		// mIsConnected is still true here, so no metric is sent.
		if ((wsMetricsListener != null) && (!mIsConnected)) {
			MetricsProperties props = new MetricsProperties();
			String metric;
			if (isCurrentUriSecure()) {
				metric = "WSS_CONNECTION_FAILURE";
			} else {
				metric = "WS_CONNECTION_FAILURE";
			}
			props.put(MetricsProperties.Key.FAILURE_VALUE, metric);
			props.put(MetricsProperties.Key.FAILURE_REASON, errorMsg);
			wsMetricsListener.onWebSocketConnectionFailure(props);
		}
	}

	//---------------------------------------------------
	// Helpers
	//---------------------------------------------------

	public final boolean isCurrentUriSecure() {
		// A null uri or a missing scheme counts as not secure.
		String scheme = (currentUri != null) ? currentUri.getScheme() : null;
		return ((scheme != null) && scheme.equalsIgnoreCase("wss"));
	}

}
