package tv.belsario.ui.workflows.common.automaticDeviceSelection;

import androidx.annotation.Nullable;

import tv.belsario.model.types.devices.DeviceInstance;

/**
 * What AutomaticDeviceSelectionWaiter waits for: the policy to select by, and whom to tell when
 * the wait ends.
 */
public interface IAutomaticDeviceSelectionWaiter {

    AutomaticDeviceSelectionState getAutomaticDeviceSelectionState();

    /**
     * Called on the UI thread; the device is null when the wait ended without a policy match.
     */
    void didFinishWithDevice(@Nullable DeviceInstance deviceInstance);
}
