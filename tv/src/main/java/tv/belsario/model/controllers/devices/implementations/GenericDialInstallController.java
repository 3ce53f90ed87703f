/*
 * Drives app detection, launch and installation on a device through its DIAL service, and also
 * serves as its install controller. A single DIALController, built in the constructor from the
 * config's DIAL name and the device's DIAL service entry, handles every command. launchApp logs
 * the requested appid, asks DIAL whether the app is running, and then reports success, fails if
 * only a reconnect was wanted, or hands off to launchAppWithDIAL for a fresh launch. For installs,
 * the app store is opened and the installed state polled, both through DIAL, with results
 * delivered by callback.
 */
package tv.belsario.model.controllers.devices.implementations;

import java.util.HashMap;

import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.model.controllers.devices.base.IInstallController;
import tv.belsario.model.controllers.services.dial.DIALController;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * DeviceController implementation for the common app install scenario case by a
 * DIAL service.
 */
public class GenericDialInstallController extends DeviceController implements IInstallController {

    public static final String LOG_TAG = "GenericDialInstallController";

    public DIALController mDIALController;

    public GenericDialInstallController(DeviceInstance deviceInstance) {
        super(deviceInstance);
        String dialName = deviceInstance.getConfig().mDialName;
        // The cast throws ClassCastException if the DIAL entry is not an SSDPServiceInstance.
        SSDPServiceInstance serviceInstance = (SSDPServiceInstance) deviceInstance.mServices.get(ServiceType.DIAL);
        mDIALController = new DIALController(dialName, serviceInstance);
    }

    // ---------------------------------------------------------
    // DeviceController Interface Impl.
    // ---------------------------------------------------------

    @Override
    public void isAppRunning(final ICommandCallback<Boolean> callback) {
        mDIALController.cmdIsAppRunning(callback);
    }

    @Override
    public void isAppInstalled(final ICommandCallback<Boolean> callback) {
        mDIALController.cmdIsAppAvailable(callback);
    }

    @Override
    public boolean launchApp(final HashMap<String, String> params,
                             final boolean reconnect, final IAppConnectionController.IAppConnectionCallback callback) {

        // Logging only: a null map is still passed on to the launch, and a map without appid logs
        // nothing.
        if (params == null) {
            Logger.v(LOG_TAG, "LaunchApp called with null params!");
        } else if (params.containsKey("appid")) {
            Logger.v(LOG_TAG, "LaunchApp called with params: appid=" + params.get("appid"));
        }
        // Calls the DIAL controller directly rather than this class's isAppRunning, so an override
        // of that method in a subclass is not used here.
        mDIALController.cmdIsAppRunning(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isRunning) {
                if (isRunning) {
                    Logger.d(LOG_TAG, "App is already running");
                    callback.onConnectionSuccess();
                } else {
                    // With reconnect set, a stopped app counts as a failure with code
                    // APP_NOT_RUNNING and no launch is tried.
                    if (reconnect) {
                        callback.onConnectionFailure(BelsarioError.newError("APP_NOT_RUNNING", "App is not running"));
                        return;
                    }

                    Logger.d(LOG_TAG, "App is not running; launching it");
                    launchAppWithDIAL(params, callback);
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.v(LOG_TAG, "Could not check if app is running");
                // The check's own error is forwarded unchanged as a connection failure, and no
                // launch is attempted.
                callback.onConnectionFailure(error);
            }

        });

        // Returns true as soon as the check is sent; whether the app ends up running is known only
        // from the callback.
        return true;
    }

    // ---------------------------------------------------------
    // IInstallController Interface Impl.
    // ---------------------------------------------------------

    @Override
    public void launchAppStore(final ICommandCallback<Boolean> callback) {
        // The store is opened through the DIAL controller, the same way as in
        // GenericDialController.
        mDIALController.cmdLaunchAppStore(callback);
    }

    @Override
    public void pollAppInstalled(final ICommandCallback<Boolean> callback) {
        // How and for how long the installed state is polled is decided by cmdPollAppInstalled;
        // this method adds nothing to it.
        mDIALController.cmdPollAppInstalled(callback);
    }

    // ---------------------------------------------------------
    // Helper Methods
    // ---------------------------------------------------------
    public final void launchAppWithDIAL(final HashMap<String, String> params,
                                   final IAppConnectionController.IAppConnectionCallback callback) {

        // params is passed as given, with no device ID added, unlike the launchAppWithDIAL that
        // adds deviceid in the other controller; being final, subclasses cannot change how the
        // launch is sent.
        mDIALController.cmdLaunchApp(params, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean data) {
                Logger.v(LOG_TAG, "App launched, waiting for hello rsp");

                // Success means the DIAL launch command succeeded; the log notes the app's hello
                // reply is still awaited.
                callback.onConnectionSuccess();
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.w(LOG_TAG, "Could not launch app!");

                callback.onConnectionFailure(error);
            }

        });
    }

}
