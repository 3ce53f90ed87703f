package tv.belsario.repackaged;

import java.util.HashMap;

import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Connection extension that monitors an established connection and reports
 * disconnections from the app and from sync to the registered callbacks.
 */
public class AppDisconnectionExtension extends BaseConnectionExtension {
    /**
     * Created per connection attempt; monitoring begins only after the connection succeeds.
     */
    private static final String TAG = "AppDisconnectionExtension";
    private DisconnectionMonitor monitor;
    private LaunchListeners.DisconnectionCallback disconnectionCallback;
    private IChannelProvider.IChannelStatusCallback statusCallback;

    public AppDisconnectionExtension(BaseController deviceController) {
        super(deviceController);
    }

    @Override
    protected void initMonitor() {
        monitor = new DisconnectionMonitor(this);
    }

    /**
     * Begin monitoring the connection to the app.
     */
    private void startMonitoring() {
        Logger.d(TAG, "start monitoring");
        // Routes the monitor's two kinds of detection to the handlers below.
        DisconnectionMonitor.DisconnectionListener disconnectionListener = new DisconnectionMonitor.DisconnectionListener() {
            // Called when app disconnection is detected
            @Override
            public void onAppDisconnection() {
                handleAppDisconnection();
            }
            // Called when sync disconnection is detected
            @Override
            public void onSyncDisconnection() {
                handleSyncDisconnection();
            }
        };
        // Tell the monitor class where to send notifications
        monitor.start(disconnectionListener);
    }

    /**
     * Handle a detected disconnection of the app.
     */
    private void handleAppDisconnection() {
        Logger.w(TAG, "Monitoring detected disconnection from app");
        // If the callback is set then notify it
        if (this.disconnectionCallback != null) {
            // The callback is cleared after one notification, so later detections are ignored
            // until startSession stores a new one.
            this.disconnectionCallback.onDisconnection(
                BelsarioError.newError("EXCEEDED_TIMEOUT", "Connection timed out"));
            // Don't send multiple disconnects
            this.disconnectionCallback = null;
        }
    }

    /**
     * Handle a detected disconnection of sync.
     */
    private void handleSyncDisconnection() {
        Logger.w(TAG, "Monitoring detected disconnection from sync");
        // If the callback is set then notify it
        if (this.statusCallback != null) {
            // Tell sync to disconnect
            SyncManager.getInstance().disconnect();
            // Tell the consumer
            this.statusCallback.onDisconnection(
                BelsarioError.newError("EXCEEDED_TIMEOUT", "Connection timed out"));
            // Don't send multiple disconnects
            this.statusCallback = null;
        }
    }

    @Override
    public boolean startSession(HashMap<String, String> launchConfig, boolean gracefullyIfAlreadyExists, LaunchListeners.DisconnectionCallback disconnectionCallback) {
        boolean started = super.startSession(launchConfig, gracefullyIfAlreadyExists, disconnectionCallback);
        // Keep the callback to notify it of a detected app disconnection
        this.disconnectionCallback = disconnectionCallback;
        return started;
    }

    @Override
    public void connect(SyncChannelConfig config, boolean playerStarted, IChannelProvider.IChannelStatusCallback channelStatusCallback) {
        // Wraps the consumer callback so the monitor starts before the consumer hears of success.
        // Failure and disconnection pass straight through.
        super.connect(config, playerStarted, new IChannelProvider.IChannelStatusCallback() {
            @Override
            public void onConnectionSuccess() {
                // Start the disconnection monitor
                startMonitoring();
                // Resume consumer connection callbacks
                channelStatusCallback.onConnectionSuccess();
            }

            @Override
            public void onConnectionFailure(BelsarioError belsarioError) {
                channelStatusCallback.onConnectionFailure(belsarioError);
            }

            @Override
            public void onDisconnection(BelsarioError belsarioError) {
                channelStatusCallback.onDisconnection(belsarioError);
            }
        });
        // Kept so a sync disconnection found by the monitor can reach the consumer.
        this.statusCallback = channelStatusCallback;
    }

    @Override
    public void stopMonitoring() {
        // Base monitoring stops first, then the disconnection monitor.
        super.stopMonitoring();
        // Stop the disconnection monitor
        monitor.stop();
    }

}
