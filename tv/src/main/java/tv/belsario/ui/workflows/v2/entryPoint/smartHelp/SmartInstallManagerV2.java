package tv.belsario.ui.workflows.v2.entryPoint.smartHelp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.List;

import tv.belsario.config.controller.JSONReadHelper;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.presentations.cards.implementations.smartinstall.SmartInstallCardContract;
import tv.belsario.ui.workflows.common.automaticDeviceSelection.AutomaticDeviceSelectionManager;
import tv.belsario.ui.workflows.common.automaticDeviceSelection.AutomaticDeviceSelectionState;
import tv.belsario.ui.workflows.common.entryPoint.smartHelp.SmartInstallManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 *
 * This class will keep refreshing the device list.
 * It handles true multi-device experience for app installation
 */
public class SmartInstallManagerV2 extends SmartInstallManager {
    /**
     * The callback is handed this same list instance on every update, not a copy.
     */
    public final List<DeviceInstance> appInstallableDevices = new ArrayList<>();

    @VisibleForTesting
    public SmartInstallCardContract.Callback appInstallableDevicesCallback;

    // region Constructor
    public SmartInstallManagerV2(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    // endregion

    // region Lifecycle Handlers
    @Override
    public void addModelListeners() {
        super.addModelListeners();
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.d(LOG_TAG, "DEVICE_CACHE_ALLOWED_DEVICES_CHANGED_EVENT received");
                // as soon as the device list changes, fetch all the listed available devices,
                // fetch if they have the app installed, and add to the appInstallableDevices list
                refreshDeviceOptions();
            }
        };
        // Every cache-change broadcast triggers a refresh, so the list follows devices as they
        // appear and disappear.
        registerBroadcastReceiver(broadcastReceiver, new IntentFilter("tv.belsario.action.DEVICE_CACHE_CHANGED"));
    }

    @VisibleForTesting
    public void testAddModelListeners() {
        addModelListeners();
    }
    // endregion

    // region Private Helpers
    @VisibleForTesting
    public void refreshDeviceOptions() {
        // Cache-change broadcasts that arrive before a caller registers through
        // getAppInstallableDevices are dropped. Nothing is fetched until then.
        if (appInstallableDevicesCallback == null) {
            Logger.w(LOG_TAG, "AppInstallableDevicesCallback must not be null");
            return;
        }

        // The cache's list is copied because removeAll below mutates it. That must never reach the
        // cache itself.
        ArrayList<DeviceInstance> allowedDevices = new ArrayList<>(DeviceCache.getInstance().getAllowedDeviceList());
        Logger.v(LOG_TAG, "allowedDevices after the device list is changed");
        for (DeviceInstance allowedDevice: allowedDevices) {
            Logger.v(LOG_TAG, allowedDevice.mFriendlyName);
        }

        // first of all, in the new list, if any device earlier part of appInstallableDevices got
        // removed from the DeviceCache,remove them
        boolean updateUi = appInstallableDevices.retainAll(allowedDevices);
        if (updateUi && appInstallableDevicesCallback != null) {
            // notify the callback if any device has been removed from the list
            appInstallableDevicesCallback.onDeviceListUpdated(appInstallableDevices);
        }

        // remove the allowed devices that are already verified
        allowedDevices.removeAll(appInstallableDevices);

        Logger.v(LOG_TAG, "allowedDevices after removing the existing app installable devices");
        for (DeviceInstance allowedDevice: allowedDevices) {
            Logger.v(LOG_TAG, allowedDevice.mFriendlyName);
        }

        // if any remaining allowed devices are left,
        // fetch for the devices that are left uncovered in the current iteration
        if (!allowedDevices.isEmpty()) {
            fetchAppInstallationStatusAndInvokeUICallback(allowedDevices);
        }
    }

    @VisibleForTesting
    public void fetchAppInstallationStatusAndInvokeUICallback(ArrayList<DeviceInstance> allowedDevices) {
        for (final DeviceInstance device : allowedDevices) {
            boolean requiresAppInstall = device.mDeviceController != null
                    && device.mDeviceController.requiresAppInstall();
            // A missing or unreadable enable flag counts as disabled.
            boolean smartInstallGuidedEnabled = JSONReadHelper.readBoolean(
                    UiConfigManager.getInstance().getFlowSmartInstallGuided(device.getDeviceType().mConfigName),
                    "enable"
            ).getValueOrDefault(false);
            // Only devices of a known type that need the app, have a controller, and can be sent
            // to an app store or guided install are queried. All others are skipped silently and
            // never reach the list.
            if ((device.getDeviceType() != DeviceType.UNKNOWN) &&
                    requiresAppInstall &&
                    device.mDeviceController != null &&
                    (device.mDeviceController.canLaunchAppStore() || smartInstallGuidedEnabled)) {
                device.mDeviceController.isAppInstalled(new ICommandCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean isAppInstalled) {
                        Logger.v(LOG_TAG, "App status is fetched successfully for device = " + device.mFriendlyName + ", isAppInstalled = " + isAppInstalled);
                        if (!isAppInstalled) {
                            // we now have a new device for the list
                            addDeviceAndInvokeUICallback(device);
                        }
                    }

                    @Override
                    public void onFailure(BelsarioError e) {
                        // A failed status query still lists the device when the config includes
                        // unpaired devices and the device requires pairing. Otherwise the device
                        // is only logged and left out until a later refresh queries it again.
                        boolean isUnpairedDeviceSmartInstallEnabled =
                                UiConfigManager.getInstance().getFlowSmartInstallIncludeUnpairedDevices();
                        if (isUnpairedDeviceSmartInstallEnabled &&
                                device.mDeviceController.requiresPairing()) {
                            Logger.d(LOG_TAG, "UNPAIRED DEVICE FOUND " + device.getDeviceType() + " Adding to the SmartInstallCard Device = " + device.mFriendlyName);
                            // we now have a new device for the list
                            addDeviceAndInvokeUICallback(device);
                        } else {
                            Logger.e(LOG_TAG,
                                    "Failure obtaining app install status from device = " + device.getDeviceType() + ", name = " + device.mFriendlyName +
                                            ", error = " + (e != null ? e.getLocalizedMessage() : "Unknown error") + ")");
                        }
                    }
                });
            }
        }
    }
    // endregion

    // region Smart Install View Interactions
    @Override
    public void userDidSelectDevice(DeviceInstance deviceInstance) {
        super.userDidSelectDevice(deviceInstance);
        // For smart install, Auto-dismissal should no happen.
        // Override default setting before dismissing the card
        shouldPopCardOnHide = false;

        if (view != null) {
            BelsarioUi.getStackManager().markCardForDismissal(view);
        }

        // Ask framework to automatically select a device instance
        // without showing the miniWC flow
        BelsarioUi.getWorkflowManager().getWorkflowState(this).getAutomaticDeviceSelectionState().setPolicy(
                AutomaticDeviceSelectionState.AutomaticDeviceSelectionPolicy.SpecificDeviceInstance,
                false);
        // The policy and target device are set before onFinish, so the automatic selection manager
        // picks this exact device.
        BelsarioUi.getWorkflowManager().getWorkflowState(this).getAutomaticDeviceSelectionState().setPolicyDeviceInstance(deviceInstance);

        onFinish(new AutomaticDeviceSelectionManager(this));
    }
    // endregion

    // region Smart Install API
    @Override
    public void getAppInstallableDevices(SmartInstallCardContract.Callback callback) {
        super.getAppInstallableDevices(callback);
        if (callback != null) {
            // The callback is stored before refreshDeviceOptions runs, because that method returns
            // early while it is null.
            appInstallableDevicesCallback = callback;
            if (getAppInstallDevice() != null) {
                appInstallableDevices.add(getAppInstallDevice());
            }
            // The caller gets an immediate update with the current install device before any
            // asynchronous status results arrive.
            appInstallableDevicesCallback.onDeviceListUpdated(appInstallableDevices);

            refreshDeviceOptions();
        }
    }

    @VisibleForTesting
    public List<DeviceInstance> getAppInstallableDevices() {
        return appInstallableDevices;
    }

    /**
     * Results arrive from asynchronous status callbacks. The list is changed on the UI thread, and
     * the contains check stops a device from being listed twice when overlapping refreshes query
     * it more than once.
     */
    public final void addDeviceAndInvokeUICallback(final DeviceInstance device) {
        AsyncManager.runOnUI(new Runnable() {
            @Override
            public void run() {
                // add the device and invoke callback if the device is not added already
                if (!appInstallableDevices.contains(device)) {
                    appInstallableDevices.add(device);
                    if (appInstallableDevicesCallback != null) {
                        appInstallableDevicesCallback.onDeviceListUpdated(appInstallableDevices);
                    }
                }
            }
        });
    }
    // endregion

}
