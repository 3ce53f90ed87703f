/*
 * Powers on the pre-selected device before the workflow goes on. On start it first cancels any
 * pending power-on. If the pre-selected device is present, off and able to be powered on, it sends
 * a power-on command with IR_TIMEOUT. In every other case it finishes at once. The command
 * callback turns a true result into onFinish, and a false result or an error into onFailure. Stop
 * also goes through onFailure, whose override cancels the pending power-on, so each failing exit
 * shares one cleanup path.
 */
package tv.belsario.ui.workflows.common.deviceSelection;

import tv.belsario.api.BelsarioContext;
import tv.belsario.model.controllers.services.power.PowerController;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.workflows.states.types.ThreadSafeStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.BelsarioError;

public class DevicePowerOnManager
extends ThreadSafeStateManager
{
    /**
     * Timeout value handed to cmdPowerOn on each power-on attempt.
     */
    public static final int IR_TIMEOUT = 45000;

    /**
     * One controller per manager, created in the constructor, so the command that is started and
     * the one that is later cancelled go through the same object.
     */
    public PowerController powerController;

    public DevicePowerOnManager(TreeStateManager parentStateManager) {
        super(parentStateManager);
        powerController = new PowerController(BelsarioContext.getInstance().getApplicationContext());
    }

    //-----
    // ThreadSafeStateManager overrides
    //-----

    @Override
    public boolean start(TreeStateManager workflow)
    {
        if (!super.start(workflow)) {
            return false;
        }

        // Clears any earlier power-on before deciding again, so a restarted step does not leave an
        // older command running beside the new one.
        powerController.cmdCancelPowerOn();

        DeviceInstance aDeviceToPowerOn = CurrentDeviceModelFactory.getInstance().getPreSelectedDevice();
        // Only a pre-selected device that reports being off goes through power-on. A null device
        // or one already on skips to onFinish.
        if (aDeviceToPowerOn != null && aDeviceToPowerOn.isOff()) {
            if (powerController.canPowerOn(aDeviceToPowerOn)) {
                // Power on device before proceeding
                powerOnDevice(aDeviceToPowerOn);

                return true;
            }
            else {
                // if device does not support powering on, then we simply follow the existing course
                onFinish();

                return true;
            }
        }
        else {
            // nothing to power on
            onFinish();

            return true;
        }
    }

    @Override
    public boolean stop()
    {
        if (!super.stop()) {
            return false;
        }

        // Stopping is reported to the workflow as a failure, which also runs the cancel in the
        // onFailure override below.
        onFailure();
        return true;
    }

    @Override
    public boolean onFailure()
    {
        // The cancel runs only after the base class accepts the failure. A second onFailure, for
        // example from stop followed by the command callback, then returns false here without
        // cancelling again.
        if (!super.onFailure()) {
    		return false; // state has been already invoked
    	}

    	powerController.cmdCancelPowerOn();
    	return true;
    }

    //-----
    // Helper Methods
    //-----

    public final void powerOnDevice(final DeviceInstance aDevice)
    {
        // Update model state
        CurrentDeviceModelFactory.getInstance().setStateAndDevice(CurrentDeviceModel.DeviceState.SCREEN_POWER_ON_STARTED, null);

        powerController.cmdPowerOn(aDevice, IR_TIMEOUT, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                if (result) {
                    // Device powered on, proceed to next screen
                    onFinish();
                } else {
                    // Device could not be powered on, report failure
                    DevicePowerOnManager.this.onFailure();
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                DevicePowerOnManager.this.onFailure();
            }
        });
    }

}
