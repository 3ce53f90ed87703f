/*
 * Runs the network and device check for a deep-link entry. A missing network selects the phone. An
 * empty allowed-device list soon after the network came up is treated as a cold start. Every hook
 * here sets or clears UserSession.mDeepLinkColdStartFlag before finishing.
 */
package tv.belsario.ui.workflows.common.entryPoint.noWifiDevicesCheck;

import tv.belsario.api.BelsarioContext;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.UserSession;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.workflows.common.postDeviceSelection.PostDeviceSelectionManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.Logger;

public class DeepLinkNoWifiDevicesManager extends NoWifiDevicesManager {

    /**
     * A window of 3000 ms after the network came up. Within it, an empty allowed-device list sets
     * the cold start flag instead of selecting the phone.
     */
    public static final long MIN_TIMEOUT_WIFI_WITHOUT_DEVICES = 3 * 1000;

    public DeepLinkNoWifiDevicesManager(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    @Override
    public void onNoWifi() {
        Logger.d(LOG_TAG, "onNoWifi()");
        selectPhone();
    }

    @Override
    public void onNoDevices() {
        Logger.d(LOG_TAG, "onNoDevices");
        // Example: the network came up 1200 ms ago and there are no allowed devices, so 1200 <
        // 3000. The flag is set and the state finishes with no next state. At 4000 ms, or when
        // mWifiInitTime is -1, the phone is selected instead.
        if (DeviceCache.getInstance().getAllowedDeviceCount() == 0 &&
                BelsarioContext.getInstance().mWifiInitTime != -1
                && (System.currentTimeMillis() - BelsarioContext.getInstance().mWifiInitTime < MIN_TIMEOUT_WIFI_WITHOUT_DEVICES)) {
            Logger.d(LOG_TAG, "Setting Deeplink cold start flag");
            UserSession.getInstance().mDeepLinkColdStartFlag = true;
            onFinish();
        } else {
            selectPhone();
        }
    }

    @Override
    public void onWifiAndDevices() {
        Logger.d(LOG_TAG, "onWifiAndDevices()");
        UserSession.getInstance().mDeepLinkColdStartFlag = false;
        onFinish();
    }

    /**
     * Does the same as the base onNoWifiOrDevices, making the local device current and handing
     * over PostDeviceSelectionManager, but first clears the cold start flag.
     */
    public final void selectPhone() {
        Logger.d(LOG_TAG, "Selecting phone");

        UserSession.getInstance().mDeepLinkColdStartFlag = false;

        // select the phone as default option
        CurrentDeviceModelFactory.getInstance().select(DeviceInstance.getLocalDevice());
        onFinish(new PostDeviceSelectionManager(this));
    }
}
