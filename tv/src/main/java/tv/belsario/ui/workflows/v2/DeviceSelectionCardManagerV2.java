package tv.belsario.ui.workflows.v2;

import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.workflows.common.deviceSelection.AppInstallCardManager;
import tv.belsario.ui.workflows.common.deviceSelection.DeviceSelectionCardManager;
import tv.belsario.ui.workflows.common.deviceSelection.PairingCardManager;
import tv.belsario.ui.workflows.common.entryPoint.EntryPointManager;
import tv.belsario.ui.workflows.common.userAuth.UserAuthStateManager;
import tv.belsario.ui.workflows.states.UIWorkflowState;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.Logger;

/**
 * Decides how device selection proceeds, checked in this order: pre-selected device, re-selection,
 * automatic selection, no allowed devices, then showing the selection card.
 */
public class DeviceSelectionCardManagerV2 extends DeviceSelectionCardManager {

    public DeviceSelectionCardManagerV2(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    @Override
    public boolean show() {
        if (super.show() == false) {
            return false;
        }
        this.view = BelsarioUi.getStackManager().showDeviceSelectionCard(this);
        return true;
    }

    @Override
    public boolean start(TreeStateManager previousState) {

        if (!super.start(previousState)) {
            return false;
        }

        DeviceInstance preSelectedDevice = CurrentDeviceModelFactory.getInstance().getPreSelectedDevice();
        DeviceInstance selectedDevice = CurrentDeviceModelFactory.getInstance().getSelectedDevice();
        DeviceInstance autoSelectedDevice = BelsarioUi.getWorkflowManager().getWorkflowState(this).getAutomaticDeviceSelectionState().getAutomaticallySelectedDeviceInstance();

        // Case 1. Check for pre-select case
        if (preSelectedDevice != null) {

            // No card is shown for the local device. It is selected without UI.
            if (!DeviceInstance.getLocalDevice().equals(preSelectedDevice)) {
                show();
            }
            handlePreSelectedDevice();
            return true;
        }

        // Case 2. Check for re-select case
        if (selectedDevice != null) {
            // A device already selected and not playing on the phone leaves nothing to choose.
            // With PHONE_CONNECTED and an auto-selected device, control falls through to Case 3.
            if (CurrentDeviceModelFactory.getInstance().getSelectedDeviceState() != CurrentDeviceModel.DeviceState.PHONE_CONNECTED) {
                onFinish();
                return true;
            } else {
                // Playing on the phone and nothing was auto-selected, so let the user pick a device
                if (autoSelectedDevice == null) {
                    Logger.i(LOG_TAG, "Showing DeviceSelection card when no autoSelectedDevice and selectedDeviceState is PHONE_CONNECTED");
                    show();
                    return true;
                }
            }
        }

        // Case 3. Automatic Device Selected Case
        if (autoSelectedDevice != null) {
            // The automatic pick follows the same path as a user pick: pre-select, then user auth.
            userDidSelectDevice(autoSelectedDevice);
            return true;
        }

        // Case 4. Check for no devices available condition and play on the phone in that case
        if (DeviceCache.getInstance().getAllowedDeviceCount() == 0) {
            Logger.v(LOG_TAG, "Allowed device count is zero");

            // Check whether the Device Selection card should be shown even if no cast
            // devices are available. This option applies only to the cast icon entry point.
            boolean showFlowCastIconOnNoAvailableDevices =
                    UiConfigManager.getInstance().getFlowCastIconShouldShowOnNoAvailableDevices();
            UIWorkflowState workflowState = BelsarioUi.getWorkflowManager().getWorkflowState(this);

            if (showFlowCastIconOnNoAvailableDevices &&
                    workflowState.getEntryPoint() == EntryPointManager.EntryPoint.CAST_ICON) {
                Logger.i(LOG_TAG, "Show DeviceSelectionCard OnNoAvailableDevices for CastIcon flow");
                show();
            } else {
                userDidSelectDevice(DeviceInstance.getLocalDevice());
            }
            return true;
        }

        Logger.w(LOG_TAG, "Showing DeviceSelection card");
        // Finally we fall to the general case of just pop up the device selection card
        show();

        return true;

    }

    @Override
    public boolean onChildFinished(TreeStateManager childStateManger) {
        if (!super.onChildFinished(childStateManger)) {
            return false;
        }

        // User auth was started by userDidSelectDevice(), which pre-selected the device that is
        // completed here.
        if (this.childStateManager instanceof UserAuthStateManager) {

            handlePreSelectedDevice();

        } else if (childStateManager instanceof PairingCardManager) {

            // Order is fixed: pairing, then app install, then finish.
            startChild(AppInstallCardManager.class);

        } else if (childStateManager instanceof AppInstallCardManager) {

            // Finish without popping the card
            shouldPopCardOnHide = false;
            onFinish();

        }
        return true;
    }

    @Override
    public void onChildFailed() {
        // A failed child clears the selection. If the card is shown it stays open so the user can
        // pick again. Without a view there is nothing to return to, so the manager finishes.
        CurrentDeviceModelFactory.getInstance().deselect();

        if (this.view == null) {
            onFinish();
        }
    }

    @Override
    public void userDidSelectDevice(final DeviceInstance userSelectedDevice) {
        // Pre-selecting before auth lets handlePreSelectedDevice() find the device once auth
        // finishes.
        CurrentDeviceModelFactory.getInstance().preSelect(userSelectedDevice);
        startChild(UserAuthStateManager.class);
    }

    @Override
    public void onDismissed() {
        // The child is stopped and dropped before failing, so it cannot report back into a
        // dismissed card.
        if (this.childStateManager != null) {
            this.childStateManager.stop();
            this.childStateManager = null;
        }
        onFailure();
    }

    public final void handlePreSelectedDevice() {
        final DeviceInstance preSelectedDevice = CurrentDeviceModelFactory.getInstance().getPreSelectedDevice();
        // With no pre-selected device this returns without finishing or failing, so the caller
        // stays where it is.
        if (preSelectedDevice == null) {
            // Nothing to handle without a pre-selected device
            return;
        }

        // Selected before branching, so both the local and the pairing paths see the device as
        // selected.
        CurrentDeviceModelFactory.getInstance().select(preSelectedDevice);

        // The local device skips the pairing step
        if (preSelectedDevice.equals(DeviceInstance.getLocalDevice())) {

            // Finish without popping the card
            shouldPopCardOnHide = false;
            onFinish();
        } else { // Proceed to pairing
            // Report the device selection to analytics
            MetricsAdapter.deviceSelected();
            startChild(PairingCardManager.class);
        }
    }
}
