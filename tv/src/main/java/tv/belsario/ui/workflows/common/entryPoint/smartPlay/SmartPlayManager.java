/*
 * Runs the smart play step of the entry workflow as a parent state: it first starts a config fetch
 * child when the workflow's smart play options say the play came from a smart notification,
 * otherwise it starts the no-wifi-devices check. Once that chain ends with no next state,
 * checkCurrentDevice asks SmartPlayChecker for a target and hands off to device cards, automatic
 * device selection or post-device-selection. A child that returns a PostDeviceSelectionManager
 * skips the checker and is passed straight to onFinish.
 */
package tv.belsario.ui.workflows.common.entryPoint.smartPlay;

import tv.belsario.api.SmartPlayOptions;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.workflows.common.automaticDeviceSelection.AutomaticDeviceSelectionManager;
import tv.belsario.ui.workflows.common.entryPoint.configWaiter.ConfigFetchManager;
import tv.belsario.ui.workflows.common.entryPoint.noWifiDevicesCheck.NoWifiDevicesManager;
import tv.belsario.ui.workflows.common.postDeviceSelection.PostDeviceSelectionManager;
import tv.belsario.ui.workflows.states.types.ParentStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.ui.workflows.v2.DeviceCardManager;
import tv.belsario.utils.Logger;

public class SmartPlayManager extends ParentStateManager {

    public static int playOnDeviceCount;

    public SmartPlayManager(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    @Override
    public boolean start(TreeStateManager previousState) {
        if (!super.start(previousState)) {
            return false;
        }
        // When coming from a smart notification, wait for the config fetch first
        SmartPlayOptions spOpts = BelsarioUi.getWorkflowManager().getWorkflowState(this).getSmartPlayOptions();
        if (spOpts.isFromSmartNotification) {
            startChild(ConfigFetchManager.class);
        } else {
            startChild(NoWifiDevicesManager.class);
        }
        return true;
    }

    @Override
    public boolean onChildFinished(TreeStateManager nextState) {
        if (!super.onChildFinished(nextState)){
            return false;
        }
        Logger.d(LOG_TAG, "onChildFinished nextState = " + nextState);

        // A config fetch that finishes with no next state hands over to the no-wifi-devices check;
        // any next state other than PostDeviceSelectionManager falls through and ends at the final
        // return.
        if (childStateManager instanceof ConfigFetchManager) {
            if (nextState == null) {
                startChild(NoWifiDevicesManager.class);
                return true;
            } else if (nextState instanceof PostDeviceSelectionManager) {
                onFinish(nextState);
                return true;
            }
        }

        // Only a null result from this child reaches the smart play decision.
        if (childStateManager instanceof NoWifiDevicesManager) {
            if (nextState == null) {
                checkCurrentDevice();
                return true;
            } else if (nextState instanceof PostDeviceSelectionManager) {
                onFinish(nextState);
                return true;
            }
        }

        // Other child/next-state combinations return true without starting a child or finishing.
        return true;
    }

    public final void checkCurrentDevice() {
        SmartPlayChecker smartPlayChecker = new SmartPlayChecker();
        smartPlayChecker.setSmartPlayOptions(BelsarioUi.getWorkflowManager().getWorkflowState(this).getSmartPlayOptions());

        // The no-argument form advances the play count on every call, even when Case 1 then
        // ignores the result. With a frequency of 3 and neither persistence nor
        // repeat-until-select set, the counts 0, 1, 2 give nPlays 0, 1, 2, so the first play
        // returns null and the next two return the local device.
        DeviceInstance smartPlayTargetDevice = smartPlayChecker.checkTargetDevice();
        DeviceInstance currentSelectedDevice = CurrentDeviceModelFactory.getInstance().getSelectedDevice();

        // Case 1: a device other than the phone is already selected. Go to the device cards.
        if (currentSelectedDevice != null && currentSelectedDevice != DeviceInstance.getLocalDevice()) {
            // An existing non-phone selection wins over whatever the checker returned, including
            // the local device.
            Logger.v(LOG_TAG,"Device already selected, finishing state");
            onFinish(new DeviceCardManager(this));
            return;
        }

        // Case 2: no target device, go to automatic device selection.
        if (smartPlayTargetDevice == null) {
            // We flushed the current selection (if any)
            CurrentDeviceModelFactory.getInstance().deselect();

            // We will proceed to automatic device selection
            onFinish(new AutomaticDeviceSelectionManager(this));
            return;
        }

        // Case 3: target device is the phone. Explicitly select the local device on the device model.
        if (smartPlayTargetDevice == DeviceInstance.getLocalDevice()) {

            // The mismatch is only logged; the local device is still selected below.
            if (!UiConfigManager.getInstance().getFlowSmartPlayInvokePlayOnLocalDevice()){
                Logger.w(LOG_TAG, "SmartPlayManager shouldn't be playing on phone when smart play short-cut is enabled!");
            }

            // Proxy-ing what the user would do.
            CurrentDeviceModelFactory.getInstance().select(DeviceInstance.getLocalDevice());

            onFinish(new PostDeviceSelectionManager(this));
            return;
        }

        // Case 4: target device is a wifi device.
        onFinish(new PostDeviceSelectionManager(this));
    }
}
