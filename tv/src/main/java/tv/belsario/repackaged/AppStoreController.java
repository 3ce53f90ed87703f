package tv.belsario.repackaged;

import tv.belsario.utils.ICommandCallback;

/**
 * Installing the receiver app from the device's app store, through one protocol of a device.
 */
public interface AppStoreController {

    boolean canLaunchAppStore();

    boolean isCancelAppInstallSupported();

    void launchAppStore(ICommandCallback<Boolean> callback);

    void installApp(ICommandCallback<Boolean> callback);

    void cancelAppInstall(ICommandCallback<Boolean> callback);
}
