/*
 * Controls a device through DIAL: the constructor builds one DIALController from the configured
 * dial name and the device's DIAL service, and the app queries, app store launch and install
 * polling forward to it. launchApp adds a deviceid and an appid to the launch parameters, then
 * either only checks whether the app runs (reconnect) or issues a DIAL launch, and turns the DIAL
 * answer into a connection success or failure. The short device id, made by stripping DIAL URN
 * fragments from the unique id, feeds both the launch parameters and the sync channel data under
 * device_id.
 */
package tv.belsario.model.controllers.devices.implementations;

import java.util.HashMap;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.model.controllers.services.dial.DIALController;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.sync.channel.factory.SyncChannelConfigFactory;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/***
 * Controller for Dial based devices
 */
public class VizioController extends DeviceController {

    public static final String LOG_TAG = "VizioController";

    // Controllers to power major elements of remote
    public DIALController mDIALController;

    /**
     * The DIAL service entry is cast to SSDPServiceInstance; a null entry passes through the cast
     * unchanged, while an entry of another type throws ClassCastException.
     */
    public VizioController(final DeviceInstance deviceInstance) {
        super(deviceInstance);

        String dialId = deviceInstance.getConfig().mDialName;
        SSDPServiceInstance serviceInstance = (SSDPServiceInstance)deviceInstance.mServices.get(ServiceType.DIAL);
        mDIALController = new DIALController(dialId, serviceInstance);
    }

    /**
     * Fixed level for this controller; it does not depend on any state.
     */
    @Override
    public int getResponsivenessCheckLevel() {
        return 3;
    }

    @Override
    public void isAppInstalled(ICommandCallback<Boolean> callback) {
        mDIALController.cmdIsAppAvailable(callback);
    }

    @Override
    public void isAppRunning(ICommandCallback<Boolean> callback) {
        mDIALController.cmdIsAppRunning(callback);
    }

    //-----getSyncChannelConfig Logic

    @Override
    public SyncChannelConfig getDefaultSyncChannelConfig() {
        // The key "device_id" here matches the key that getSyncChannelConfigData fills in, so the
        // channel is keyed by the short device id.
        return SyncChannelConfigFactory.createPubnubChannelConfig("device_id");
    }

    @Override
    public HashMap<String, String> getSyncChannelConfigData(String appId) {
        // Starts from the base map, then adds or overwrites device_id with the stripped id.
        HashMap<String, String> channelConfigDataMap = super.getSyncChannelConfigData(appId);
        channelConfigDataMap.put("device_id", getShortDeviceId());

        return channelConfigDataMap;
    }

    //-----Functional Logic

    @Override
    public boolean launchApp(HashMap<String, String> params, boolean shouldReconnect, IAppConnectionController.IAppConnectionCallback callback) {

        // A null map is replaced so the puts below cannot fail; a non-null map from the caller is
        // modified in place.
        if (params == null) {
            Logger.v(LOG_TAG, "LaunchApp called with null params!");
            params = new HashMap<>();
        }

        // Add two new properties to params that are required for DIAL
        params.put("deviceid", getShortDeviceId());
        // The app id comes from the ConfigManager singleton, not from the caller, and overwrites
        // any appid already in params.
        params.put("appid", ConfigManager.getInstance().getAppID());

        // On reconnect the app is never launched; only a running app counts as connected.
        if (shouldReconnect) { // Only check whether the app is running
            mDIALController.cmdIsAppRunning(new ICommandCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean responseData) {

                    // A true answer from DIAL is a connection success; false becomes a
                    // GENERIC_ERROR failure with the message "App is not running".
                    if (responseData.booleanValue() == true) {
                        callback.onConnectionSuccess();
                    } else {
                        callback.onConnectionFailure(BelsarioError.newError("GENERIC_ERROR", "App is not running"));
                    }
                }

                @Override
                public void onFailure(BelsarioError error) {
                    callback.onConnectionFailure(error);
                }
            });
        } else { // Always try launching

            Logger.v(LOG_TAG, "LaunchApp called with params: appid=" + params.get("appid"));

            // Any onSuccess from the launch counts as connected, whatever Boolean value it
            // carries.
            mDIALController.cmdLaunchApp(params, new ICommandCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    Logger.v(LOG_TAG, "App launched, waiting for hello rsp");
                    callback.onConnectionSuccess();
                }

                @Override
                public void onFailure(BelsarioError error) {
                    Logger.w(LOG_TAG, "Could not launch app!");
                    callback.onConnectionFailure(error);
                }
            });

        }

        // Returns true on every path; the real outcome arrives later through the callback.
        return true;
    }

    @Override
    public void launchAppStore(ICommandCallback<Boolean> callback) {
        // Reuses the DIAL launch command with no parameters and passes its callback through
        // unchanged.
        mDIALController.cmdLaunchApp(null, callback);
    }

    @Override
    public void confirmAppInstall(ICommandCallback<Boolean> callback) {

    }

    @Override
    public void cancelAppInstall(ICommandCallback<Boolean> callback) {

    }

    @Override
    public void pollAppInstalled(ICommandCallback<Boolean> callback) {
        // Polling is forwarded entirely to the DIAL controller, callback included.
        mDIALController.cmdPollAppInstalled(callback);
    }

    //-----Helper methods

    public final String getShortDeviceId() {
        // Example: "uuid:abc::urn:dial-multiscreen-org:service:dial:1" becomes
        // "uuid:abc::urn::service:dial:1", then "uuid:abc:::service:dial:1", then "uuid:abc::::1";
        // the colons between the fragments stay.
        String shortDeviceId = mDeviceInstance.mBelsarioUniqueDeviceID;
        // Strip the DIAL service URN parts from the device id
        shortDeviceId = shortDeviceId.replaceAll("dial-multiscreen-org", "");
        shortDeviceId = shortDeviceId.replaceAll("urn:", "");
        shortDeviceId = shortDeviceId.replaceAll("service:dial", "");
        return shortDeviceId;
    }

}
