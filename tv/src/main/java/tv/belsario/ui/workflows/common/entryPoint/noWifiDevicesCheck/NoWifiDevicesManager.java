/*
 * Checks, on start, whether the local network and allowed devices are present and routes to one of
 * three overridable hooks. By default, a missing network or an empty allowed-device list selects
 * the local device and hands over to post-device selection. When both are present, the state just
 * finishes. Subclasses change only the hooks.
 */
package tv.belsario.ui.workflows.common.entryPoint.noWifiDevicesCheck;

import tv.belsario.environment.Environment;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.workflows.common.postDeviceSelection.PostDeviceSelectionManager;
import tv.belsario.ui.workflows.states.types.ThreadSafeStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;

public class NoWifiDevicesManager extends ThreadSafeStateManager {

    public NoWifiDevicesManager(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    @Override
    public boolean start() {
        // Returns true whenever the base start succeeds, whichever branch runs; the outcome is
        // reported only through onFinish.
        if (!super.start()) {
            return false;
        }

        if (!Environment.isConnectedToLocalNetwork()) {
            onNoWifi();
        } else {
            // A policy that must wait for the minimum discovery time finishes at once, before the
            // device count is read.
            if (BelsarioUi.getWorkflowManager().getWorkflowState(this).getAutomaticDeviceSelectionState().shouldWaitMinDiscoveryTimeForPolicy()) {
                onFinish();
            } else if (DeviceCache.getInstance().getAllowedDeviceCount() == 0) {
                onNoDevices();
            } else {
                onWifiAndDevices();
            }
        }

        return true;
    }

    public void onNoDevices() {
        onNoWifiOrDevices();
    }

    public void onNoWifi() {
        onNoWifiOrDevices();
    }

    public void onWifiAndDevices() {
        onFinish();
    }

    public final void onNoWifiOrDevices() {
        CurrentDeviceModelFactory.getInstance().select(DeviceInstance.getLocalDevice());
        onFinish(new PostDeviceSelectionManager(this));
    }
}
