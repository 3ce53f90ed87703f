/*
 * Handles the deep link entry point. It starts DeepLinkNoWifiDevicesManager as a child, then uses
 * the child's type and prevState to decide where to go when the child finishes. A StopStateManager
 * child ends this manager and passes prevState on. A NoWifiDevicesManager child with no prevState
 * runs the device check. With a PostDeviceSelectionManager prevState, that state is forwarded
 * instead. The device check goes to post device selection when a screen is connected, and
 * otherwise to automatic selection or to the local phone, depending on a UI config flag.
 */
package tv.belsario.ui.workflows.common.entryPoint.deepLink;

import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.workflows.common.automaticDeviceSelection.AutomaticDeviceSelectionManager;
import tv.belsario.ui.workflows.common.entryPoint.noWifiDevicesCheck.DeepLinkNoWifiDevicesManager;
import tv.belsario.ui.workflows.common.entryPoint.noWifiDevicesCheck.NoWifiDevicesManager;
import tv.belsario.ui.workflows.common.postDeviceSelection.PostDeviceSelectionManager;
import tv.belsario.ui.workflows.states.instances.StopStateManager;
import tv.belsario.ui.workflows.states.types.ParentStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;

public class DeepLinkManager extends ParentStateManager {
    public DeepLinkManager(TreeStateManager parentState) {
        super(parentState);
    }

    @Override
    public boolean start(TreeStateManager prevState) {
        if (!super.start(prevState)) {
            return false;
        }

        startChild(DeepLinkNoWifiDevicesManager.class);
        return true;
    }

    @Override
    public boolean onChildFinished(TreeStateManager prevState) {
        // The child reference is cleared before finishing, and prevState becomes this manager's
        // onFinish argument.
        if (childStateManager instanceof StopStateManager) {
            childStateManager = null;
            onFinish(prevState);
            return true;
        } else if (childStateManager instanceof NoWifiDevicesManager) {
            if (prevState == null) {
                checkCurrentDevice();
                return true;
            } else if (prevState instanceof PostDeviceSelectionManager) {
                onFinish(prevState);
                return true;
            }
        }

        // Any other child or prevState leaves this manager in place and still reports the event as
        // handled.
        return true;
    }

    /**
     * Each path ends this manager by passing a new manager whose parent is this one.
     */
    public final void checkCurrentDevice() {
        // If connected post device selection
        if (CurrentDeviceModelFactory.getInstance().getConnectedScreenDevice() != null) {
            onFinish(new PostDeviceSelectionManager(this));
        } else {
            // Else start automatic device selection if enabled, otherwise play on phone
            if (UiConfigManager.getInstance().getFlowDeepLinkShowDeviceSelection()) {
                // A phone already selected is deselected first, so automatic selection does not
                // begin with the phone as the selection.
                if (CurrentDeviceModelFactory.getInstance().getSelectedDeviceState() == CurrentDeviceModel.DeviceState.PHONE_CONNECTED) {
                    CurrentDeviceModelFactory.getInstance().deselect();
                }
                onFinish(new AutomaticDeviceSelectionManager(this));
            } else {
                // With device selection turned off, the phone is selected and the flow goes
                // straight to post device selection.
                CurrentDeviceModelFactory.getInstance().select(DeviceInstance.getLocalDevice());
                onFinish(new PostDeviceSelectionManager(this));
            }
        }
    }
}
