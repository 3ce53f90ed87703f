/*
 * Connects to a Samsung Tizen web app through a single MSF controller, which handles the running
 * check, the launch and the web socket metrics listener. The installed check always answers true
 * without contacting the device, and the default sync channel is a PubNub config built by the
 * channel factory.
 */
package tv.belsario.model.controllers.devices.implementations;

import androidx.annotation.NonNull;

import java.util.HashMap;

import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.model.controllers.devices.base.WebSocketMetricsSubscriber;
import tv.belsario.model.controllers.services.common.wsprocessor.WebSocketMetricsListener;
import tv.belsario.model.controllers.services.samsungmsf.MSFController;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.services.MSFServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.sync.channel.factory.SyncChannelConfigFactory;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class SamsungTizenCloudAppController extends DeviceController implements WebSocketMetricsSubscriber {

    public static final String LOG_TAG = "SamsungTizenCloudAppController";


    public MSFController mMSFController;

    public SamsungTizenCloudAppController(DeviceInstance device) {
        super(device);

        String appStoreID = device.getConfig().mAppStoreId;
        // The service map entry is cast to MSFServiceInstance; any other type throws
        // ClassCastException.
        mMSFController = new MSFController(
                appStoreID, (MSFServiceInstance) device.mServices.get(ServiceType.SAMSUNG_MSF));
    }

    @Override
    public int getResponsivenessCheckLevel() {
        return 2;
    }

    @Override
    public void isAppRunning(final ICommandCallback<Boolean> callback) {
        mMSFController.cmdIsWebAppRunning(callback);
    }

    @Override
    public void isAppInstalled(ICommandCallback<Boolean> callback) {
        // Answers synchronously, before returning, so install steps always treat the app as
        // present.
        callback.onSuccess(true);
    }

    @Override
    public SyncChannelConfig getDefaultSyncChannelConfig() {
        return SyncChannelConfigFactory.createPubnubChannelConfig("device_id");
    }

    @Override
    public boolean launchApp(HashMap<String,String> launchParams, boolean reconnect, final IAppConnectionController.IAppConnectionCallback callback) {

        // The caller's parameters are dropped and replaced with a map holding only the device's
        // unique ID under "deviceid". reconnect is ignored, and no running check is made before
        // launching.
        launchParams = new HashMap<>();
        launchParams.put("deviceid", mDeviceInstance.mBelsarioUniqueDeviceID);
        mMSFController.cmdLaunchWebApp(launchParams, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean value) {
                // Success is reported as soon as the launch command succeeds; the log shows a
                // hello response is still awaited. A null callback is allowed on both paths.
                Logger.v(LOG_TAG, "App launched, waiting for hello rsp");
                if (callback != null) {
                    callback.onConnectionSuccess();
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.w(LOG_TAG, "Could not launch app!");
                if (callback != null) {
                    callback.onConnectionFailure(error);
                }
            }
        });
        // Returns at once; the launch result arrives only through the callback.
        return true;
    }

    @Override
    public void setListener(@NonNull WebSocketMetricsListener wsMetricsListener) {
        mMSFController.setListener(wsMetricsListener);
    }
}
