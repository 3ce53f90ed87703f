/*
 * Runs the launch-and-connect step of device selection. On start it asks the current device model
 * to launch and connect to the selected device, then waits for the outcome, which arrives as
 * selected-device state broadcasts rather than as a return value. The receiver registered in
 * addModelListeners sends every state change to onSelectedDeviceStateChanged. That method ends the
 * step with onFinish on SCREEN_CONNECTED or onFailure on DISCONNECTED.
 */
package tv.belsario.ui.workflows.common.deviceSelection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.workflows.states.types.ThreadSafeStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.Logger;

public class AppLaunchAndConnectManager
extends ThreadSafeStateManager
{
    public AppLaunchAndConnectManager(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }


    //-----
    // ThreadSafeStateManager overrides
    //-----
    
    @Override
    public boolean start(TreeStateManager workflow) {
        // When the base class declines to start, return before launching, so no launch request is
        // sent for a state that is not running.
        if (!super.start(workflow)) {
            return false;
        }

        Logger.d(LOG_TAG, "Calling Launch and connect");
        DeviceInstance aSelectedDevice = CurrentDeviceModelFactory.getInstance().getSelectedDevice();
        CurrentDeviceModelFactory.getInstance().launchAndConnect(aSelectedDevice);

        return true;
    }

    @Override
    public void addModelListeners() {
        registerBroadcastReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onSelectedDeviceStateChanged();
            }
        },
        new IntentFilter("tv.belsario.action.SELECTED_DEVICE_STATE_CHANGED"));
    }

    //-----
    // Helper Methods
    //-----

    public final void onSelectedDeviceStateChanged()
    {
        // Check device state
        CurrentDeviceModel aCurrentDeviceModel = CurrentDeviceModelFactory.getInstance();
        CurrentDeviceModel.DeviceState aDeviceState = aCurrentDeviceModel.getSelectedDeviceState();
        
        // Any other state is taken as an intermediate step, so the manager does nothing and keeps
        // waiting for the next broadcast.
        if (aDeviceState == CurrentDeviceModel.DeviceState.SCREEN_CONNECTED) {
            Logger.d(LOG_TAG, "App launch success");
            onFinish();
        }
        else if (aDeviceState == CurrentDeviceModel.DeviceState.DISCONNECTED) {
            Logger.d(LOG_TAG, "App connection failed or disconnected");
            onFailure();
        }
    }
}
