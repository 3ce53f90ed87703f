/*
 * Tracks the two halves of a launch-and-connect operation, whether the remote app has launched and
 * whether the sync channel is connected, and funnels their outcomes into a single client callback.
 * launchAndConnect only resets state and stores the callback; subclasses start the real work and
 * then report through the on* hooks. Success and failure share one guard flag, so at most one of
 * them reaches the callback per launch. Disconnection has its own guard. When one side
 * disconnects, the other side is torn down before the callback is told.
 */
package tv.belsario.model.controllers.devices.extensions.connection;

import java.util.HashMap;

import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.model.controllers.devices.extensions.DeviceClientExtension;
import tv.belsario.model.controllers.services.sync.base.BaseSyncClient;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * AppConnectionExtension.java provides a simple decorator of the device client
 * and sync client APIs to aid the implementation of "launch and connect"
 * like operations.
 */
public class AppConnectionExtension extends DeviceClientExtension {

	
	public static final String LOG_TAG = "AppConnectionExtension";

	/**
	 * Set by onAppLaunchSuccess and cleared by launchAndConnect; subclasses read it together with
	 * mIsSyncConnected to decide whether both halves are up.
	 */
	public boolean mIsAppLaunched;
	public boolean mIsSyncConnected;
	/**
	 * Reconnect flag of the current launch, kept so later stages can read it after
	 * launchAndConnect returns.
	 */
	public boolean mIsReconnect;
	 
	/**
	 * Chooses which metrics event family subclasses log; set only through setIsVTVExtension and
	 * not reset by launchAndConnect.
	 */
	public boolean mIsVTVExtension;
	
	/**
	 * Shared guard: after success or failure has been delivered, any further success or failure
	 * call is logged as a duplicate and dropped until the next launchAndConnect.
	 */
	public boolean mSuccessOrFailureCallbackCalled;
	/**
	 * Separate guard, so one disconnection can still reach the callback after success has been
	 * delivered.
	 */
	public boolean mDisconnectCallbackCalled;
		
	public IAppConnectionController.IAppConnectionCallback mConnectionCallback;

    public AppConnectionExtension(DeviceController deviceClient) {
        super(deviceClient);
    }
	
	public void setIsVTVExtension(boolean isVTVExtension) { 
		mIsVTVExtension = isVTVExtension;
	}
	
	@Override
	public void launchAndConnect(
			HashMap<String, String> options,
			boolean isReconnect,
			IAppConnectionController.IAppConnectionCallback connectionCallback) {
		// Resetting every flag lets the same instance run a fresh launch; nothing is started here,
		// so overrides must call this first and then begin their own work.
		mIsAppLaunched = false;
		mIsSyncConnected = false;
		mIsReconnect = isReconnect;
		mSuccessOrFailureCallbackCalled = false;
		mDisconnectCallbackCalled = false;
		mConnectionCallback = connectionCallback;
	}

	@Override
	public void disconnect(boolean isStopVideo, String disconnectReason) {
		Logger.d(LOG_TAG, "Before stop video");
		// The parent disconnect runs first, then the sync channel is dropped, then the app is
		// unlaunched with the same reason.
		super.disconnect(isStopVideo, disconnectReason);
		Logger.d(LOG_TAG, "After stop video");
		disconnectFromSync();
		unLaunchApp(disconnectReason);
	}
	
	public void onAppLaunchSuccess() {
		mIsAppLaunched = true;
	}
	
	public void onSyncConnectionSuccess() {
		mIsSyncConnected = true;
	}
	
	public void onAppAndSyncConnectionSuccess() {
		
		// Stays empty when there is no sync client; it is used only in the log lines below.
		String channelId = "";
		BaseSyncClient syncVideoClient = getSyncVideoClient();
		if (syncVideoClient != null)
			channelId = syncVideoClient.getSyncChannelId();
		
		Logger.d(LOG_TAG, "*** ON SUCCESS callback " + channelId);
				
		// A null callback also lands in the else branch, so it is logged as a duplicate.
		if (mConnectionCallback != null && !mSuccessOrFailureCallbackCalled) {			
			
			Logger.d(LOG_TAG, "*** EXECUTING SUCCESS callback " + channelId);

			// The flag is set before the callback runs, so a success or failure raised from inside
			// the callback is ignored.
			mSuccessOrFailureCallbackCalled = true;
			mConnectionCallback.onConnectionSuccess();
		} else {
			Logger.w(LOG_TAG, "DUPLICATE SUCCESS callback ignored! " + channelId);
		}
	}
	
	public void onAppLaunchDisconnection(BelsarioError error) {
		if (mConnectionCallback != null && !mDisconnectCallbackCalled) {
			mDisconnectCallbackCalled = true;
			// The app side is gone, so the sync side is dropped before the client hears of it.
			disconnectFromSync();
			mConnectionCallback.onDisconnection(error);	
		} else {
			Logger.w(LOG_TAG, "DUPLICATE DISCONNECTION callback ignored!");
		}
	}
	
	public void onSyncDisconnection(BelsarioError error) {
		if (mConnectionCallback != null && !mDisconnectCallbackCalled) {
			mDisconnectCallbackCalled = true;
			// The sync side is gone, so the app is unlaunched with a fixed reason before the
			// callback runs.
			unLaunchApp("SCREEN_APP_DISCONNECTED");		
			mConnectionCallback.onDisconnection(error);
		} else {
			Logger.w(LOG_TAG, "DUPLICATE DISCONNECTION callback ignored!");
		}		
	}
	
	public void onAppLaunchFailure(BelsarioError error) {
		// The specific error is not passed on; the client receives the generic error built in
		// onAppOrSyncConnectionFailure.
		onAppOrSyncConnectionFailure();
	}
	
	public void onSyncConnectionFailure(BelsarioError error) { 
		onAppOrSyncConnectionFailure();
	}
		
	public void onAppOrSyncConnectionFailure() {		
		if (mConnectionCallback != null && !mSuccessOrFailureCallbackCalled) { 
			mSuccessOrFailureCallbackCalled = true;
			// The client is told of the failure before the app is unlaunched.
			mConnectionCallback.onConnectionFailure(BelsarioError.newError("GENERIC_ERROR","LaunchAndConnect connection failure!"));
			unLaunchApp("SCREEN_APP_CONNECTION_FAILURE");
		} else {
			Logger.w(LOG_TAG, "DUPLICATE FAILURE callback ignored!");			
		}
	}
}
