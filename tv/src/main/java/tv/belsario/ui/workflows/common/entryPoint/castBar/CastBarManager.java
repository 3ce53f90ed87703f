/*
 * Runs FirstTimeManager as a child first, and when it finishes, checkCurrentDevice chooses the
 * next manager. With a connected screen device and a current video, control passes to
 * PostDeviceSelectionManager; otherwise it passes to AutomaticDeviceSelectionManager, with the
 * policy pinned to the allowed device when there is exactly one. A finished child of any other
 * type ends this manager.
 */
package tv.belsario.ui.workflows.common.entryPoint.castBar;

import java.util.ArrayList;

import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.workflows.common.automaticDeviceSelection.AutomaticDeviceSelectionManager;
import tv.belsario.ui.workflows.common.automaticDeviceSelection.AutomaticDeviceSelectionState;
import tv.belsario.ui.workflows.common.entryPoint.castIcon.FirstTimeManager;
import tv.belsario.ui.workflows.common.postDeviceSelection.PostDeviceSelectionManager;
import tv.belsario.ui.workflows.states.types.ParentStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;

public class CastBarManager extends ParentStateManager {

    public CastBarManager(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    @Override
    public boolean start(TreeStateManager nextStateManager) {

        if (!super.start(nextStateManager))
            return false;

        this.startChild(FirstTimeManager.class);

        return true;
    }

    @Override
    public boolean onChildFinished(TreeStateManager childStateManager) {

        if (!super.onChildFinished(childStateManager))
            return false;

        // This tests the stored childStateManager field, not the method parameter.
        if (this.childStateManager instanceof FirstTimeManager) {

            checkCurrentDevice();

        } else {

            this.onFinish();

        }

        return true;
    }

    public final void checkCurrentDevice() {

        // Check to see if we have a connected device.
        DeviceInstance connectedDevice = CurrentDeviceModelFactory.getInstance().getConnectedScreenDevice();
        // Both checks are needed: a connected device without a current video still goes to
        // automatic selection.
        if (connectedDevice != null && CurrentVideoModel.getInstance().getCurrentVideo() != null) {

            this.onFinish(new PostDeviceSelectionManager(this));

        } else {

            // If we're doing automatic selection and there is only one device, we should skip showing
            // this card.
            ArrayList<DeviceInstance> devices = DeviceCache.getInstance().getAllowedDeviceList();
            // For example, with one allowed device and no connected device, the policy becomes
            // SpecificDeviceInstance and devices.get(0) is set as its device; with a connected
            // device only the policy is set; with zero or several devices the policy is left as it
            // was.
            if (devices.size() == 1) {
                BelsarioUi.getWorkflowManager().getWorkflowState(this).getAutomaticDeviceSelectionState().setPolicy(AutomaticDeviceSelectionState.AutomaticDeviceSelectionPolicy.SpecificDeviceInstance, false);
                if (connectedDevice == null) {
                    BelsarioUi.getWorkflowManager().getWorkflowState(this).getAutomaticDeviceSelectionState().setPolicyDeviceInstance(devices.get(0));
                }
            }

            // Each path out of the no-video or no-device case ends in automatic selection, whether
            // or not the policy was changed above.
            this.onFinish(new AutomaticDeviceSelectionManager(this));

        }

    }

}
