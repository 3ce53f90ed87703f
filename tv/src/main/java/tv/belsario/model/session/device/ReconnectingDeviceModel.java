/*
 * Remembers the last screen device this model connected to and reconnects to it when the device
 * cache reports that device again. A cache-change intent is resolved to an allowed cached device
 * by its ID extra. checkAndReconnect then proceeds only if reconnection is enabled, the device is
 * on, no device other than the local one is selected, the state is DISCONNECTED or
 * PHONE_CONNECTED, and no entry-point workflow is active. Accepted SCREEN_CONNECTED transitions
 * record the device; user-invoked disconnects and each reconnection attempt clear it.
 */
package tv.belsario.model.session.device;

import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.workflows.UiWorkflowManager;
import tv.belsario.ui.workflows.states.types.BaseStateManager;
import tv.belsario.utils.Logger;

/**
 * Device model that remembers the last connected screen device and reconnects
 * to it when it shows up again in the device cache.
 */
public class ReconnectingDeviceModel extends CurrentDeviceModel {

    public LastUsedDeviceManager mLastUsedDeviceManager = new LastUsedDeviceManager();

    // ////////////////////////////////////////////////////////////////////////
    // Broadcast Receiver for DeviceCache Intents
    // ////////////////////////////////////////////////////////////////////////

    @Override
    public void onDeviceCachedChangedEvent(Intent intent) {
        super.onDeviceCachedChangedEvent(intent);

        DeviceInstance newCachedDeviceInstance = getDeviceFromIntent(intent);

        Logger.v(LOG_TAG, String.format("Received DEVICECACHE update: %s", newCachedDeviceInstance != null ? newCachedDeviceInstance.mFriendlyName : "null"));

        // Null means the intent's ID matched no allowed cached device, so no reconnection is
        // tried.
        if (newCachedDeviceInstance != null) {
            checkAndReconnect(newCachedDeviceInstance);
        }
    }

    // ////////////////////////////////////////////////////////////////////////
    // Internal Accessors / Mutators
    // ////////////////////////////////////////////////////////////////////////

    @Override
    public boolean setStateAndDevice(DeviceState newDeviceState, DeviceInstance newDeviceInstance) {
        // A transition the base class rejects returns false before anything is recorded, so the
        // remembered device changes only on accepted transitions.
        if (!super.setStateAndDevice(newDeviceState, newDeviceInstance)) {
            return false;
        }

        if (!isReconnectionEnabled()) {
            return true;
        }

        // Only screen connections are remembered; states such as PHONE_CONNECTED leave the
        // previous entry in place.
        if (newDeviceState == DeviceState.SCREEN_CONNECTED) {
            mLastUsedDeviceManager.add(newDeviceInstance);
        }

        return true;
    }

    @Override
    public void disconnect(boolean keepAWSSessionAlive, String trigger) {
        super.disconnect(keepAWSSessionAlive, trigger);

        if (!isReconnectionEnabled()) {
            return;
        }

        // Only an explicit user disconnect (matched case-insensitively) forgets the device; other
        // triggers keep it, so the device can still be reconnected when it reappears in the cache.
        if ("USER_INVOKED_DISCONNECT".equalsIgnoreCase(trigger)) {
            mLastUsedDeviceManager.remove();
        }
    }

    /**
     * A null intent or missing extras fall back to an empty Bundle, so the lookup still runs
     * without throwing. An absent ID key leaves belsarioUUID as "". Returns null when the allowed
     * list is null or empty, or when no entry matches.
     */
    public final DeviceInstance getDeviceFromIntent(Intent intent) {

        // verify the intent
        Bundle eData = (intent != null && intent.getExtras() != null) ?
                intent.getExtras() : new Bundle();

        String belsarioUUID = eData.containsKey("tv.belsario.EXTRA.DEVICE_CACHE_DEVICE_ID")
                ? eData.getString("tv.belsario.EXTRA.DEVICE_CACHE_DEVICE_ID")
                : "";

        DeviceInstance deviceInst = null;

        List<DeviceInstance> deviceList = DeviceCache.getInstance().getAllowedDeviceList();
        if (deviceList != null && !deviceList.isEmpty()) {
            // The loop never breaks, so if several cached entries share the ID, the last match
            // wins.
            for (DeviceInstance deviceInstance : DeviceCache.getInstance().getAllowedDeviceList()) {
                if (deviceInstance.mBelsarioUniqueDeviceID.equals(belsarioUUID)) {
                    deviceInst = deviceInstance;
                }
            }
        }

        return deviceInst;

    }

    public final void checkAndReconnect(DeviceInstance deviceInstance) {

        if (!isReconnectionEnabled()) {
            return;
        }

        if (!deviceInstance.isOn()) {
            return;
        }
        // ensure we are in the right state
        if (
                (
                        getSelectedDevice() != null &&
                                    !tv.belsario.model.types.devices.DeviceInstance.getLocalDevice().equals(getSelectedDevice())
                )
                || (getSelectedDeviceState() != DeviceState.DISCONNECTED && getSelectedDeviceState() != DeviceState.PHONE_CONNECTED)
        ) {
            // Reached when a non-local device is selected or the state is anything other than
            // DISCONNECTED or PHONE_CONNECTED. For example, the local device selected in
            // PHONE_CONNECTED passes, while any state with a remote device selected is skipped.
            Logger.i(LOG_TAG,
                    String.format("SKIPPING RECONNECTION check: not in right state - %s", deviceInstance.mFriendlyName));
            return;
        }

        // verify no entry point workflow is in progress
        UiWorkflowManager uiWorkflowManager = BelsarioUi.getWorkflowManager();
        if (uiWorkflowManager != null) {
            BaseStateManager baseStateManager = uiWorkflowManager.getLastCreatedEntryPointManager();
            // Reconnecting now would compete with an entry-point workflow that is still started,
            // paused or stopped.
            if (baseStateManager != null && baseStateManager.isStateStartedOrPausedOrStopped()) {
                Logger.i(LOG_TAG, "SKIPPING RECONNECTION check: entryPointManager is in Started or Paused or Stopped state");
                return;
            }
        }

        if (mLastUsedDeviceManager.isLastUsedDevice(deviceInstance)) {
            Logger.i(LOG_TAG, String.format("RECONNECTING with device %s", deviceInstance.mFriendlyName));
            // The entry is cleared before connecting, so later cache events for this device do not
            // retrigger. It is recorded again only once setStateAndDevice accepts SCREEN_CONNECTED
            // for it.
            mLastUsedDeviceManager.remove();
            select(deviceInstance);
            launchAndConnect(deviceInstance, true);
        } else {
            Logger.v(LOG_TAG, String.format("Not last used device %s", deviceInstance.mFriendlyName));

        }
    }

    /**
     * Read from UiConfigManager on every call, so a config change takes effect at the next event
     * or transition.
     */
    public final boolean isReconnectionEnabled() {
        return UiConfigManager.getInstance().shouldSyncReconnect();
    }
}
