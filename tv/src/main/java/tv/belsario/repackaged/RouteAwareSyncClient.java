/*
 * Extends a routing sync client so that it tracks shared player session state, the current route
 * and UI state. It reports a channel connection as successful only once that session state has
 * arrived. A SyncPlayerState created in setUp is registered as a receiver and calls back into this
 * class on route and UI changes, which are forwarded to outside listeners. connect, setActiveApp
 * and disconnect each reset that state and the notifiedConnected flag, so setUp must run before
 * them.
 */
package tv.belsario.repackaged;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.api.session.VideoTrackStatus;
import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.SyncMessageEvent;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * A sync client with route and UI state awareness.
 */
public class RouteAwareSyncClient extends RoutingExtensionBase

    implements RouteChangeListener, UiStateListener

{

    private SyncPlayerState sessionState;
    /**
     * Keeps connection success from being reported more than once per connection; set by whichever
     * of connect's callback or onReceive reports first.
     */
    private boolean notifiedConnected;

    //=========================================================================
    // Initialization
    //=========================================================================

    public RouteAwareSyncClient(ExtensionHost host)
    {
        super(host);
    }

    @Override
    protected void setUp()
    {
        sessionState = new SyncPlayerState();
        sessionState.setRouteListener(this);
        sessionState.setUiStateListener(this);
        notifiedConnected = false;

        // Registered as a receiver so that incoming sync messages reach the session state.
        addReceiver(sessionState);
    }

    //=========================================================================
    // Channel Status
    //=========================================================================

    @Override
    public void connect(final SyncChannelConfig cfg, final String deviceId, final boolean isRecreating, final IChannelProvider.IChannelStatusCallback cb)
    {
        sessionState.initialize();
        notifiedConnected = false;
        super.channel.connect(cfg, deviceId, isRecreating, new IChannelProvider.IChannelStatusCallback() {
            @Override
            public void onConnectionSuccess() {
                // success is reported only once the session state has been received
                if (sessionState.received) {
                    // When the state has not arrived yet, nothing is reported here; onReceive
                    // reports success later through getChannelStatusCallback once received turns
                    // true.
                    cb.onConnectionSuccess();
                    notifiedConnected = true;
                }
            }

            @Override
            public void onConnectionFailure(BelsarioError error) {
                cb.onConnectionFailure(error);
            }

            @Override
            public void onDisconnection(BelsarioError error) {
                cb.onDisconnection(error);
            }
        });
    }

    @Override
    public void setActiveApp(ActiveApp activeApp, long timeoutMillis) {
        super.setActiveApp(activeApp, timeoutMillis);
        // Switching the active app resets the session, so received and the flag start over and
        // success can be reported again for the new app.
        sessionState.initialize();
        notifiedConnected = false;
    }

    @Override
    public void disconnect() {
        super.disconnect();
        sessionState.initialize();
        notifiedConnected = false;
    }

    //=========================================================================
    // IMessageReceiver
    //=========================================================================

    @Override
    public void onReceive(SyncMessage response)
    {
        // Base handling runs first; the check below then reports success at most once, on the
        // first message where received is true and a status callback is set.
        super.onReceive(response);
        if (!notifiedConnected && sessionState.received &&
                getChannelStatusCallback() != null) {
            getChannelStatusCallback().onConnectionSuccess();
            notifiedConnected = true;
        }
    }

    //=========================================================================
    // Routes and UI state
    //=========================================================================

    @Override
    public boolean isVideoInProgress()
    {
        return sessionState.videoInProgress;
    }


    @Override
    public void setCurrentRoute(final String destinationRoute) {
        // Setting the same route again sends nothing, so repeated navigation to one route does not
        // repeat the event.
        if (sessionState.route.equals(destinationRoute)) {
            Logger.d("BaseSyncClient", "setCurrentRoute: route is same as current, ignoring");
            return;
        }
        sessionState.route = destinationRoute;
        // Example: setCurrentRoute("home") stores home locally, then sends event tv.belsario.route
        // with data {"route_name":"home"}; the local value changes before the send, so
        // getCurrentRoute reflects it immediately.
        SyncMessageEvent event = new SyncMessageEvent();
        event.setEventName("tv.belsario.route");
        JSONObject data = new JSONObject();
        try {
            data.put("route_name", destinationRoute);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        event.setEventData(data);
        sendEvent(event, null);
    }

    @Override
    public String getCurrentRoute() {
        return sessionState.route;
    }

    @Override
    public void setUiState(JSONObject uiState) {
        // Base handling runs first, then the whole uiState object is sent as the
        // tv.belsario.uistate event.
        super.setUiState(uiState);
        SyncMessageEvent event = new SyncMessageEvent();
        event.setEventName("tv.belsario.uistate");
        event.setEventData(uiState);
        sendEvent(event,null);
    }

    @Override
    public JSONObject getUiState() {
        return sessionState.uiState;
    }

    //=========================================================================
    // Tracks
    //=========================================================================

    @Override
    public VideoTrackStatus getTrackStatus(int trackType) {
        // Type 2 maps to the session's audio tracks and type 1 to its closed captions; any other
        // value gets a freshly constructed VideoTrackStatus rather than null.
        if (trackType == 2) {
            return getSessionState().audioTracks;
        } if (trackType == 1) {
            return getSessionState().closedCaptions;
        } else {
            return new VideoTrackStatus();
        }
    }

    //=========================================================================
    // Internal APIs
    //=========================================================================

    public SyncPlayerState getSessionState() {
        return sessionState;
    }

    //=========================================================================
    // UiState Listener
    //=========================================================================
    @Override
    public void onUiStateChanged(@NonNull JSONObject uiState) {
        UiStateListener uiStateListener = getUiStateListener();
        // The uiState null check stays despite @NonNull, because the annotation is not enforced at
        // runtime.
        if (uiStateListener != null && uiState != null) {
            uiStateListener.onUiStateChanged(uiState);
        }
    }

    //=========================================================================
    // Route Change
    //=========================================================================
    @Override
    public void onRouteChanged(@NonNull String route) {
        RouteChangeListener routeChangeListener = getRouteChangeListener();
        // With no listener set, the route change from the session state is dropped.
        if (routeChangeListener != null) {
            routeChangeListener.onRouteChanged(route);
        }
    }

}
