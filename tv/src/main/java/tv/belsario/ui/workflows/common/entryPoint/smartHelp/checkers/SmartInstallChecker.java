package tv.belsario.ui.workflows.common.entryPoint.smartHelp.checkers;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.ArrayList;

import tv.belsario.api.SmartHelpOptions;
import tv.belsario.config.controller.JSONReadHelper;
import tv.belsario.environment.Environment;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.stack.Card;
import tv.belsario.ui.workflows.common.entryPoint.EntryPointManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.SuccessBlock;
import tv.belsario.utils.BelsarioError;

/**
 * Succeeds with the first probed device that needs the app installed and lacks it.
 */
public class SmartInstallChecker extends FlowCheckerCommand<SuccessBlock> {

    /*
    For Smart Install we want to check that the key app is not installed.
    So using the DeviceController we are trying to figure out the same on all
    discovered devices.
    */

    @VisibleForTesting
    public int allowedDeviceIndex;

    @VisibleForTesting
    public ArrayList<DeviceInstance> allowedDevices;

    /**
     * Checks rules for smart install flow of smart help
     */
    @Override
    public void shouldProceedWithFlow(@NonNull ICommandCallback<SuccessBlock> callback) {
        // Check that this subflow is enabled in the smart help options
        EntryPointManager entryPointManager = BelsarioUi.getWorkflowManager().getLastCreatedEntryPointManager();
        boolean isEnabled = false;
        if (entryPointManager != null) {
            SmartHelpOptions smartHelpOptions = entryPointManager.getWorkflowState().getSmartHelpOptions();
            isEnabled = smartHelpOptions != null && (smartHelpOptions.enabledSubflows & 8) != 0;
        }
        if (!isEnabled) {
            Logger.v(LOG_TAG, "Subflow enable rule failed");
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Subflow enable rule failed"));
            return;
        }

        // Minimum gap rule
        long daysSinceCardShown = BelsarioUi.getStackManager().getCardStatManager().daysSinceCardShown(Card.SMART_INSTALL);
        int minimumCardGapDays = UiConfigManager.getInstance().getFlowSmartInstallMinimumGapInDays();
        if (!UiConfigManager.getInstance().getFlowSmartInstallEnable() || (daysSinceCardShown < minimumCardGapDays)) {
            Logger.v(LOG_TAG, "Minimum gap rule failed. Gap=" + minimumCardGapDays + "daysSinceCardShown=" + daysSinceCardShown);
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Config check failed for showing smart install"));
            return;
        }

        // Connected to Wi-Fi network and has at least one device
        if (!Environment.getNetworkInfo().isConnectedToLocalNetwork() || DeviceCache.getInstance().getAllowedDeviceCount() == 0) {
            Logger.v(LOG_TAG, "Smart Install wifi and device check rule failed");
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "No devices available"));
            return;
        }

        // Is there a selected device
        if (CurrentDeviceModelFactory.getInstance().isSelectedDeviceConnectingOrConnected()) {
            Logger.v(LOG_TAG, "Smart Install no selected device check rule failed");
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Some device seems to have been selected"));
            return;
        }

        // Snapshot taken here; checkInstallStatusOfAllowedDevices needs allowedDevices set before
        // it is called.
        allowedDevices = DeviceCache.getInstance().getAllowedDeviceList();
        allowedDeviceIndex = 0;

        // Is there a non-selected device without the app installed?
        checkInstallStatusOfAllowedDevices(new ICommandCallback<DeviceInstance>() {
            @Override
            public void onSuccess(DeviceInstance deviceInstance) {
                callback.onSuccess(new SuccessBlock(true, deviceInstance));
            }

            @Override
            public void onFailure(BelsarioError error) {
                callback.onFailure(error);
            }
        });

    }

    /**
     * Probes devices one at a time, moving on from each callback, and fails once the list or the
     * limit is reached.
     */
    @VisibleForTesting
    public void checkInstallStatusOfAllowedDevices(ICommandCallback<DeviceInstance> callback) {
        // At most six devices are probed, so a list of ten stops after index 5.
        if (allowedDeviceIndex < allowedDevices.size() && allowedDeviceIndex < 6) {
            final DeviceInstance device = allowedDevices.get(allowedDeviceIndex);
            // Advanced before the asynchronous check so the recursive call from its callback moves
            // to the next device.
            allowedDeviceIndex++;

            // Guided install counts as false when the device type has no such config or no
            // "enable" value.
            boolean strategicInstallForDevice = JSONReadHelper.readBoolean(UiConfigManager.getInstance().getFlowSmartInstallGuided(device.mBelsarioDeviceType.mConfigName), "enable").getValueOrDefault(false);

            /*
             * 1. Must require app install AND
             * 2. Must either be able to launch app store or have guided install enabled
             */
            if (device.mDeviceController.requiresAppInstall() && (device.mDeviceController.canLaunchAppStore() || strategicInstallForDevice)) {
                /**
                 * Use DeviceController's API to determine that this device does not have the app installed
                 */
                device.mDeviceController.isAppInstalled(new ICommandCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean isAppInstalled) {
                        // An installed app means this device does not qualify; keep scanning.
                        if (isAppInstalled) {
                            checkInstallStatusOfAllowedDevices(callback);
                        } else {
                            callback.onSuccess(device);
                        }
                    }

                    @Override
                    public void onFailure(BelsarioError error) {
                        // If the install check fails on a device that requires pairing, optionally
                        // show the Smart Install card for it anyway
                        if (UiConfigManager.getInstance().getFlowSmartInstallIncludeUnpairedDevices() && device.mDeviceController.requiresPairing()) {
                            Logger.d(LOG_TAG, "UNPAIRED DEVICE FOUND " + device.getDeviceType() + " Show SmartInstallCard");
                            callback.onSuccess(device);
                        } else {
                            checkInstallStatusOfAllowedDevices(callback);
                        }
                    }
                });
            } else {
                checkInstallStatusOfAllowedDevices(callback);
            }

        } else {
            // Also reached when the six-device limit cuts the scan short.
            Logger.v(LOG_TAG, "Smart Install no allowed device without installed app check failed");
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "No allowed device without installed app"));
        }
    }

}
