/*
 * Runs the card-flow step that launches the receiver app on the selected device and connects to
 * it. The step then ends as finished or failed, depending on the device-state broadcast that
 * follows. start kicks off the launch, and the registered receiver reacts to each state-change
 * broadcast.
 */
package tv.belsario.repackaged;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import tv.belsario.utils.Logger;

public class LaunchAndConnectStep extends BaseCardFragment {

    public LaunchAndConnectStep(StateManager stateManager) {
        super(stateManager);
    }

    @Override
    public boolean start(StateManager stateManager) {
        // If the base start declines, no launch is attempted and the step reports false.
        if (!super.start(stateManager))
            return false;

        Logger.d(TAG, "Calling Launch and connect");
        Device device = CurrentDeviceHolder.getInstance().getCurrentDevice();
        CurrentDeviceHolder.getInstance().launchAndConnect(device);

        return true;
    }

    //============================================================================
    // Broadcasts
    //============================================================================

    @Override
    protected void registerReceivers() {
        // Receive device connection result messages
        registerBroadcastReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onLaunchStateChanged();
            }
        }, new IntentFilter("tv.belsario.action.SELECTED_DEVICE_STATE_CHANGED"));
    }

    /**
     * App launch status changed
     */
    private void onLaunchStateChanged()
    {
        CurrentDeviceModel cdm = CurrentDeviceHolder.getInstance();

        // States other than these two are ignored, so the step keeps waiting for further
        // broadcasts.
        if (cdm.getDeviceState() == CurrentDeviceModel.DeviceState.SCREEN_CONNECTED) {
            Logger.d(TAG, "App launch success");
            onFinish();

        } else if (cdm.getDeviceState() == CurrentDeviceModel.DeviceState.DISCONNECTED){
            Logger.d(TAG, "App connection failed or disconnected");
        	onFailure();
        }
    }

}
