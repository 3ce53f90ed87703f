package tv.belsario.model.controllers.devices.base;

import tv.belsario.utils.ICommandCallback;

/**
 * Whether the receiver app must be installed on the device, and whether it is.
 */
public interface IInstallCheckController {

    boolean requiresAppInstall();

    void isAppInstalled(ICommandCallback<Boolean> callback);
}
