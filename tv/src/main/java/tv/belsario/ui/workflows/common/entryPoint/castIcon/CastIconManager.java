/*
 * Runs the flow that follows a cast icon press: it first runs FirstTimeManager as a child, then
 * uses that child's finish to pick the next state. The choice depends on the connected screen
 * device, the current video, the workflow's entry point and the allowed device list. A connected
 * screen with a video set leads to PostDeviceSelectionManager. Every other case leads to
 * AutomaticDeviceSelectionManager, sometimes after a single-device policy is set on the shared
 * workflow state. Any other child finishing ends this manager with a plain onFinish.
 */
package tv.belsario.ui.workflows.common.entryPoint.castIcon;

import java.util.ArrayList;

import tv.belsario.model.controllers.devices.base.AbstractDeviceController;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.workflows.common.automaticDeviceSelection.AutomaticDeviceSelectionManager;
import tv.belsario.ui.workflows.common.automaticDeviceSelection.AutomaticDeviceSelectionState;
import tv.belsario.ui.workflows.common.entryPoint.EntryPointManager;
import tv.belsario.ui.workflows.common.postDeviceSelection.PostDeviceSelectionManager;
import tv.belsario.ui.workflows.states.types.ParentStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;

/**
 * Flow to handle cast icon clicks
 */
public class CastIconManager extends ParentStateManager {
    public CastIconManager(TreeStateManager parent) {
        super(parent);
    }

    @Override
    public boolean start(TreeStateManager prevState) {
        // When the base start refuses, the first-time child is never started and the refusal is
        // passed up.
        if (!super.start(prevState)) {
            return false;
        }

        startChild(FirstTimeManager.class);

        return true;
    }

    @Override
    public boolean onChildFinished(TreeStateManager prevState) {
        if (!super.onChildFinished(prevState)) {
            return false;
        }

        // Only the first-time child's finish leads to the device check; a child started later,
        // such as one handed to onFinish, simply ends this manager.
        if (childStateManager instanceof FirstTimeManager) {
            checkCurrentDevice();
        } else {
            onFinish();
        }
        return true;
    }

    /**
     * Both branches hand control to a new manager whose parent is this one. Post device selection
     * needs both a connected screen and a current video; a connected screen without a video still
     * goes to automatic selection.
     */
    @SuppressWarnings("WeakerAccess")
    public final void checkCurrentDevice() {
        // If connected and a video is set, go to post device selection
        if ((CurrentDeviceModelFactory.getInstance().getConnectedScreenDevice() != null) &&
            (CurrentVideoModel.getInstance().getCurrentVideo() != null)) {
            onFinish(new PostDeviceSelectionManager(this));
        } else {
            // The fast-cast policy is only considered when the workflow was entered through the
            // cast icon entry point.
            if (BelsarioUi.getWorkflowManager().getWorkflowState(this).getEntryPoint() == EntryPointManager.EntryPoint.CAST_ICON) {
                ArrayList<DeviceInstance> allowedDeviceList = DeviceCache.getInstance().getAllowedDeviceList();
                // Exactly one allowed device is required; an empty list or several devices leave
                // the policy unchanged.
                if (allowedDeviceList.size() == 1) {
                    DeviceInstance firstAllowedDevice = allowedDeviceList.get(0);
                    AbstractDeviceController deviceController = firstAllowedDevice.mDeviceController;
                    // Example: one allowed device whose controller exists and is not a Google Cast
                    // controller, with fast cast enabled in the UI config, gets the
                    // SingleDeviceInstance policy before automatic selection starts. A null
                    // controller or a Google Cast one skips this step.
                    if (UiConfigManager.getInstance().getFlowCastIconFastCast() && (deviceController != null) && !deviceController.isGoogleCastController()) {
                        BelsarioUi.getWorkflowManager().getWorkflowState(this).getAutomaticDeviceSelectionState().setPolicy(AutomaticDeviceSelectionState.AutomaticDeviceSelectionPolicy.SingleDeviceInstance, false);
                    }
                }
            }
            // Else start automatic device selection
            onFinish(new AutomaticDeviceSelectionManager(this));
        }
    }
}
