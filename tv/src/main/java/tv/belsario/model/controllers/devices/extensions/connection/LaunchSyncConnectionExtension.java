/*
 * Drives launch-and-connect as a chain. First it launches the app. When the app launches, it
 * reports progress and connects to the sync channel. When sync connects, it checks both flags and
 * reports combined success. Each step's callback is an anonymous class that forwards into the
 * inherited on* hooks, so the parents' metrics and duplicate guards apply to every outcome.
 * isReconnecting carries the reconnect flag from launchAndConnect to the later connectToSync call.
 */
package tv.belsario.model.controllers.devices.extensions.connection;

import java.util.HashMap;

import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * 
 * Performs the following sequence of steps
 * 
 * (a) Launches the app on the remote device (and passes an option indicating
 * that the receiver app was launched by the belsario sdk)
 * 
 * (b) Attempts to connect to the sync channel to talk to the remote device.
 *
 */
public class LaunchSyncConnectionExtension extends AppConnectionMetricsExtension {
	
	public static final String LOG_TAG = "LaunchSyncConnectionExtension";	
	
	/**
	 * Set on every launchAndConnect and read when the sync connection is started.
	 */
	public boolean isReconnecting = false;

    public LaunchSyncConnectionExtension(DeviceController deviceClient) {
        super(deviceClient);
    }
	
	@Override
	public void launchAndConnect(
			HashMap<String, String> options, 
			boolean isReconnect,
			IAppConnectionController.IAppConnectionCallback connectionCallback) {
		
		// Runs first so the flags are reset and the STARTED metric is logged before any launch
		// callback can fire.
		super.launchAndConnect(options, isReconnect, connectionCallback);
		
		isReconnecting = isReconnect;

		// [1] Attempt to launch app on device
		Logger.d(LOG_TAG, "L&S [1]: STARTING launch app");		
		// When options is non-null, the caller's own map receives the added entry; a null map is
		// replaced with a new empty one.
		HashMap<String, String> newOptions = options;
		if (newOptions == null)
			newOptions = new HashMap<String, String>();
		
		// "vzb"=y flag passed to the launched app
		newOptions.put("vzb", "y");
		
		// Launch outcomes are mapped onto the app-side hooks; progress reports from the launch
		// itself are ignored.
		launchApp(newOptions, isReconnect, new IAppConnectionController.IAppConnectionCallback() {

			@Override
			public void onProgressUpdate(int startProgress, String startMsg, int endProgress) {
			}
			
			@Override
			public void onConnectionSuccess() {
				Logger.d(LOG_TAG, "L&S [1]: SUCCESS with launch app!");
				onAppLaunchSuccess();
			}

			@Override
			public void onConnectionFailure(BelsarioError error) {
				Logger.w(LOG_TAG, "L&S [1]: FAILED with launch app!");
				onAppLaunchFailure(error);
			}
			
			@Override
			public void onDisconnection(BelsarioError error) {
				Logger.w(LOG_TAG, "L&S [1]: DISCONNECTION with launch app!");
				onAppLaunchDisconnection(error);
			}

		});
	}

	@Override
	public void onSyncConnectionSuccess() {
		// The parent call sets mIsSyncConnected, so it must run before the combined check.
		super.onSyncConnectionSuccess();
		verifyConnectionSuccess();
	}
	
	@Override
	public void onAppLaunchSuccess() {
		// Runs the parent first so mIsAppLaunched is already true when the sync connection later
		// succeeds and the flags are checked.
		super.onAppLaunchSuccess();
		final SyncChannelConfig channelId = getSyncChannelConfig();
		// [1] Report launch progress
		if(mConnectionCallback != null) {
			// Progress step 1 of 2: the app has launched and sync is next.
			mConnectionCallback.onProgressUpdate(1, "launched", 2);
		}
		// [2] Attempt to connect to sync on device
		Logger.d(LOG_TAG, String.format("L&S [2]: STARTING sync connect on channel=%s ...", channelId));
		// Sync outcomes are mapped onto the sync-side hooks; a success there leads on to
		// verifyConnectionSuccess.
		connectToSync(channelId, isReconnecting, new IChannelProvider.IChannelStatusCallback() {
			
			@Override
			public void onConnectionSuccess() {
				Logger.d(LOG_TAG, String.format("L&S [2]: SUCCESS with sync connect on channel=%s!", channelId));
				onSyncConnectionSuccess();
			}
			
			@Override
			public void onConnectionFailure(BelsarioError error) {
				Logger.w(LOG_TAG, String.format("L&S [2]: FAILED with sync connect on channel=%s", channelId));
				onSyncConnectionFailure(error);
			}
			
			@Override
			public void onDisconnection(BelsarioError error) {
				Logger.e(LOG_TAG, String.format("L&S [2]: DISCONNECTED from sync on channel=%s", channelId));
				onSyncDisconnection(error);
			}
		});
	}
	
	/**
	 * Reports combined success only when both flags are true; otherwise it just logs and waits.
	 * For example, app launched and sync connected leads to onAppAndSyncConnectionSuccess, whose
	 * own guard then stops a second delivery.
	 */
	public final void verifyConnectionSuccess() {
		if (mIsAppLaunched && mIsSyncConnected) {
			Logger.i(LOG_TAG, "L&S [3]: CONNECTION-SUCCESS! (both isAppLaunched and isSyncHelloReceived are true");
			onAppAndSyncConnectionSuccess();			
		} else {
			Logger.i(LOG_TAG, String.format("L&S [3]: STILL-CONNECTING! ... (isAppLaunched=%s isSyncHelloReceived=%s", mIsAppLaunched, mIsSyncConnected));
		}
	}
}
