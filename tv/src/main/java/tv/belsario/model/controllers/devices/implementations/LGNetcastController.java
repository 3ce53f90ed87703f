/*
 * Controls an LG Netcast TV through two protocol controllers, both built from the device's media
 * renderer SSDP service. DIAL checks, launches and polls the receiver app; UDAP handles pairing,
 * opening the app store and confirming installs. Most overrides just forward their callback to one
 * of these two controllers. launchApp first asks DIAL whether the app is running and succeeds at
 * once if it is. On a reconnect it will not start the app; otherwise it hands off to the
 * two-argument launchApp helper.
 */
package tv.belsario.model.controllers.devices.implementations;

import java.util.HashMap;

import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.model.controllers.services.dial.DIALController;
import tv.belsario.model.controllers.services.udap.UDAPController;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class LGNetcastController extends DeviceController {
    
    // ----------------------------------------------------------------
    // Constants
    // ----------------------------------------------------------------
    
    public static final String LOG_TAG = "LGNetcastController";

    // Wait time after launching the App store to display.
    public final long LAUNCH_APP_STORE_WAIT_TIMEOUT = 7*1000;
    /**
     * The %s is filled with the device's internal IP in the constructor, giving the DIAL control
     * URL on port 56789.
     */
    public final String CONTROL_URL = "http://%s:56789/apps/";

    // ----------------------------------------------------------------
    // Member Variables
    // ----------------------------------------------------------------

    public DIALController mDIALController;
    /**
     * Built from a copy of the same SSDP service as the DIAL controller, retyped as UDAP but
     * keeping the copied control URL.
     */
    public UDAPController mUDAPController;

    // ----------------------------------------------------------------
    // Constructors
    // ----------------------------------------------------------------

    public LGNetcastController(DeviceInstance deviceInstance) {
        // Needs a MEDIA_RENDERER service and a non-null device config, since both are dereferenced
        // while the two controllers are built.
        super(deviceInstance);

        SSDPServiceInstance ssdpServiceInstance = (SSDPServiceInstance)deviceInstance.mServices.get(ServiceType.MEDIA_RENDERER);

        // DIAL controller
        SSDPServiceInstance dialServiceInstance = new SSDPServiceInstance(ssdpServiceInstance);
        dialServiceInstance.mServiceType = ServiceType.DIAL;
        // Only the DIAL copy gets the port 56789 apps URL; the original media renderer instance is
        // left unchanged because each controller works on its own copy.
        dialServiceInstance.mControlURL = String.format(CONTROL_URL, dialServiceInstance.mInternalIP);

        // UDAP controller
        SSDPServiceInstance udapServiceInstance = new SSDPServiceInstance(ssdpServiceInstance);
        udapServiceInstance.mServiceType = ServiceType.UDAP;

        ScreenDeviceConfig deviceConfig = deviceInstance.getConfig();

        // Controllers
        mDIALController = new DIALController(deviceConfig.mDialName, dialServiceInstance);
        // DIAL identifies the app by the config's DIAL name, and UDAP identifies it by the app
        // store id.
        mUDAPController = new UDAPController(deviceConfig.mAppStoreId, udapServiceInstance);
    }

    // ----------------------------------------------------------------
    // DeviceController Methods
    // ----------------------------------------------------------------

    @Override
    public int getResponsivenessCheckLevel() {
        return 1;
    }

    // ---------------------------------------------------------------------------------------------
    // Managing Receiver App on Device
    // ---------------------------------------------------------------------------------------------

    @Override
    public void isAppRunning(ICommandCallback<Boolean> callback) {
        // Running state comes only from DIAL, so pairing has no effect on this answer.
        mDIALController.cmdIsAppRunning(callback);
    }

    @Override
    public void checkPairing(ICommandCallback<Boolean> callback) {
        // Pairing is done through UDAP; confirmPairing sends the code the user entered on the TV
        // prompt.
        mUDAPController.cmdCheckPairingKey(callback);
    }

    @Override
    public void confirmPairing(String code, ICommandCallback<Boolean> callback) {
        mUDAPController.cmdConfirmPairingKey(code, callback);
    }

    @Override
    public void isAppInstalled(ICommandCallback<Boolean> callback) {
        // Installation is reported as DIAL availability of the app.
        mDIALController.cmdIsAppAvailable(callback);
    }

    @Override
    public void launchAppStore(final ICommandCallback<Boolean> callback) {
        mUDAPController.cmdLaunchAppStore(new ICommandCallback<Boolean>() {

            @Override
            public void onSuccess(Boolean input) {
                // The Boolean from UDAP is not examined; any success is passed on as true, but
                // only after LAUNCH_APP_STORE_WAIT_TIMEOUT (7*1000) has gone by.
                AsyncManager.runOnUIDelayed(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(true);
                    }
                },LAUNCH_APP_STORE_WAIT_TIMEOUT);
            }

            @Override
            public void onFailure(BelsarioError cmdError) {
                Logger.d(LOG_TAG, "Launch app store failed!");
                // A UDAP failure is passed on at once, with no delay.
                callback.onFailure(cmdError);
            }
        });
    }

    @Override
    public void confirmAppInstall(final ICommandCallback<Boolean> callback) {
        mUDAPController.confirmAppInstall(callback);
    }

    @Override
    public void pollAppInstalled(ICommandCallback<Boolean> callback) {
        // Polling is done by DIAL, so after confirmAppInstall through UDAP the caller learns of
        // the finished install from the DIAL side.
        mDIALController.cmdPollAppInstalled(callback);
    }

    /**
     * Always returns true at once; the result comes through the callback, which may be null and is
     * checked before each use.
     */
    @Override
    public boolean launchApp(final HashMap<String, String> params, final boolean reconnect,
            final IAppConnectionController.IAppConnectionCallback callback) {

        // Check to see if the app is running
        mDIALController.cmdIsAppRunning(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isAppRunning) {
                if (isAppRunning) {
                    if(callback != null) {
                        callback.onConnectionSuccess();
                    }

                } else {
                    // On a reconnect a stopped app counts as failure with APP_NOT_RUNNING, and no
                    // new launch is tried.
                    if (reconnect) {
                        if (callback != null) {
                            callback.onConnectionFailure(BelsarioError.newError("APP_NOT_RUNNING", "App is not running"));
                        }
                        return;
                    }

                    // Calls the two-argument overload below, not this method, so there is no
                    // second running check.
                    launchApp(params, callback);
                }
            }

            @Override
            public void onFailure(BelsarioError cmdError) {
                if(callback != null) {
                    // An error from the running check fails the whole launch; no launch is
                    // attempted.
                    callback.onConnectionFailure(cmdError);
                }
            }
        });


        return true;
    }

    // ----------------------------------------------------------------------------------------------------
    // Helper methods
    // ----------------------------------------------------------------------------------------------------

    public final void launchApp(final HashMap<String, String> params,
            final IAppConnectionController.IAppConnectionCallback callback) {

        // If the app is NOT running, launch it
        mDIALController.cmdLaunchApp(params, new ICommandCallback<Boolean>() {
            // Success depends on the Boolean DIAL returns: true reports connection success right
            // away, and false becomes an APP_NOT_RUNNING failure.
            @Override
            public void onSuccess(Boolean isAppLaunched) {
                if (isAppLaunched) {
                    Logger.v(LOG_TAG, "App launched, waiting for hello rsp");

                    if (callback != null) {
                        callback.onConnectionSuccess();
                    }

                } else {
                    if (callback != null) {
                        callback.onConnectionFailure(BelsarioError.newError("APP_NOT_RUNNING", "DIAL error launching app"));
                    }
                }
            }

            @Override
            public void onFailure(BelsarioError cmdError) {
                Logger.w(LOG_TAG, "Could not launch app!");
                // A failed DIAL request is passed on with its own error rather than the
                // APP_NOT_RUNNING one.
                if (callback != null) {
                    callback.onConnectionFailure(cmdError);
                }
            }
        });

    }
}
