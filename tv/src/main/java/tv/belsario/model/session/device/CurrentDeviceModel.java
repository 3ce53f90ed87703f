package tv.belsario.model.session.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.belsario.api.BelsarioContext;
import tv.belsario.config.api.AppSetupMode;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.repackaged.HandoffTypes;
import tv.belsario.repackaged.UiStateListener;
import tv.belsario.ui.workflows.common.entryPoint.smartPlay.SmartPlayChecker;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Tracks the selected device and its connection state, and publishes every state change. The
 * constructor subscribes to device cache changes so that an emptied cache clears the selection.
 */
public class CurrentDeviceModel {

    public final String LOG_TAG = this.getClass().getSimpleName();

    // Selected device instance
    public DeviceInstance preSelectedDevice, selectedDevice;

    /**
     * States are bit flags. Each connecting state combines the connecting mask with one low bit,
     * e.g. SCREEN_PAIRING_STARTED = (1 << 19) | (1 << 1) = 524290. SCREEN_SELECTED equals the mask
     * itself, so a mask test also counts it as connecting.
     */
    public static enum DeviceState {
        NONE(0),
        DISCONNECTED(1 << 16),
        PHONE_CONNECTED(1 << 17),
        // the app was launched on a device whose setup mode does not connect to it
        SCREEN_APP_LAUNCH_COMPLETED((1 << 16) | (1 << 17)),
        SCREEN_CONNECTED(1 << 18),
        SCREEN_SELECTED(1 << 19),
        SCREEN_POWER_ON_STARTED(DeviceState.DEVICE_STATE_SCREEN_CONNECTING_MASK | (1 << 0)),
        SCREEN_PAIRING_STARTED(DeviceState.DEVICE_STATE_SCREEN_CONNECTING_MASK | (1 << 1)),
        SCREEN_INSTALL_STARTED(DeviceState.DEVICE_STATE_SCREEN_CONNECTING_MASK | (1 << 2)),
        SCREEN_CONNECTION_STARTED(DeviceState.DEVICE_STATE_SCREEN_CONNECTING_MASK | (1 << 3)),
        SCREEN_APP_LAUNCH_STARTED(DeviceState.DEVICE_STATE_SCREEN_CONNECTING_MASK | (1 << 4));

        /**
         * Must stay a compile-time constant, because the constants above read it before this
         * declaration.
         */
        public final static int DEVICE_STATE_SCREEN_CONNECTING_MASK = 1 << 19;

        public int value;

        private DeviceState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public DeviceState selectedDeviceState = DeviceState.DISCONNECTED;

    // Variables to keep track of the state of reconnection
    public boolean isReconnectionInProgress = false;
    /**
     * Set by the progress callback of a reconnect. Any state change other than one to
     * SCREEN_CONNECTED clears it.
     */
    public boolean didReconnect = false;
    // Keep track of whether screen connection has been established in this session
    public boolean didScreenConnectAtleastOnce = false;

    public CurrentDeviceModel() {
        preSelectedDevice = null;
        selectedDevice = null;
        selectedDeviceState = DeviceState.DISCONNECTED;
        LocalBroadcastManager.getInstance(BelsarioContext.getInstance().getApplicationContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onDeviceCachedChangedEvent(intent);
            }
        }, new IntentFilter("tv.belsario.action.DEVICE_CACHE_CHANGED"));
    }

    /**
     * The intent contents are not read; only an empty allowed-device list triggers cleanup.
     * disconnect() acts only when a screen is connected. The state is then forced to DISCONNECTED
     * with no device in either case.
     */
    public void onDeviceCachedChangedEvent(Intent intent) {
        // Clear out all information if the cache is empty
        if (DeviceCache.getInstance().getAllowedDeviceList().isEmpty()) {
            Logger.d(LOG_TAG, "Got device cache update with 0 devices -- cleaning up");
            if (selectedDevice != null) {
                disconnect(false, "WIFI_CHANGED");
            }
            setStateAndDevice(DeviceState.DISCONNECTED, null);
        }
    }

    /**
     * Returns false only when a change is rejected; an unchanged state and device still return
     * true. Every accepted change notifies the video model and broadcasts
     * SELECTED_DEVICE_STATE_CHANGED.
     */
    public boolean setStateAndDevice(DeviceState state, DeviceInstance device) {
        // Avoid signalling any 'connecting' state while disconnected or connected to the phone
        boolean isConnecting = (state.getValue() & DeviceState.DEVICE_STATE_SCREEN_CONNECTING_MASK) != 0;
        // SCREEN_SELECTED is exempt because it carries the mask bit, and select() must be able to
        // enter it from DISCONNECTED or PHONE_CONNECTED.
        if (isConnecting &&
                state != DeviceState.SCREEN_SELECTED &&
                (selectedDeviceState == DeviceState.DISCONNECTED || selectedDeviceState == DeviceState.PHONE_CONNECTED)) {
            Logger.w(LOG_TAG, "Got connecting state when disconnected (IGNORED)");
            return false;
        }

        // Ignore a disconnect for a device other than the selected one
        if (device != null &&
                selectedDevice != null &&
                !device.equals(selectedDevice) &&
                selectedDeviceState == DeviceState.PHONE_CONNECTED &&
                state == DeviceState.DISCONNECTED) {
            // This applies only while PHONE_CONNECTED, so a disconnect naming a different device
            // does not drop the phone. A null device skips this check.
            Logger.w(LOG_TAG, "Got disconnected from device1 when connected to device2 (IGNORED)");
            return false;
        }

        // Devices are compared by reference here, so an equal but distinct instance still counts
        // as a change.
        if (selectedDeviceState != state || selectedDevice != device) {
            Logger.d(LOG_TAG, String.format("Changing state (for device) from %s (%s) => %s (%s)",
                    selectedDeviceState.name(),
                    (selectedDevice != null)? selectedDevice.mFriendlyName : "NULL",
                    state.name(),
                    (device != null)? device.mFriendlyName : "NULL")
            );

            // Save old state
            DeviceState oldDeviceState = selectedDeviceState;

            // change state
            if (state == DeviceState.DISCONNECTED) {
                // DISCONNECTED always clears the device, whatever was passed; the argument only
                // matters for the checks above.
                selectedDevice = null;
            } else {
                selectedDevice = device;
            }
            selectedDeviceState = state;

            if (state != DeviceState.SCREEN_CONNECTED) {
                didReconnect = false;
            }

            // Notify session model of state change
            CurrentVideoModel.getInstance().onConnectedDeviceStateChange();
            // The video model is told synchronously. The broadcast carries no data and is posted
            // to the UI thread, so receivers read whatever state holds when it runs.
            Logger.d(LOG_TAG, getDebugDescription());
            AsyncManager.runOnUI(new Runnable() {
                @Override
                public void run() {
                    LocalBroadcastManager.getInstance(BelsarioContext.getInstance().getApplicationContext()).sendBroadcast(new Intent("tv.belsario.action.SELECTED_DEVICE_STATE_CHANGED"));
                }
            });
            // A smart handoff device's change also goes to the handoff session manager.
            HandoffTypes.sendStateChanged(device, state);
            // Keep track of screen connections during the session
            if (selectedDeviceState == DeviceState.SCREEN_CONNECTED) didScreenConnectAtleastOnce = true;

            // Losing a connected screen falls back to the phone. The recursive call sends its own
            // notification and broadcast, and stops there because the new state is
            // PHONE_CONNECTED.
            if (selectedDeviceState == DeviceState.DISCONNECTED &&
                    oldDeviceState == DeviceState.SCREEN_CONNECTED &&
                    didScreenConnectAtleastOnce) {
                // Disconnected from screen device, but we should still be still connected to this phone
                setStateAndDevice(DeviceState.PHONE_CONNECTED, DeviceInstance.getLocalDevice());

                // Reset the smart play counter
                new SmartPlayChecker().resetSmartPlayCount();
            }
        }

        return true;
    }

    /**
     * Sets the state only: no checks, no device change, no notification or broadcast. Neither
     * didReconnect nor didScreenConnectAtleastOnce is touched.
     */
    public void setSelectedDeviceState(DeviceState state) {
        Logger.d(LOG_TAG, String.format("Changing state for device (%s) from %s => %s",
                (selectedDevice != null)? selectedDevice.mFriendlyName : "NULL",
                selectedDeviceState.name(),
                state.name())
        );
        selectedDeviceState = state;
    }

    public DeviceState getSelectedDeviceState() {
        return selectedDeviceState;
    }

    public boolean isSelectedDeviceConnecting() {
        // Also true for SCREEN_SELECTED, whose value is the mask.
        boolean isConnecting = ((selectedDeviceState.getValue() & DeviceState.DEVICE_STATE_SCREEN_CONNECTING_MASK) != 0);
        return isConnecting;
    }

    public boolean isSelectedDeviceConnectingOrConnected() {
        return (isSelectedDeviceConnecting() || selectedDeviceState == DeviceState.SCREEN_CONNECTED);
    }

    /**
     * While PHONE_CONNECTED this is the device stored with that state, which select() and the
     * screen fallback set to the local device.
     */
    public DeviceInstance getConnectedDevice() {
        if (selectedDeviceState == DeviceState.SCREEN_CONNECTED || selectedDeviceState == DeviceState.PHONE_CONNECTED)
            return selectedDevice;
        return null;
    }

    public DeviceInstance getConnectedScreenDevice() {
        if (selectedDeviceState == DeviceState.SCREEN_CONNECTED)
            return selectedDevice;

        return null;
    }

    public boolean isLocalDeviceSelected() {
        return (selectedDeviceState == DeviceState.PHONE_CONNECTED);
    }

    public void preSelect(DeviceInstance device) {
        preSelectedDevice = device;
    }

    public DeviceInstance getPreSelectedDevice() {
        return preSelectedDevice;
    }

    public void clearPreSelect() {
        preSelectedDevice = null;
    }

    // Set the current device
    public void select(DeviceInstance device) {
        preSelectedDevice = null;
        // Devices are compared by reference; a different instance disconnects and clears the
        // previous selection first.
        if (selectedDevice != null && device != selectedDevice) {
            deselect();
        }

        // Notify model of change
        if (device == DeviceInstance.getLocalDevice()) {
            setStateAndDevice(DeviceState.PHONE_CONNECTED, device);
        } else {
            setStateAndDevice(DeviceState.SCREEN_SELECTED, device);
        }
    }

    // Get the current device if any, ok to return null
    public DeviceInstance getSelectedDevice() {
        return selectedDevice;
    }

    // Resets the current device and informs others
    public void deselect() {
        deselect(true);
    }

    /**
     * isUserInvoked is passed on to the device controller; the reason string is always
     * USER_INVOKED_DISCONNECT.
     */
    public void deselect(boolean isUserInvoked) {
        preSelectedDevice = null;
        DeviceInstance oldDevice = null;
        // Disconnect from current screen device and clear instance
        if (selectedDevice != null) {
            oldDevice = selectedDevice;

            // Disconnect from current device if any
            disconnect(isUserInvoked, "USER_INVOKED_DISCONNECT");
        }
        // If disconnect() fell back to PHONE_CONNECTED on the local device, this call hits the
        // other-device check in setStateAndDevice and is ignored, leaving the phone connected.
        setStateAndDevice(DeviceState.DISCONNECTED, oldDevice);
    }

    public void launchAndConnect(final DeviceInstance device) {
        launchAndConnect(device, false);
    }

    /**
     * device must not be null while another device is selected, since equals is called on it. With
     * reconnect set, a different current selection is kept rather than deselected.
     */
    public void launchAndConnect(final DeviceInstance device, final boolean reconnect) {
        if (!reconnect) {
            if (selectedDevice != null && !device.equals(selectedDevice)) {
                deselect();
            }
        }
        // If we are trying to relaunch and connect to the current device, ignore it
        if (selectedDevice != null && device.equals(selectedDevice) && (selectedDeviceState == DeviceState.SCREEN_APP_LAUNCH_STARTED || selectedDeviceState == DeviceState.SCREEN_CONNECTION_STARTED)) {
            Logger.w(LOG_TAG, "Duplicate launchAndConnect detected. Ignoring ...");
            return;
        }

        // This is rejected while DISCONNECTED or PHONE_CONNECTED, so a device must be select()ed
        // first to reach this state. The launch below runs either way.
        setStateAndDevice(DeviceState.SCREEN_APP_LAUNCH_STARTED, device);
        // The new connection's TV app tells its own route and UI state.
        selectedRoute = RouteType.CONTENT_BROWSING;
        uiState = new JSONObject();
        if (device != null && device.mDeviceController != null) {
            if (reconnect) {
                isReconnectionInProgress = true;
            } else { isReconnectionInProgress = false; }
            // Each callback acts only if its device is still the selected one, so results from an
            // abandoned launch are logged and dropped. Every terminal callback clears the
            // reconnect flag regardless.
            device.mDeviceController.launchAndConnect(null,
                    reconnect,
                    new IAppConnectionController.IAppConnectionCallback() {
                        @Override
                        public void onProgressUpdate(int connectionStep, String connectionMsg, int progress) {
                            Logger.d(LOG_TAG, "In connection progressUpdate " + device.mFriendlyName);
                            if (device.equals(selectedDevice)) {
                                // Where the device's setup mode does not connect, the launch is all.
                                setStateAndDevice(AppSetupMode.fromString(device.getConfig().mAppSetupMode).shouldConnect()
                                        ? DeviceState.SCREEN_CONNECTION_STARTED : DeviceState.SCREEN_APP_LAUNCH_COMPLETED, selectedDevice);
                                // Set after the state change, which clears it in any state but
                                // SCREEN_CONNECTED.
                                if (reconnect) {
                                    didReconnect = true;
                                }
                            } else {
                                Logger.d(LOG_TAG, "Ignored connection progress update callback");
                            }
                        }

                        @Override
                        public void onConnectionSuccess() {
                            Logger.d(LOG_TAG, "In connectionSuccess " + device.mFriendlyName);
                            isReconnectionInProgress = false;
                            // Notify model of change
                            if (device.equals(selectedDevice)) {
                                setStateAndDevice(DeviceState.SCREEN_CONNECTED, device);
                            } else {
                                Logger.d(LOG_TAG, "Ignored connection success callback");
                            }
                        }

                        @Override
                        public void onConnectionFailure(BelsarioError error) {
                            Logger.d(LOG_TAG, "In connectionFailure " + device.mFriendlyName);
                            isReconnectionInProgress = false;
                            // Notify model of change
                            if (device.equals(selectedDevice)) {
                                // A null device skips the other-device check, so a failure always
                                // clears the selection.
                                setStateAndDevice(DeviceState.DISCONNECTED, null);
                            } else {
                                Logger.d(LOG_TAG, "Ignored connection failure callback");
                            }
                        }

                        @Override
                        public void onDisconnection(BelsarioError error) {
                            Logger.d(LOG_TAG, "In disconnection " + device.mFriendlyName);
                            isReconnectionInProgress = false;
                            if (device.equals(selectedDevice)) {
                                // Notify model of change
                                setStateAndDevice(DeviceState.DISCONNECTED, null);
                            } else {
                                Logger.d(LOG_TAG, "Ignored disconnection callback");
                            }
                        }
                    }
            );
        } else {
            Logger.w(LOG_TAG, "Trying to launch and connect with an invalid device!");
        }
    }

    public boolean getDidReconnect() {
        return didReconnect;
    }

    /**
     * Acts only when a screen is connected. In any other state it just clears
     * isReconnectionInProgress.
     */
    public void disconnect(boolean isUserInvoked, String additionalInfo) {
        isReconnectionInProgress = false;
        DeviceInstance oldDevice = null;
        // Disconnect from current screen device and clear instance
        if (selectedDeviceState == DeviceState.SCREEN_CONNECTED) {
            Logger.v(LOG_TAG, String.format("Disconnecting from current device %s", selectedDevice));

            // Keep the old device, since the state change clears the selected device
            oldDevice = selectedDevice;
            // The state changes before the controller disconnects. If the controller then reports
            // onDisconnection, its device no longer matches the selection and the callback is
            // dropped.
            setStateAndDevice(DeviceState.DISCONNECTED, selectedDevice);

            // Disconnect from current device if any
            if (oldDevice.mDeviceController != null) {
                oldDevice.mDeviceController.disconnect(isUserInvoked, additionalInfo);
            }
        }
    }

    public final String getDebugDescription() {
        String description = "\n" +
                "-------------------------------\n" +
                "Current Device Model\n" +
                "Device Instance = " + ((selectedDevice != null)? selectedDevice.mFriendlyName : "NULL") + "\n" +
                "Device State = " + selectedDeviceState + "\n" +
                "-------------------------------\n";
        return description;
    }

    /**
     * Defines the type of route selected: what the TV app shows. The device card's plugins lay
     * themselves out by it.
     */
    public static enum RouteType {
        CONTENT_BROWSING,
        SEARCH,
        PLAYER
    }

    private RouteType selectedRoute = RouteType.CONTENT_BROWSING;
    private JSONObject uiState = new JSONObject();
    private final List<UiStateListener> uiStateListeners = new CopyOnWriteArrayList<>();

    public RouteType getRouteType() {
        return selectedRoute;
    }

    /**
     * The TV app's route, from its sync event: "search", "player", anything else is content
     * browsing. A change is broadcast as SELECTED_DEVICE_ROUTE_STATE_CHANGED.
     */
    public void onRouteChanged(String route) {
        Logger.d(LOG_TAG, "Route changed to " + route);
        RouteType routeType = "search".equals(route) ? RouteType.SEARCH
                : "player".equals(route) ? RouteType.PLAYER : RouteType.CONTENT_BROWSING;
        if (routeType != selectedRoute) {
            selectedRoute = routeType;
            AsyncManager.runOnUI(() -> LocalBroadcastManager.getInstance(BelsarioContext.getInstance().getApplicationContext())
                    .sendBroadcast(new Intent("tv.belsario.action.SELECTED_DEVICE_ROUTE_STATE_CHANGED")));
        }
    }

    /**
     * The TV app's UI state (e.g. its search query), as the phone sets it; a connected screen is
     * told through the sync event tv.belsario.uistate.
     */
    public void setUiState(JSONObject uiState) {
        this.uiState = uiState;
        Logger.d(LOG_TAG, "Setting selected device UI state: " + uiState);
        if (selectedDeviceState == DeviceState.SCREEN_CONNECTED && selectedDevice.mDeviceController != null) {
            selectedDevice.mDeviceController.sendEventWithName("tv.belsario.uistate", uiState);
        }
    }

    /** The TV app's UI state, from its sync event; the UI state listeners are told. */
    public void onUiStateChanged(JSONObject uiState) {
        this.uiState = uiState;
        for (UiStateListener listener : uiStateListeners) {
            listener.onUiStateChanged(uiState);
        }
    }

    public JSONObject getUiState() {
        return uiState;
    }

    public void addUiStateListener(UiStateListener listener) {
        this.uiStateListeners.add(listener);
    }

    public void removeUiStateListener(UiStateListener listener) {
        this.uiStateListeners.remove(listener);
    }
}
