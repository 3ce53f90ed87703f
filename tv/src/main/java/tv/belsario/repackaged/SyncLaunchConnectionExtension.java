/*
 * Connects to a device in two parallel steps, an optional sync-channel connect and an app launch,
 * and completes the connection through checkConnected. connect starts the sync step only when
 * appSetupMode asks to connect, always starts the launch, and routes each success to
 * onSyncConnected or onAppLaunched. Both of those overrides call the base class first and then
 * checkConnected. checkConnected calls finishConnect once appLaunched and syncHelloReceived are
 * both true, and otherwise reports progress. Failures and disconnects from either step go to the
 * base class handlers.
 */
package tv.belsario.repackaged;

import java.util.HashMap;

import tv.belsario.config.api.AppSetupMode;
import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class SyncLaunchConnectionExtension extends ExtensionBase {
    private static final String LOG_TAG = "SyncLaunchConnectionExtension";

    public SyncLaunchConnectionExtension(DeviceController controller) {
        super(controller);
    }

    @Override
    public void connect(HashMap<String, String> htCommissioningData, boolean retry, AppSetupMode appSetupMode, final ConnectionEvents.ConnectionCallback connectionCallback) {
        // The base class runs first, before either step is started.
        super.connect(htCommissioningData, retry, appSetupMode, connectionCallback);

        SyncChannelConfig channelConfig = getSyncChannelConfig();

        // [1]
        // CONNECT ONLY if appSetupMode specifies connect. If only launching, skip the connect
        if (appSetupMode.shouldConnect()) {
            Logger.d(LOG_TAG, String.format("S&L [1]: STARTING sync connect on channel = %s ...",channelConfig));
            connectSyncChannel(channelConfig, retry, new IChannelProvider.IChannelStatusCallback() {

                @Override
                public void onConnectionSuccess() {
                    Logger.d(LOG_TAG, String.format("S&L [1]: SUCCESS with sync connect on channel = %s",channelConfig));
                    onSyncConnected();
                }

                @Override
                public void onConnectionFailure(BelsarioError error) {
                    Logger.w(LOG_TAG, String.format("S&L [1]: FAILED with sync connect on channel = %s",channelConfig));
                    handleSyncFailure(error);
                }

                @Override
                public void onDisconnection(BelsarioError error) {
                    Logger.w(LOG_TAG, String.format("S&L [1]: DISCONNECTED with sync connect on channel = %s",channelConfig));
                    handleSyncDisconnect(error);
                }
            });
        } else {
            Logger.d(LOG_TAG, "S&L [1]: SKIPPING sync connect (launch-only mode)");
        }

        // [2]
        // LAUNCH the app. Each success is checked against the other step before the connection completes
        Logger.d(LOG_TAG, "S&L [2]: STARTING Launch apps ...");
        // A null map is replaced so the vzb entry can always be added. A map passed in by the
        // caller is changed in place and keeps the vzb entry afterwards.
        if (htCommissioningData == null) {
            htCommissioningData = new HashMap<>();
        }
        htCommissioningData.put("vzb", "y");
        launchApp(htCommissioningData, retry, new ConnectionEvents.ConnectionCallback() {
            @Override
            public void onProgress(int progressState, String helpUrl, int progressIntervalMs) {}

            @Override
            public void onConnectionSuccess() {
                Logger.d(LOG_TAG, "S&L [2]: SUCCESS with launch app " + channelConfig);
                onAppLaunched();
            }

            @Override
            public void onConnectionFailure(BelsarioError error) {
                Logger.w(LOG_TAG, "S&L [2]: FAILED with launch app " + channelConfig);
                handleLaunchFailure(error);
            }

            @Override
            public void onDisconnection(BelsarioError error) {
                Logger.w(LOG_TAG, "S&L [2]: DISCONNECTED with launch app " + channelConfig);
                handleLaunchDisconnect(error);
            }
        });
    }

    /**
     * Called after each step succeeds, so whichever step finishes last completes the connection.
     * Example: if only the launch has succeeded, onProgress receives (1, "launched", 2); if only
     * the sync connect has succeeded, it receives (1, "connected", 2).
     */
    private void checkConnected() {
        if (appLaunched && syncHelloReceived) {
            Logger.i(LOG_TAG, "S&L [3]: CONNECTION-SUCCESS! " +
                "(both isAppLaunched and isSyncHelloReceived are true");
            finishConnect();
        } else {
            Logger.i(LOG_TAG, String.format("S&L [3]: STILL-CONNECTING! ... " +
                "(isAppLaunched=%s isSyncHelloReceived=%s", appLaunched, syncHelloReceived));

            // Inform of progress
            if (connectionCallback != null) {
                connectionCallback.onProgress(1,
                        appLaunched ? "launched" : "connected",
                        2);
            }
        }
    }

    @Override
    public void onSyncConnected() {
        // super runs before checkConnected, so any state the base class updates is already in
        // place when the flags are read.
        super.onSyncConnected();

        checkConnected();
    }

    @Override
    public void onAppLaunched() {
        super.onAppLaunched();

        checkConnected();
    }

}
