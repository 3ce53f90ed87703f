/*
 * Holds the automatic device selection policy for a workflow and computes which allowed device, if
 * any, that policy picks. Callers set the policy with setPolicy and, for the specific-device
 * policies, a target through setPolicyDeviceInstance or setPolicyDeviceType.
 * doAutomaticDeviceSelection then scans DeviceCache's allowed list and stores the result, which
 * getAutomaticallySelectedDeviceInstance reads back. clearPolicy resets all four fields to their
 * defaults with policy None.
 */
package tv.belsario.ui.workflows.common.automaticDeviceSelection;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.utils.Logger;

public class AutomaticDeviceSelectionState {

    public static final String LOG_TAG = "AutomaticDeviceSelectionState";

    public enum AutomaticDeviceSelectionPolicy {
        None,
        SpecificDeviceInstance,
        SpecificDeviceAttributes,
        SingleDeviceInstance,
        FirstDeviceInstance
    }

    @NonNull
    public AutomaticDeviceSelectionPolicy policy = AutomaticDeviceSelectionPolicy.None;
    /**
     * Read by AutomaticDeviceSelectionManager: when false it opens the device selection card
     * without waiting for discovery.
     */
    public boolean shouldWaitMinDiscoveryTimeForPolicy = false;
    @Nullable
    public DeviceInstance policyDeviceInstance = null;

    /**
     * Result of the last doAutomaticDeviceSelection call; each policy branch resets it to null
     * before searching, so an earlier match does not survive a new run.
     */
    @Nullable
    public DeviceInstance automaticallySelectedDeviceInstance = null;

    @NonNull
    public AutomaticDeviceSelectionPolicy policy() {
        return policy;
    }

    public boolean shouldWaitMinDiscoveryTimeForPolicy() {
        return shouldWaitMinDiscoveryTimeForPolicy;
    }

    @Nullable
    public DeviceInstance policyDeviceInstance() {
        return policyDeviceInstance;
    }

    public void clearPolicy() {
        policy = AutomaticDeviceSelectionPolicy.None;
        shouldWaitMinDiscoveryTimeForPolicy = false;
        policyDeviceInstance = null;
        automaticallySelectedDeviceInstance = null;
    }

    /**
     * Leaves policyDeviceInstance and the last selection untouched; clearPolicy is needed for a
     * full reset.
     */
    public void setPolicy(@NonNull AutomaticDeviceSelectionPolicy selectionPolicy, boolean waitMinDiscoveryTimeForPolicy) {
        policy = selectionPolicy;
        shouldWaitMinDiscoveryTimeForPolicy = waitMinDiscoveryTimeForPolicy;
    }

    public void setPolicyDeviceInstance(@Nullable DeviceInstance deviceInstance) {
        this.policyDeviceInstance = deviceInstance;
    }

    public void setPolicyDeviceType(@NonNull String deviceType, @NonNull String deviceName) {
        DeviceInstance deviceInstance = new DeviceInstance();
        // An empty type returns without touching policyDeviceInstance, discarding the instance
        // built above.
        if(TextUtils.isEmpty(deviceType)) {
            return;
        }
        deviceInstance.setDeviceType(DeviceType.getDeviceType(deviceType));
        // An empty name keeps whatever friendly name a new DeviceInstance starts with.
        if(!TextUtils.isEmpty(deviceName))
            deviceInstance.mFriendlyName = deviceName;
        deviceInstance.setOn();
        setPolicyDeviceInstance(deviceInstance);
    }

    public void doAutomaticDeviceSelection() {
        // Policy None never auto-selects; the manager and waiter handle None on their own.
        if(policy == AutomaticDeviceSelectionPolicy.None) {
            Logger.v(LOG_TAG, "Policy is none");
            automaticallySelectedDeviceInstance = null;
            Logger.v(LOG_TAG, "AutoselectedDevice = " + automaticallySelectedDeviceInstance);
            return;
        }

        // Fetched once and used by whichever policy branch below applies.
        List<DeviceInstance> allowedDeviceInstances = DeviceCache.getInstance().getAllowedDeviceList();

        if(policy == AutomaticDeviceSelectionPolicy.SpecificDeviceInstance) {
            Logger.v(LOG_TAG, "Policy is specificDeviceInstance = " + policyDeviceInstance);
            automaticallySelectedDeviceInstance = null;
            if(policyDeviceInstance != null ) {
                for (DeviceInstance device : allowedDeviceInstances) {
                    // Matches by DeviceInstance.equals, so the target must compare equal to a
                    // cached device, not merely share its type and name.
                    if (device.equals(policyDeviceInstance)) {
                        automaticallySelectedDeviceInstance = device;
                        Logger.v(LOG_TAG, "AutoselectedDevice = " + automaticallySelectedDeviceInstance.toShortString());
                        // Clear the current device selection
                        CurrentDeviceModelFactory.getInstance().setStateAndDevice(CurrentDeviceModel.DeviceState.DISCONNECTED, null);
                        return;
                    }
                }
            }
            return;
        }

        if(policy == AutomaticDeviceSelectionPolicy.SpecificDeviceAttributes) {
            Logger.v(LOG_TAG, "Policy is specificDeviceAttributes = " + policyDeviceInstance);
            automaticallySelectedDeviceInstance = null;
            if(policyDeviceInstance != null) {
                for (DeviceInstance device : allowedDeviceInstances) {
                    // Requires an equal device type and either a case-insensitive name match or a
                    // policy name of "UNKNOWN", which acts as a wildcard; e.g. a policy of some
                    // type with name "UNKNOWN" selects the first allowed device of that type in
                    // list order.
                    if (device.getDeviceType().equals(policyDeviceInstance.getDeviceType()) && (device.mFriendlyName.equalsIgnoreCase(policyDeviceInstance.mFriendlyName) || policyDeviceInstance.mFriendlyName.equalsIgnoreCase("UNKNOWN"))) {
                        automaticallySelectedDeviceInstance = device;
                        Logger.v(LOG_TAG, "AutoselectedDevice = " + automaticallySelectedDeviceInstance.toShortString());
                        return;
                    }
                }
            }
            return;
        }

        if(policy == AutomaticDeviceSelectionPolicy.SingleDeviceInstance) {
            Logger.v(LOG_TAG, "Policy is singleDeviceAttributes");
            automaticallySelectedDeviceInstance = null;
            // Exactly one allowed device is required: with 0 or 2 devices the result stays null.
            if(allowedDeviceInstances.size() == 1)
                automaticallySelectedDeviceInstance = allowedDeviceInstances.get(0);
            Logger.v(LOG_TAG, "AutoselectedDevice = " + automaticallySelectedDeviceInstance);
            return;
        }

        if(policy == AutomaticDeviceSelectionPolicy.FirstDeviceInstance) {
            automaticallySelectedDeviceInstance = null;
            // Takes the head of the allowed list, so the pick depends on DeviceCache's list order.
            if(allowedDeviceInstances.size() > 0)
                automaticallySelectedDeviceInstance = allowedDeviceInstances.get(0);
            Logger.v(LOG_TAG,"AutoselectedDevice = " + automaticallySelectedDeviceInstance);
            return;
        }
    }

    @Nullable
    public DeviceInstance getAutomaticallySelectedDeviceInstance() {
        return automaticallySelectedDeviceInstance;
    }
}
