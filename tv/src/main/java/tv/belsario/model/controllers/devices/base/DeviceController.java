/*
 * Gives device controllers a default flow built on sync channels. It resolves the app id and sync
 * channel configuration for the device, enriches that configuration with device data, and connects
 * or disconnects the inherited sync client. getSyncChannelConfig prefers the cloud config for the
 * device type and falls back to a default channel config. It then fills the config through
 * getSyncChannelConfigData via a provider callback. App-running checks and launching are left to
 * subclasses; the defaults here fail or handle only connect-only requests.
 */
package tv.belsario.model.controllers.devices.base;

import androidx.annotation.NonNull;

import java.util.HashMap;

import tv.belsario.config.api.ConfigHelper;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.channel.factory.SyncChannelConfigFactory;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class DeviceController extends AbstractDeviceController {

	public final String LOG_TAG = getClass().getSimpleName();

	/**
	 * Supplies per-device screen configs and the global app id to getAppID; the second constructor
	 * lets callers pass their own instance instead of the singleton.
	 */
	public final ConfigManager configManager;

	public DeviceController(DeviceInstance deviceInstance) {
		super(deviceInstance);
		configManager = ConfigManager.getInstance();
	}

	public DeviceController(DeviceInstance deviceInstance, ConfigManager mgr) {
		super(deviceInstance);
		configManager = mgr;
	}

	public void isAnyAppRunning(ICommandCallback<Boolean> callback) {
		// Unless a subclass overrides these, both checks report the same failure, because
		// isAppRunning fails by default.
		isAppRunning(callback);
	}

	public void isAppRunning(ICommandCallback<Boolean> callback) {
		callback.onFailure(BelsarioError.newError("ABSTRACT_METHOD_NOT_IMPLEMENTED"));
	}

	// ---------------------------------------------------------
	// Device Lifecycle Methods
	// ---------------------------------------------------------

	public boolean launchApp(HashMap<String, String> data, boolean onlyConnect, IAppConnectionController.IAppConnectionCallback callback) {
		Logger.v(LOG_TAG, "launchApp()");

		if (onlyConnect) {
			// Implementing controllers need to override this method,
			// if they have to take some action on onlyConnect

			// invoke the callback immediately as this is just a connect
			callback.onConnectionSuccess();
			return true;
		}

		// For a real launch the default neither launches anything nor invokes the callback; a
		// return of false tells the caller that nothing was done.
		return false;
	}

	public void unLaunchApp(String exitReason) {
		Logger.v(LOG_TAG, "unLaunchApp()");

		// Does nothing by default; implementing controllers override this when they can unlaunch the app.
	}

	// ---------------------------------------------------------
	//  Sync Methods
	// ---------------------------------------------------------

	public void connectToSync(final SyncChannelConfig syncChannelConfig, boolean onlyConnect, IChannelProvider.IChannelStatusCallback callback) {
		Logger.v(LOG_TAG, "connectFromSync() " + syncChannelConfig);
		// The channel is labelled with getChannelAlias, and callback receives the channel status
		// from the sync client.
		mSyncVideoClient.connect(syncChannelConfig, getChannelAlias(), onlyConnect, callback);
	}

	public void disconnectFromSync() {
		Logger.v(LOG_TAG, "disconnectFromSync()");
		mSyncVideoClient.disconnect();
	}

	public SyncChannelConfig getSyncChannelConfig() {
		return getSyncChannelConfig(getAppID());
	}

	public SyncChannelConfig getSyncChannelConfig(String appId) {
		SyncChannelConfig syncChannelConfig = getSyncChannelCloudConfig();
		// A cloud config that is missing or fails isValid is replaced by the default before
		// enrichment, so enrichment always works on whichever of the two was chosen.
		if (syncChannelConfig == null || !syncChannelConfig.isValid()) {
			syncChannelConfig = getDefaultSyncChannelConfig();
		}
		syncChannelConfig = getEnrichedSyncChannelConfig(syncChannelConfig, appId);
		return syncChannelConfig;
	}

	public SyncChannelConfig getDefaultSyncChannelConfig() {
		// The two parts of this string match the ext_ip and int_ip keys that
		// getSyncChannelConfigData fills.
		return SyncChannelConfigFactory.createPubnubChannelConfig("ext_ip:int_ip");
	}

	// get Channel config data
	public HashMap<String, String> getSyncChannelConfigData(String appId) {
		HashMap<String, String> syncChannelConfigData = new HashMap<>();
		// If any lookup throws, the entries put before it stay in the map and this partly filled
		// map is returned, so enrichment can run with keys missing.
		try {
			syncChannelConfigData.put("int_ip", mDeviceInstance.getRealIP());
			syncChannelConfigData.put("serial_number", mDeviceInstance.mSerialNumber);
			syncChannelConfigData.put("friendly_name", mDeviceInstance.mFriendlyName);
			syncChannelConfigData.put("device_id", mDeviceInstance.mBelsarioUniqueDeviceID);
			syncChannelConfigData.put("app_id", appId);
			// Unlike the other keys, this key keeps its angle brackets.
			syncChannelConfigData.put("<ws_base_url>", mDeviceInstance.serviceURLWithoutScheme);
			syncChannelConfigData.put("device_type", mDeviceInstance.getDeviceType().toString());
			String external_ip = ConfigManager.getInstance().getExternalIPV4Address();
			syncChannelConfigData.put("ext_ip", external_ip);
		} catch (Exception e) {
			Logger.e(LOG_TAG, "Failed to provide enrichment data, " + e.getMessage());
		}
		return syncChannelConfigData;
	}

	public String getAppID() {
		String appId = "";
		try {
			ScreenDeviceConfig config = configManager.getScreenDeviceConfig(mDeviceInstance.getDeviceType().mConfigName);
			// A screen config with a non-empty target app id wins; a null config, a null id or an
			// empty id falls back to configManager.getAppID(). Any exception returns the initial
			// empty value.
			if (config != null && config.mTargetAppId != null && !config.mTargetAppId.isEmpty()) {
				appId = config.mTargetAppId;
			} else {
				appId = configManager.getAppID();
			}
		} catch (Exception e) {
			Logger.e(LOG_TAG, "Error getting AppId: " + e.getLocalizedMessage());
		}
		return appId;
	}

	public String getChannelAlias() {
		String channelAlias;
		// Example with friendly name Den: an app device gets "APP Channel [Den]", and a receiver
		// with applets gets "RECEIVER_WITH_APPLETS Channel [Den]" unless its app id is the one
		// mapped to VGA.
		if (ConfigHelper.Companion.isTargetAppReceiverWithApplets(mDeviceInstance.getDeviceType().mConfigName)) {
			// If we are sending VGA appId, set the channel name as VGA channel.
			channelAlias = String.format((getAppID().equals("vzb0000000") ? "VGA" : "RECEIVER_WITH_APPLETS") + " Channel [%s]", this.mDeviceInstance.mFriendlyName);
		} else {
			channelAlias = String.format("APP Channel [%s]", this.mDeviceInstance.mFriendlyName);
		}
		return channelAlias;
	}

	// get the Channel config from the cloud
	public final SyncChannelConfig getSyncChannelCloudConfig() {
		SyncChannelConfig syncChannelConfig = null;
		try {
			// A missing screen config makes the getSyncChannelConfig call throw; the catch turns
			// that into null, which getSyncChannelConfig answers by using the default config.
			ScreenDeviceConfig config = ConfigManager.getInstance().getScreenDeviceConfig(mDeviceInstance.getDeviceType().mConfigName);
			syncChannelConfig = config.getSyncChannelConfig();
		} catch (Exception e) {
			Logger.e(LOG_TAG, "Failed to enrich the channel id" + e.getMessage());
		}
		return syncChannelConfig;
	}

	// enrich the Channel config
	public final SyncChannelConfig getEnrichedSyncChannelConfig(SyncChannelConfig syncChannelConfig, String appId) {
		SyncChannelConfigFactory syncChannelConfigFactory = new SyncChannelConfigFactory();
		// The anonymous provider captures appId, so the device data map is built only when the
		// factory asks for it through getData.
		SyncChannelConfig enrichedSyncChannelConfig = syncChannelConfigFactory.getEnrichedSyncChannelConfig(syncChannelConfig, new SyncChannelConfigFactory.ChannelConfigDataProvider() {
			@NonNull
			@Override
			public HashMap<String, String> getData() {
				return getSyncChannelConfigData(appId);
			}
		});
		return enrichedSyncChannelConfig;
	}
}
