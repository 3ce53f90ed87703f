/*
 * Controls a screen device through its DIAL service. The constructor builds one DIALController
 * from the config's DIAL name and the device's DIAL service entry, and the running, installed and
 * poll queries go straight to it. launchApp first asks whether the app is running, then reports
 * success, fails when only a reconnect was asked for, or starts the app through launchAppWithDIAL,
 * which adds the device's unique ID to the launch parameters. Install confirmation succeeds at
 * once, the app store is opened by a separate launch request rather than DIAL, and the default
 * sync channel follows the layouts config's channel type.
 */
package tv.belsario.model.controllers.devices.implementations;

import com.amazon.whisperplay.install.InstallDiscoveryController;
import com.amazon.whisperplay.install.RemoteInstallService;

import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.api.BelsarioContext;
import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.model.controllers.services.dial.DIALController;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.repackaged.AppStoreLaunchRequest;
import tv.belsario.sync.channel.factory.SyncChannelConfigFactory;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.JSONReader;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * DeviceController implementation for 'Fire TV' devices
 */
public class FireTVController extends DeviceController {

    public static final String LOG_TAG = "FireTVController";

    public DIALController mDIALController;
    /**
     * Cached from the device instance at construction; canLaunchAppStore reads its raw JSON.
     */
    public ScreenDeviceConfig mScreenDeviceConfig;

    public FireTVController(DeviceInstance deviceInstance) {
        super(deviceInstance);
        mScreenDeviceConfig = deviceInstance.getConfig();
        String dialName = deviceInstance.getConfig().mDialName;
        // The cast throws ClassCastException if the DIAL entry is not an SSDPServiceInstance.
        SSDPServiceInstance serviceInstance = (SSDPServiceInstance) deviceInstance.mServices.get(ServiceType.DIAL);
        mDIALController = new DIALController(dialName, serviceInstance);
    }

    @Override
    public int getResponsivenessCheckLevel() {
        return 1;
    }

    @Override
    public void isAppRunning(final ICommandCallback<Boolean> callback) {
        mDIALController.cmdIsAppRunning(callback);
    }

    @Override
    public void isAnyAppRunning(final ICommandCallback<Boolean> callback) {
        // Only the configured app is queried over DIAL, so "any app" is answered by whether this
        // app is running.
        isAppRunning(callback);
    }

    @Override
    public void isAppInstalled(final ICommandCallback<Boolean> callback) {
        mDIALController.cmdIsAppAvailable(callback);
    }

    @Override
    public void confirmAppInstall(final ICommandCallback<Boolean> callback) {
        // Reports the install as confirmed synchronously, without asking the device.
        callback.onSuccess(true);
    }

    @Override
    public boolean canLaunchAppStore() {

        // The key path controllerInfo.canLaunchAppStore is read from the device config JSON, with
        // true passed as the fallback value.
        return JSONReader.getBoolean(mScreenDeviceConfig.mJson, "controllerInfo.canLaunchAppStore", true);
    }

    @Override
    public void launchAppStore(final ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, "Launching app store");
        // Uses the device's friendly name and the config's app store ID, not the DIAL controller
        // that the generic DIAL controllers use for this.
        new AppStoreLaunchRequest(mDeviceInstance.mFriendlyName, mDeviceInstance.getConfig().mAppStoreId)
                .launchAppStore(callback);
    }

    @Override
    public void cancelAppInstall(final ICommandCallback<Boolean> callback) {
    }

    @Override
    public void pollAppInstalled(final ICommandCallback<Boolean> callback) {
        mDIALController.cmdPollAppInstalled(callback);
    }

    @Override
    public boolean launchApp(final HashMap<String, String> params,
                             final boolean reconnect, final IAppConnectionController.IAppConnectionCallback callback) {

        // The result arrives through callbacks, so the true returned below only means the check
        // was started, not that the app is up.
        isAppRunning(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isRunning) {
                if (isRunning) {
                    Logger.d(LOG_TAG, "App is already running");
                    callback.onConnectionSuccess();
                } else {
                    // A reconnect does not start the app anew; a stopped app ends the attempt with
                    // code APP_NOT_RUNNING.
                    if (reconnect) {
                        callback.onConnectionFailure(BelsarioError.newError("APP_NOT_RUNNING", "Screen app is not running"));
                        return;
                    }

                    Logger.d(LOG_TAG, "App is not running; launching it");
                    launchAppWithDIAL(params, callback);
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.v(LOG_TAG, "Could not check if app is running");
                // A failed running check is passed on as a connection failure and no launch is
                // tried.
                callback.onConnectionFailure(error);
            }

        });

        return true;
    }

    /**
     * Use the device ID as the channel name if configured
     */
    @Override
    public SyncChannelConfig getDefaultSyncChannelConfig() {

        // With channel type DEVICE_ID the channel is created with the name device_id; any other
        // value, including null, falls back to the base class default.
        LayoutsConfig.FireTVChannelType channelType = BelsarioUi.getLayoutsConfig().getFireTVChannelType();
        if (LayoutsConfig.FireTVChannelType.DEVICE_ID == channelType) {
            return SyncChannelConfigFactory.createPubnubChannelConfig("device_id");
        } else {
            return super.getDefaultSyncChannelConfig();
        }
    }


    public final void launchAppWithDIAL(final HashMap<String, String> params, final IAppConnectionController.IAppConnectionCallback callback) {
        // Send the device ID to the screen app

        HashMap<String, String> mergedParams = params;
        // A null map is replaced so the device ID can still be added; a non-null map is changed in
        // place, so the caller's own map keeps the deviceid entry afterwards.
        if (mergedParams == null) {
            mergedParams = new HashMap<>();
        }
        // Overwrites any deviceid value the caller already put in the map.
        mergedParams.put("deviceid", mDeviceInstance.mBelsarioUniqueDeviceID);
        mDIALController.cmdLaunchApp(mergedParams, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean data) {
                Logger.v(LOG_TAG, "App launched, waiting for hello rsp");
                // Success here means the DIAL launch command succeeded; the log notes that the
                // screen app's hello reply is still awaited.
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
