package tv.belsario.repackaged;

import tv.belsario.utils.ICommandCallback;

/**
 * Whether the receiver app is installed, through one protocol of a device.
 */
public interface AppInstallController {

    boolean supportsAppInstallCheck();

    void isAppInstalled(ICommandCallback<Boolean> callback);

    void pollAppInstalled(ICommandCallback<Boolean> callback);
}
