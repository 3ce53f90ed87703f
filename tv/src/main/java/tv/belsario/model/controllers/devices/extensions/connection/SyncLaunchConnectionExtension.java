/*
 * launchAndConnect requests the sync-channel connection, when the device's setup mode allows it,
 * and then the app launch, passing each outcome to the matching onSync... or onAppLaunch...
 * handler. The two success handlers first run their inherited versions and then
 * verifyConnectionSuccess. That method reads the inherited mIsAppLaunched and mIsSyncConnected
 * flags to choose between the combined success call and a progress update on the stored
 * mConnectionCallback. Failures and disconnections are passed on without this check.
 */
package tv.belsario.model.controllers.devices.extensions.connection;

import java.util.HashMap;

import tv.belsario.config.api.AppSetupMode;
import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Connects to the sync channel and launches the app, succeeding once both are done. A device whose
 * setup mode only launches the app is not connected to sync; its launch is reported as progress.
 */
public class SyncLaunchConnectionExtension extends AppConnectionMetricsExtension {

    // ----------------------------------------------------------------------
    //
    // Constants
    //
    // ----------------------------------------------------------------------

    final static public String LOG_TAG = "SyncLaunchConnectionExtension";

    // ----------------------------------------------------------------------
    //
    // Life Cycle
    //
    // ----------------------------------------------------------------------

    public SyncLaunchConnectionExtension(DeviceController deviceClient) {
        super(deviceClient);
    }

    // ----------------------------------------------------------------------
    //
    // Connection
    //
    // ----------------------------------------------------------------------

    @Override
    public void launchAndConnect(final HashMap<String, String> launchParams,
                                 final boolean allowAppLaunch,
                                 final IAppConnectionController.IAppConnectionCallback connectionCallback) {
        super.launchAndConnect(launchParams, allowAppLaunch, connectionCallback);

        // connect to sync
        final SyncChannelConfig channel = getSyncChannelConfig();
        // A device whose setup mode only launches the app is not connected to sync.
        if (AppSetupMode.fromString(mDeviceInstance.getConfig().mAppSetupMode).shouldConnect()) {
            Logger.d(LOG_TAG, String.format("S&L [1]: STARTING sync connect on channel = %s ...", channel));
            // The launch below is requested as soon as this call returns, without waiting for any
            // of these callbacks, so success is judged in verifyConnectionSuccess and not here.
            connectToSync(channel, allowAppLaunch, new IChannelProvider.IChannelStatusCallback() {
                @Override
                public void onConnectionSuccess() {
                    Logger.d(LOG_TAG, String.format("S&L [1]: SUCCESS with sync connect on channel = %s", channel));
                    onSyncConnectionSuccess();
                }

                @Override
                public void onConnectionFailure(BelsarioError error) {
                    Logger.w(LOG_TAG, String.format("S&L [1]: FAILED with sync connect on channel = %s", channel));
                    onSyncConnectionFailure(error);
                }

                @Override
                public void onDisconnection(BelsarioError error) {
                    Logger.w(LOG_TAG, String.format("S&L [1]: DISCONNECTED with sync connect on channel = %s", channel));
                    onSyncDisconnection(error);
                }
            });
        } else {
            // In this mode the channel fetched above is used only by the launch log lines.
            Logger.d(LOG_TAG, "S&L [1]: SKIPPING sync connect (launch-only mode)");
        }

        // connect to app
        Logger.d(LOG_TAG, "S&L [2]: STARTING Launch apps ...");
        // When the caller passes a map, that same map object is updated in place, so the caller
        // sees the added "vzb" entry; a null map is replaced by a fresh one holding only that
        // entry.
        HashMap<String, String> newLaunchParams = launchParams;
        if (newLaunchParams == null) {
            newLaunchParams = new HashMap<String, String>();
        }
        newLaunchParams.put("vzb", "y");

        launchApp(newLaunchParams, allowAppLaunch, new IAppConnectionController.IAppConnectionCallback() {

            // Progress from the launch itself is dropped; progress for the combined connection is
            // sent only by verifyConnectionSuccess.
            @Override
            public void onProgressUpdate(int stepCount, String stepType, int totalSteps) {

            }

            @Override
            public void onConnectionSuccess() {
                Logger.d(LOG_TAG, "S&L [2]: SUCCESS with launch app " + channel);
                onAppLaunchSuccess();
            }

            @Override
            public void onConnectionFailure(BelsarioError error) {
                Logger.w(LOG_TAG, "S&L [2]: FAILED with launch app " + channel);
                onAppLaunchFailure(error);
            }

            @Override
            public void onDisconnection(BelsarioError error) {
                Logger.w(LOG_TAG, "S&L [2]: DISCONNECTED with launch app " + channel);
                onAppLaunchDisconnection(error);
            }
        });
    }

    // ----------------------------------------------------------------------
    //
    // Connection Callbacks
    //
    // ----------------------------------------------------------------------

    @Override
    public void onSyncConnectionSuccess() {
        super.onSyncConnectionSuccess();
        // Both success handlers end in the same check, so whichever side succeeds second triggers
        // the combined success, in either order.
        verifyConnectionSuccess();
    }

    @Override
    public void onAppLaunchSuccess() {
        super.onAppLaunchSuccess();
        verifyConnectionSuccess();
    }

    /**
     * The result depends on the two flags alone. With both true, onAppAndSyncConnectionSuccess is
     * called. Otherwise step 1 of 2 is sent as progress: when the app is up but sync is not, the
     * call is (1, "launched", 2), and when mIsAppLaunched is false it is (1, "connected", 2).
     */
    public final void verifyConnectionSuccess() {
        if (mIsAppLaunched && mIsSyncConnected) {
            Logger.i(LOG_TAG, "S&L [3]: CONNECTION-SUCCESS! (both isAppLaunched and isSyncHelloReceived are true");
            onAppAndSyncConnectionSuccess();
        } else {
            Logger.i(LOG_TAG, String.format("S&L [3]: STILL-CONNECTING! ... (isAppLaunched=%s isSyncHelloReceived=%s", mIsAppLaunched, mIsSyncConnected));
            if (mConnectionCallback != null) {
                mConnectionCallback.onProgressUpdate(1, mIsAppLaunched ? "launched" : "connected", 2);
            }
        }
    }

}
