package tv.belsario.repackaged;

import tv.belsario.utils.ICommandCallback;

/**
 * Whether the receiver app runs, through one protocol of a device.
 */
public interface AppRunningController {

    void isAppRunning(ICommandCallback<Boolean> callback);
}
