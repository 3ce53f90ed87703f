/*
 * Tracks which device the app is bound to and how far the connection to it has progressed, as one
 * DeviceState plus the current device, a pending device, the selected route and the last UI state.
 * State moves made through changeState are filtered for out-of-order events, update the device,
 * notify DeviceStateObserver and broadcast SELECTED_DEVICE_STATE_CHANGED on the UI thread.
 * selectDevice picks a target, launchAndConnectWithOptions drives the launch through manager
 * callbacks, and the disconnect paths return to DISCONNECTED. While a screen session is live,
 * route and UI state flow both ways: setters push to the session, and session listeners update
 * this model and forward UI state to registered listeners.
 */
package tv.belsario.repackaged;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import tv.belsario.api.BelsarioContext;
import tv.belsario.config.api.AppSetupMode;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Current Device Model
 */
public class CurrentDeviceModel {

    /**
     * Each state carries an int. The connecting states share CONNECTING_FLAG in their high bits
     * and differ in a low bit, so isConnecting can test them with one mask. SCREEN_SELECTED's
     * value is exactly that flag, so the mask matches it as well.
     */
    public static enum DeviceState {

        NONE(0),

        DISCONNECTED(0x00010000),

        // phone is connected
        PHONE_CONNECTED(0x00020000),

        SCREEN_APP_LAUNCH_COMPLETED(0x00030000),

        // phone and screen are connected
        SCREEN_CONNECTED(0x00040000),

        // user has selected a screen, but the connection is not yet established
        SCREEN_SELECTED(0x00080000),

        /**
         * Example: 0x00080000 | 0x00000001 gives 0x00080001. Masking that with CONNECTING_FLAG
         * leaves 0x00080000, which is non-zero, so this state counts as connecting.
         */
        SCREEN_POWER_ON_STARTED(   DeviceState.CONNECTING_FLAG | 0x00000001),
        SCREEN_PAIRING_STARTED(    DeviceState.CONNECTING_FLAG | 0x00000002),
        SCREEN_INSTALL_STARTED(    DeviceState.CONNECTING_FLAG | 0x00000004),
        SCREEN_CONNECTION_STARTED( DeviceState.CONNECTING_FLAG | 0x00000008),
        SCREEN_APP_LAUNCH_STARTED( DeviceState.CONNECTING_FLAG | 0x00000010)
        ;

        // bit set on every connecting state
        private static final int CONNECTING_FLAG = 0x00080000;

        private int flags;

        DeviceState(int flags) {
            this.flags = flags;
        }

        public int getFlags() {
            return flags;
        }
    }

    /**
     * Defines the type of route selected
     */
    public static enum RouteType {
        CONTENT_BROWSING,
        SEARCH,
        PLAYER
    }

    /**
     * Set to whether a launch asked to connect, and cleared by the launch's failure, success and
     * disconnection callbacks and by disconnectFromScreen. It is separate from isConnecting, which
     * reads the state bits.
     */
    public boolean connecting;
    private Device currentDevice;
    private DeviceState deviceState;
    private Device pendingDevice;
    private RouteType selectedRoute;
    private JSONObject uiState;
    /**
     * Set only by a progress update of a launch that asked to connect. changeState clears it on
     * any move to a state other than SCREEN_CONNECTED.
     */
    private boolean launchConfirmed;
    /**
     * Set on the first move into SCREEN_CONNECTED. Nothing in this class sets it back to false
     * after the constructor, so every later SCREEN_CONNECTED to DISCONNECTED move falls back to
     * the local device.
     */
    private boolean forceConnected;
    public final String modelName = "CurrentDeviceModel";

    public CurrentDeviceModel() {
        connecting = false;
        launchConfirmed = false;
        forceConnected = false;
        currentDevice = null;
        pendingDevice = null;
        deviceState = DeviceState.DISCONNECTED;
        selectedRoute = CurrentDeviceModel.RouteType.CONTENT_BROWSING;
        uiState = new JSONObject();
        uiStateListeners = new ArrayList<>();

        // Device cache updates arrive as local broadcasts. Only an update that leaves the registry
        // empty changes this model.
        LocalBroadcastManager.getInstance(BelsarioContext.getInstance().getApplicationContext()).registerReceiver(new BroadcastReceiver() {
                                     @Override
                                     public void onReceive(Context context, Intent intent) {
                                         onDeviceCacheChanged(intent);
                                     }
                                 }, new IntentFilter("tv.belsario.action.DEVICE_CACHE_CHANGED")
        );

    }

    /**
     * Builds a multi-line snapshot of the device name and state, which is written to the debug log
     * after each state change.
     */
    private String describeState() {
        StringBuilder s = new StringBuilder();
        s.append("\n-------------------------------\n");
        s.append("Current Device Model\n");
        s.append("Device Instance = ").append(
            currentDevice != null ? currentDevice.friendlyName : "NULL"
        ).append("\n");
        s.append("Device State = ").append(deviceState).append("\n");
        s.append("-------------------------------\n");
        return s.toString();
    }

    /**
     * Trace: if a screen session is live, disconnectFromScreen moves SCREEN_CONNECTED to
     * DISCONNECTED, and with forceConnected set that falls back to PHONE_CONNECTED on the local
     * device. The following changeState(DISCONNECTED, null) then clears that as well, leaving
     * DISCONNECTED with no device.
     */
    protected void onDeviceCacheChanged(Intent intent) {
        if (DeviceRegistry.getInstance().getDevices().isEmpty()) {
            Logger.d(modelName, "Got device cache update with 0 devices -- cleaning up");
            // Losing every device is treated as a WiFi change
            if (currentDevice != null) {
                disconnectFromScreen(false, "WIFI_CHANGED");
            }
            changeState(DeviceState.DISCONNECTED, null);
        }
    }

    /**
     * Returns false when the event is rejected, and true otherwise, including when nothing
     * changed. Two events are rejected: a connecting state while DISCONNECTED or PHONE_CONNECTED,
     * and a disconnect naming another device while PHONE_CONNECTED. A real change stores the new
     * state and device, notifies the observer, broadcasts, and may recurse once into
     * PHONE_CONNECTED.
     */
    public boolean changeState(DeviceState newState, Device endPointDevice) {
        Device d = endPointDevice;

        // Example: SCREEN_PAIRING_STARTED arriving in DISCONNECTED gives 0x00080002 & 0x00080000,
        // which is non-zero, so it is ignored. SCREEN_SELECTED also matches the mask and is
        // exempted, so a first selection can leave DISCONNECTED.
        if ((newState.flags & DeviceState.CONNECTING_FLAG) != 0)
            if (newState != DeviceState.SCREEN_SELECTED &&
               (deviceState == DeviceState.DISCONNECTED || deviceState == DeviceState.PHONE_CONNECTED)) {
                Logger.w(modelName,"Got connecting state when disconnected (IGNORED)");
                return false;
            }

        // Devices are compared here with equals, while the change test below compares references.
        if (d != null && currentDevice != null && !d.equals(currentDevice)) {
            if (deviceState == DeviceState.PHONE_CONNECTED && newState == DeviceState.DISCONNECTED) {
                // A disconnect from another device while the phone is connected is ignored
                Logger.w(modelName,"Got disconnected from device1 when connected to device2 (IGNORED)");
                return false;
            }
        }

        // The same state for the same device instance is a no-op that still returns true, so
        // repeated progress callbacks cause no extra broadcasts.
        if (deviceState != newState || currentDevice != d) {
        Logger.d(modelName, String.format("Changing state (for device) from %s (%s) => %s (%s)",
                deviceState.name(),
                currentDevice != null ? currentDevice.friendlyName : "NULL",
                newState.name(),
                d != null ? d.friendlyName : "NULL"
            )
        );
            DeviceState oldState = deviceState;
            // DISCONNECTED always drops the device, even when a device was passed in.
            if (newState == DeviceState.DISCONNECTED) {
                currentDevice = null;
            } else {
                currentDevice = d;
            }
            deviceState = newState;
            // launchConfirmed survives only into SCREEN_CONNECTED, so code that confirms a launch
            // must set it after calling this method.
            if (newState != DeviceState.SCREEN_CONNECTED)
                launchConfirmed = false;
            DeviceStateObserver.getInstance().onDeviceStateChanged();

            Logger.d(modelName, describeState());

            // Send broadcast that selected device state has changed
            AsyncManager.runOnUI(new Runnable() {
                @Override
                public void run() {
                    LocalBroadcastManager.getInstance(BelsarioContext.getInstance().getApplicationContext())
                        .sendBroadcast(new Intent("tv.belsario.action.SELECTED_DEVICE_STATE_CHANGED"));
                }
            });

            if (deviceState == DeviceState.SCREEN_CONNECTED)
                forceConnected = true;
            // Trace: with forceConnected true, a move from SCREEN_CONNECTED to DISCONNECTED
            // re-enters changeState with PHONE_CONNECTED and the local device. That inner call
            // passes both filters because PHONE_CONNECTED lacks the connecting bit. Its oldState
            // is DISCONNECTED, so it does not recurse again, and LocalDeviceFallback is applied
            // afterwards.
            if (deviceState == DeviceState.DISCONNECTED && oldState == DeviceState.SCREEN_CONNECTED&& forceConnected) {
                Logger.w(modelName, "Forcing state to PHONE_CONNECTED after SCREEN_CONNECTED => DISCONNECTED");
                changeState(DeviceState.PHONE_CONNECTED, Device.getLocalDevice());
                new LocalDeviceFallback().apply();
            }
        }

        return true;
    }

    /**
     * Replaces only the state. The device, launchConfirmed, the observer and the broadcast are
     * left untouched, and none of changeState's filters apply.
     */
    public void setStateOnly(DeviceState newState) {
        Logger.d(modelName,String.format("Changing state for device (%s) from %s => %s",
                currentDevice != null ? currentDevice.friendlyName : "NULL" ,
                deviceState.name(),
                newState.name()));
        deviceState = newState;

    }

    public DeviceState getDeviceState() {
        return deviceState;
    }

    /**
     * Maps session route strings to RouteType. "search" and "player" map directly, and any other
     * string, including "content-browsing", gives CONTENT_BROWSING.
     */
    public void setSelectedRoute(String route) {
        Logger.d(modelName,"Setting selected device route: " + route);
        if (route.equals("search")) {
            Logger.d(modelName, "Setting route to SEARCH");
            selectedRoute = CurrentDeviceModel.RouteType.SEARCH;
        } else if (route.equals("player")) {
            Logger.d(modelName, "Setting route to PLAYER");
            selectedRoute = CurrentDeviceModel.RouteType.PLAYER;
        } else {
            Logger.d(modelName, "Unknown route " + route + ", defaulting to content-browsing");
            selectedRoute = CurrentDeviceModel.RouteType.CONTENT_BROWSING;
        }
    }

    /**
     * Uses the inverse of setSelectedRoute's mapping. The route is always stored locally, but it
     * is sent to the session only while a screen is connected.
     */
    public void setRouteType(RouteType route) {
        selectedRoute = route;
        // tell the screen that the route changed
        if (currentDevice != null && deviceState == DeviceState.SCREEN_CONNECTED) {
            String routeStr = route == RouteType.SEARCH ? "search" :
                    route == RouteType.PLAYER ? "player" : "content-browsing";
            currentDevice.manager.getSessionState().setRoute(routeStr);
        }
    }

    public RouteType getRouteType() {
        return selectedRoute;
    }

    /**
     * Follows the same rule as setRouteType: the value is always stored, but forwarded to the
     * session only in SCREEN_CONNECTED.
     */
    public void setUiState(JSONObject uiState) {
        this.uiState = uiState;
        Logger.d(modelName,"Setting selected device UI state: " + uiState);
        // tell the screen that the uiState changed
        if (currentDevice != null && deviceState == DeviceState.SCREEN_CONNECTED) {
            this.currentDevice.manager.getSessionState().setUiState(uiState);
        }
    }

    public JSONObject getUiState() {
        return uiState;
    }

    /**
     * True for every state whose value carries the connecting bit, which is SCREEN_SELECTED plus
     * the five *_STARTED states.
     */
    public boolean isConnecting() {
        return (deviceState.getFlags() & DeviceState.CONNECTING_FLAG) != 0;
    }

    public boolean isBusy() {
        if (isConnecting())
            return true;
        if (deviceState == DeviceState.SCREEN_CONNECTED)
            return true;
        return false;
    }


    /**
     * PHONE_CONNECTED counts as connected here, so this can return the local device, while
     * getScreenDevice does not.
     */
    public Device getConnectedDevice() {
        return (deviceState == DeviceState.SCREEN_CONNECTED || deviceState == DeviceState.PHONE_CONNECTED) ? currentDevice : null;
    }

    public Device getScreenDevice() {
        return (deviceState == DeviceState.SCREEN_CONNECTED) ? currentDevice : null;
    }

    public boolean isPhoneConnected() {
        return deviceState == DeviceState.PHONE_CONNECTED;
    }

    public void setPendingDevice(Device newDevice) {
        pendingDevice = newDevice;
    }

    public Device getPendingDevice() {
        return pendingDevice;
    }

    public void clearPendingDevice() {
        pendingDevice = null;
    }

    /**
     * The local device is recognised by reference and goes straight to PHONE_CONNECTED. Any other
     * device enters SCREEN_SELECTED, which changeState accepts from any state.
     */
    public void selectDevice(Device newDevice) {

        // null out the pending device
        pendingDevice = null;

        // disconnect from the current device when a different device is selected
        if (currentDevice != null && newDevice != currentDevice) {
            disconnectCurrent();
        }

        if (newDevice == Device.getLocalDevice()) {
            Logger.w(modelName, "Selecting local device");
            changeState(DeviceState.PHONE_CONNECTED, newDevice);
        } else {
            changeState(DeviceState.SCREEN_SELECTED, newDevice);
        }

    }

    public Device getCurrentDevice() {
        return this.currentDevice;
    }

    public void disconnectCurrent() {
        disconnectDevice(true);
    }
    /**
     * forceDisconnect reaches the manager only when a screen session was live. The final
     * changeState runs even with no current device, and passing oldDevice keeps changeState's
     * foreign-device filter from rejecting it.
     */
    public void disconnectDevice(boolean forceDisconnect) {
        pendingDevice = null;
        Device oldDevice = currentDevice;
        if (oldDevice != null) {
            disconnectFromScreen(forceDisconnect, "USER_INVOKED_DISCONNECT");
        }

        changeState(DeviceState.DISCONNECTED,oldDevice);
    }

    public void launchAndConnect(Device device) {
        launchAndConnectWithOptions(device, false);
    }

    /**
     * With connect false, a different current device is disconnected first; with connect true, it
     * is kept. A repeat request for the current device while its launch or connection is running
     * is dropped. Otherwise the state moves to SCREEN_APP_LAUNCH_STARTED, and for a device with a
     * manager a launch starts whose callbacks act only while that device is still current.
     */
    public void launchAndConnectWithOptions(final Device device, boolean connect) {

        if (!connect && currentDevice != null && !device.equals(currentDevice)) {
            disconnectCurrent();
        }

        if (currentDevice != null && device.equals(currentDevice)) {
            if (deviceState == DeviceState.SCREEN_APP_LAUNCH_STARTED
                    || deviceState == DeviceState.SCREEN_CONNECTION_STARTED) {
                // Ignore
                Logger.w(modelName, "Duplicate launchAndConnect detected. Ignoring ...");
                return;
            }

        }

        DeviceState newState = DeviceState.SCREEN_APP_LAUNCH_STARTED;
        // changeState rejects this connecting state from DISCONNECTED or PHONE_CONNECTED and
        // leaves currentDevice unchanged. In that case the callbacks below skip their state
        // changes, so they act only if the model was in another state, such as SCREEN_SELECTED,
        // when this runs.
        changeState(newState, device);
        if (device != null && device.manager!= null) {
            final boolean tryToConnect = connect;
            final AppSetupMode setupMode;
            // A SmartHandoffDevice supplies its own setup mode, and every other device uses
            // install, launch and connect.
            if (device instanceof SmartHandoffDevice) {
                setupMode = ((SmartHandoffDevice) device).getAppSetupMode();
            }
            else {
                setupMode = AppSetupMode.INSTALL_LAUNCH_CONNECT;
            }

            if (tryToConnect)
                connecting = true;
            else
                connecting = false;

            device.manager.launch(null, tryToConnect, setupMode,
                new ScreenConnector.ConnectionCallback() {
                    @Override
                    public void onProgressUpdate(int step, String message,int totalSteps) {
                        Logger.d(modelName, "In connection progressUpdate " + device.friendlyName);
                        if (device.equals(currentDevice)) {
                            DeviceState launchState;
                            // The setup mode, not the connect argument, decides which state a
                            // progress update reports. A mode that should not connect ends at
                            // SCREEN_APP_LAUNCH_COMPLETED.
                            if (! setupMode.shouldConnect()) {
                                launchState = DeviceState.SCREEN_APP_LAUNCH_COMPLETED;
                                changeState(launchState, currentDevice);
                            }
                            else {
                                launchState = DeviceState.SCREEN_CONNECTION_STARTED;
                                changeState(launchState, currentDevice);
                            }
                            // This must come after changeState, which clears launchConfirmed for
                            // any state other than SCREEN_CONNECTED.
                            if (tryToConnect)
                                launchConfirmed = true;
                        } else {
                            Logger.d(modelName, "Ignored connection progress update callback");
                        }
                    }

                    @Override
                    public void onConnectionFailure(BelsarioError failure) {
                        Logger.d(modelName,"In connectionFailure " + device.friendlyName);
                        connecting = false;
                        if (device.equals(currentDevice)) {
                            changeState(DeviceState.DISCONNECTED, null);
                        } else {
                            Logger.d(modelName, "Ignored connection failure callback");
                        }
                    }

                    @Override
                    public void onConnectionSuccess() {
                        Logger.d(modelName, "In connectionSuccess " + device.friendlyName);
                        connecting = false;
                        if (device.equals(currentDevice)) {
                            // Route and UI state are copied from the session before
                            // SCREEN_CONNECTED is reported. The listeners are added after it, so
                            // later changes on the screen keep this model in sync.
                            String selectedRoute = device.manager.getSessionState().getRoute();
                            setSelectedRoute(selectedRoute);

                            uiState = device.manager.getSessionState().getUiState();
                            changeState(DeviceState.SCREEN_CONNECTED, device);
                            Logger.d(modelName, "Setting route changed callback");
                            currentDevice.manager.getSessionState().addRouteChangeListener(routeChangeListener);
                            currentDevice.manager.getSessionState().addUiStateListener(uiStateListener);
                        } else {
                            Logger.d(modelName, "Ignored connection success callback");
                        }
                    }

                    @Override
                    public void onDisconnection(BelsarioError disconnection) {
                        Logger.d(modelName, "In disconnection " + device.friendlyName);
                        connecting = false;
                        if (device.equals(currentDevice)) {
                            // Listeners are cleared while currentDevice is still set, because
                            // changeState(DISCONNECTED) nulls it.
                            currentDevice.manager.getSessionState().clearRouteChangeListeners();
                            currentDevice.manager.getSessionState().clearUiStateListeners();
                            changeState(DeviceState.DISCONNECTED, null);
                        } else {
                            Logger.d(modelName, "Ignored disconnection callback");
                        }
                    }
                }
            );
        }
        else {
            Logger.w(modelName, "Trying to launch and connect with an invalid device!");
        }
    }

    public boolean isLaunchConfirmed() {
        return launchConfirmed;
    }
    /**
     * Acts only in SCREEN_CONNECTED; in every other state it just clears connecting.
     */
    protected void disconnectFromScreen(boolean forceDisconnect, String reason) {

        connecting = false;

        if (deviceState == DeviceState.SCREEN_CONNECTED) {
           currentDevice.manager.getSessionState().clearRouteChangeListeners();
           currentDevice.manager.getSessionState().clearUiStateListeners();
           Logger.v(modelName, String.format("Disconnecting from current device %s", currentDevice));
           // The device is saved first because changeState nulls currentDevice, or replaces it
           // with the local device through the fallback, before the manager disconnect runs.
           Device d = currentDevice;
           changeState(DeviceState.DISCONNECTED, d);
           if (d.manager != null)
               d.manager.disconnect(forceDisconnect, reason);
        }
    }

    //////////////////////////////////////////////////////////////////
    // UI State Listener management
    //////////////////////////////////////////////////////////////////
    private List<UiStateListener> uiStateListeners;

    //
    // route change listener
    //
    private RouteChangeListener routeChangeListener = new RouteChangeListener() {

        // A route change from the screen updates selectedRoute without sending it back to the
        // session. It then broadcasts SELECTED_DEVICE_ROUTE_STATE_CHANGED on the UI thread.
        @Override
        public void onRouteChanged(String route) {
            Logger.d(modelName, "Route changed to " + route);
            setSelectedRoute(route);
            AsyncManager.runOnUI(new Runnable() {
                @Override
                public void run() {
                    LocalBroadcastManager.getInstance(BelsarioContext.getInstance().getApplicationContext()).
                            sendBroadcast(new Intent("tv.belsario.action.SELECTED_DEVICE_ROUTE_STATE_CHANGED"));
                }
            });
        }
    };

    //
    // uistate change listener
    //
    private UiStateListener uiStateListener = new UiStateListener() {

        // Caches the new UI state and forwards it to each listener added through
        // addUiStateListener. Unlike setUiState, it does not push the value back to the session,
        // and null values are dropped before either step.
        @Override
        public void onUiStateChanged(@NonNull JSONObject uiState) {

            if (uiState == null) {
                Logger.d(modelName, "UI state changed to null, ignoring");
                return;
            }

            CurrentDeviceModel.this.uiState = uiState;

            for (UiStateListener listener : uiStateListeners) {
                listener.onUiStateChanged(uiState);
            }
        }
    };

    /**
     * Listeners are kept in a list, so adding one twice makes it run twice. Removing it drops one
     * occurrence at a time.
     */
    public void addUiStateListener(UiStateListener listener) {
        this.uiStateListeners.add(listener);
    }

    public void removeUiStateListener(UiStateListener listener) {
        this.uiStateListeners.remove(listener);
    }
}
