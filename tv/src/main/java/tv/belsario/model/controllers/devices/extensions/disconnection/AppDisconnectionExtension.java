/*
 * Adds disconnection monitoring to a device controller's app launch and sync connection. The
 * launch and sync callbacks are remembered, and once a sync connection succeeds a
 * DisconnectionMonitor is started. When the monitor reports the app or sync as lost, the matching
 * remembered callback gets an EXCEEDED_TIMEOUT disconnection error. extend must run before a sync
 * success or disconnectFromSync, since both use mMonitor.
 */
package tv.belsario.model.controllers.devices.extensions.disconnection;

import java.util.HashMap;

import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.model.controllers.devices.extensions.DeviceClientExtension;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class AppDisconnectionExtension extends DeviceClientExtension {

    // ----------------------------------------------------------------------
    //
    // Constants
    //
    // ----------------------------------------------------------------------

    static public final String LOG_TAG = "AppDisconnectionExtension";

    // ----------------------------------------------------------------------
    //
    // Fields
    //
    // ----------------------------------------------------------------------

    public DisconnectionMonitor mMonitor;
    /**
     * Each stored callback is cleared after the monitor reports a loss through it, so a loss is
     * reported at most once per stored callback; a new launchApp or connectToSync call stores a
     * fresh one.
     */
    public IAppConnectionController.IAppConnectionCallback mAppConnectionCallback;
    public IChannelProvider.IChannelStatusCallback mSyncConnectionCallback;

    // ----------------------------------------------------------------------
    //
    // Life Cycle
    //
    // ----------------------------------------------------------------------

    public AppDisconnectionExtension(DeviceController deviceClient) {
        super(deviceClient);
    }

    @Override
    public void extend() {
        // Created here and not in the constructor, so mMonitor stays null until extend is called.
        mMonitor = new DisconnectionMonitor(this);
    }

    // ----------------------------------------------------------------------
    //
    // Overridings
    //
    // ----------------------------------------------------------------------

    @Override
    public boolean launchApp(HashMap<String, String> parameters,
                             boolean waitForInstall,
                             IAppConnectionController.IAppConnectionCallback callback) {
        // The callback is stored whether or not the launch call returned true.
        boolean launched = super.launchApp(parameters, waitForInstall, callback);
        // Kept so that an app loss found by the monitor can be reported.
        mAppConnectionCallback = callback;
        return launched;
    }

    @Override
    public void connectToSync(final SyncChannelConfig channel, final boolean isLaunch, final IChannelProvider.IChannelStatusCallback callback) {
        // The caller's callback is wrapped so that monitoring starts on success; failure and
        // disconnection pass through unchanged, and no monitoring starts on failure.
        super.connectToSync(channel, isLaunch, new IChannelProvider.IChannelStatusCallback() {
            @Override
            public void onConnectionSuccess() {
                // Monitoring starts before the caller learns of success, so the monitor is already
                // running when the caller's success code runs.
                startMonitoringConnection();
                callback.onConnectionSuccess();
            }

            @Override
            public void onConnectionFailure(BelsarioError error) {
                callback.onConnectionFailure(error);
            }

            @Override
            public void onDisconnection(BelsarioError error) {
                callback.onDisconnection(error);
            }
        });
        // The original callback, not the wrapper, is kept for reporting monitor-detected losses.
        mSyncConnectionCallback = callback;
    }

    @Override
    public void disconnectFromSync() {
        super.disconnectFromSync();
        mMonitor.stopMonitoring();
    }

    // ----------------------------------------------------------------------
    //
    // Connection Monitoring
    //
    // ----------------------------------------------------------------------

    public final void startMonitoringConnection() {
        Logger.d(LOG_TAG, "start monitoring");
        mMonitor.startMonitoring(new DisconnectionMonitor.DisconnectionListener() {

            @Override
            public void onAppDisconnected() {
                onAppMonitorDisconnected();
            }

            @Override
            public void onSyncDisconnected() {
                onSyncMonitorDisconnected();
            }
        });
    }

    // ------------------------------------------------------------------------
    //
    // Callbacks
    //
    // ------------------------------------------------------------------------

    public final void onAppMonitorDisconnected() {
        Logger.w(LOG_TAG, "Monitoring detected disconnection from app");
        if (mAppConnectionCallback != null) {
            mAppConnectionCallback.onDisconnection(BelsarioError.newError("EXCEEDED_TIMEOUT", "Connection timed out"));
            mAppConnectionCallback = null;
        }
    }

    public final void onSyncMonitorDisconnected() {
        Logger.w(LOG_TAG, "Monitoring detected disconnection from sync");
        if (mSyncConnectionCallback != null) {
            // The sync video client is disconnected before the callback is told, so the caller
            // receives the error only after that connection has been closed.
            mExtendedDeviceClient.getSyncVideoClient().disconnect();
            mSyncConnectionCallback.onDisconnection(BelsarioError.newError("EXCEEDED_TIMEOUT", "Connection timed out"));
            mSyncConnectionCallback = null;
        }
    }
}
