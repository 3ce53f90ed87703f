package tv.belsario.model.controllers.devices.base;

import tv.belsario.utils.ICommandCallback;

/**
 * Installing the receiver app: opening the device's app store on it, confirming the install on the
 * device, and polling until the app shows up.
 */
public interface IInstallController {

    boolean canLaunchAppStore();

    boolean canConfirmAppInstall();

    void launchAppStore(ICommandCallback<Boolean> callback);

    void confirmAppInstall(ICommandCallback<Boolean> callback);

    void cancelAppInstall(ICommandCallback<Boolean> callback);

    void pollAppInstalled(ICommandCallback<Boolean> callback);
}
