/*
 * Device controller for a sender test mode that has no screen app to launch. launchAndConnect
 * skips any launch and only connects to sync through a SenderTestSyncClient, forwarding success,
 * failure and disconnection to the caller's callback. The app ID comes from the config manager,
 * and the channel alias is a fixed name.
 */
package tv.belsario.model.controllers.devices.implementations;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.HashMap;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.model.controllers.services.sync.implementations.sendertester.SenderTestSyncClient;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.channel.factory.SyncChannelConfigFactory;
import tv.belsario.utils.NetworkUtils;
import tv.belsario.utils.BelsarioError;

public class SenderTestClient extends DeviceController {

    public final ConfigManager mConfigManager;
    /**
     * Set only by the test constructor; the default constructor leaves it null.
     */
    public NetworkUtils mNetworkUtils;

    public static final String LOG_TAG = "SenderTestClient";

    public SenderTestClient() {
        super(DeviceInstance.getLocalDevice());
        // Sets the sync client inherited from DeviceController, which connectToSync is expected to
        // use.
        mSyncVideoClient = new SenderTestSyncClient();
        mConfigManager = ConfigManager.getInstance();
    }

    @VisibleForTesting
    public SenderTestClient(@NonNull NetworkUtils networkUtils, @NonNull ConfigManager configManager) {
        // Passes a null device instance to the base class. Tests supply the network utilities and
        // config manager.
        super(null);
        mSyncVideoClient = new SenderTestSyncClient();
        mNetworkUtils = networkUtils;
        mConfigManager = configManager;
    }

    @Override
    public void launchAndConnect(HashMap<String, String> launchParams, boolean onBackground, final IAppConnectionController.IAppConnectionCallback callback) {
        // The channel config and the onBackground flag go straight to the sync connection. Each of
        // the three status events is forwarded only when the caller gave a callback.
        connectToSync(getSyncChannelConfig(), onBackground, new IChannelProvider.IChannelStatusCallback() {
            @Override
            public void onConnectionSuccess() {
                if (callback != null) {
                    callback.onConnectionSuccess();
                }
            }

            @Override
            public void onConnectionFailure(BelsarioError error) {
                if (callback != null) {
                    callback.onConnectionFailure(error);
                }
            }

            @Override
            public void onDisconnection(BelsarioError error) {
                if (callback != null) {
                    callback.onDisconnection(error);
                }
            }
        });
    }

    @Override
    public SyncChannelConfig getDefaultSyncChannelConfig() {
        // Built by the channel factory from a fixed literal string.
        return SyncChannelConfigFactory.createSenderTestChannelConfig("ext_ip:int_ip");
    }

    @Override
    public String getAppID() {
        return mConfigManager.getAppID();
    }

    @Override
    public String getChannelAlias() {
        return "SenderTestModeChannel";
    }

    @Override
    public String toString() {
        // The log tag doubles as the printable name of this controller.
        return LOG_TAG;
    }

}
