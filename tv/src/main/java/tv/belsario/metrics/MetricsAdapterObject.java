/*
 * Forwards SDK events such as session entry, deep links, stage timings, new views and device
 * discovery to an IMetrics sink, attaching the device, video, network and environment properties
 * for each one. Each public event method creates a Builder, chains append calls that write keys
 * into one MetricsProperties, and passes the result to log, which forwards it only while the
 * adapter has a metrics sink and is enabled. The Builder reads the context, device cache and
 * session models from static fields that the adapter constructor sets, so an adapter must be
 * constructed before any Builder is used, and the most recently constructed adapter supplies those
 * values to every Builder. The Builder also keeps the last entry point in a static field, so it
 * reappears as a default in events built afterwards.
 */
package tv.belsario.metrics;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;

import tv.belsario.BuildConfig;
import tv.belsario.api.VideoMetadata;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.controller.IDUtils;
import tv.belsario.core.VideoInfo;
import tv.belsario.environment.Environment;
import tv.belsario.model.controllers.devices.base.AbstractDeviceController;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.sdkutils.UiUtils;
import tv.belsario.ui.workflows.common.entryPoint.EntryPointManager.EntryPoint;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * MetricsAdapterObject performs the following functions:
 * - Passes events from the SDK to the Belsario Metrics library
 * - Adds device, video and environment properties to each logged event
 */

@SuppressWarnings("unused")
public class MetricsAdapterObject {

    public static final String LOG_TAG = "tv.belsario.metrics.MetricsAdapterObject";

    /**
     * Gate checked by log; starts false under the production constructor, so nothing is forwarded
     * until enable is called.
     */
    public boolean mEnabled = false;

    /**
     * Static so the nested static Builder can read it for permission checks, screen type and
     * geolocation; every construction overwrites it.
     */
    public static Context mContext;

    /**
     * Shared with Builder like mContext: the selected device, cache counts and device lists in
     * each event come from whichever adapter instance was constructed last.
     */
    public static CurrentDeviceModel mDeviceModel;
    public static CurrentVideoModel mVideoModel;
    public static DeviceCache mDeviceCache;

    /**
     * Metrics sink that receives every forwarded event; log treats null as not initialised and
     * drops the event.
     */
    public IMetrics mMetrics = null;

    /**
     * Initialize Belsario analytics.
     *
     * @param context         SDK context
     * @param configManager   instance of ConfigManager
     * @param deviceCache     instance of DeviceCache
     * @param currentDevice   instance of CurrentDeviceModel
     * @param currentPlayback instance of CurrentVideoModel
     */
    public MetricsAdapterObject(@NonNull Context context,
                                @NonNull ConfigManager configManager,
                                @NonNull DeviceCache deviceCache,
                                @NonNull CurrentDeviceModel currentDevice,
                                @NonNull CurrentVideoModel currentPlayback) {

        // These static assignments must happen before any event method runs, since each event
        // method builds a Builder that reads them in its constructor and append calls.
        mContext = context;

        // The production constructor creates the metrics sink itself but leaves mEnabled false, so
        // the caller must call enable before events are forwarded.
        mMetrics = new BelsarioMetrics(context, configManager);

        mDeviceCache = deviceCache;
        mDeviceModel = currentDevice;
        mVideoModel = currentPlayback;

    }

    /**
     * Injects a ready IMetrics instead of creating one from a ConfigManager, and enables
     * forwarding immediately.
     */
    @VisibleForTesting
    public MetricsAdapterObject(@NonNull Context context,
                                @NonNull IMetrics belsarioMetrics,
                                @NonNull DeviceCache deviceCache,
                                @NonNull CurrentDeviceModel currentDevice,
                                @NonNull CurrentVideoModel currentPlayback) {
        mEnabled = true;

        mContext = context;
        mMetrics = belsarioMetrics;

        mDeviceCache = deviceCache;
        mDeviceModel = currentDevice;
        mVideoModel = currentPlayback;
    }

    /**
     * Turns forwarding on; events logged while disabled are dropped, not queued.
     */
    public void enable() {
        mEnabled = true;
    }

    public void disable() {
        mEnabled = false;
    }


    /** ------------------------------------------------------------------------
     *
     * Session
     *
     * ------------------------------------------------------------------------*/

    public void vzbLinkReceived(String guid, String sourceApplication, String remoteSessionID, String remoteReferrer) {
        // Every screen-device field is captured at the moment the link arrives; the deep-link
        // values are appended last and each empty or null argument becomes UNKNOWN.
        MetricsProperties properties = new MetricsAdapterObject.Builder()
                .appendIsAllowedScreenDeviceAvailable()
                .appendIsAnyScreenDeviceAvailable()
                .appendIsScreenDeviceSelected()
                .appendSelectedScreenDevice()
                .appendAllowedScreenDevicesList()
                .appendAllScreenDevicesList()
                .appendDeepLinkInfo(guid, sourceApplication, remoteSessionID, remoteReferrer)
                .build();
        log(MetricsEvent.VZB_LINK_RECEIVED, properties);
    }

    public void sdkEntry(VideoInfo videoInfo, EntryPoint entryPoint) {
        // appendEntryPoint also stores the entry point in the Builder's static field, so later
        // events built by any Builder carry this entry point as their default SDK_ENTRY_POINT.
        MetricsProperties properties = new MetricsAdapterObject.Builder()
                .appendEntryPoint(entryPoint)
                .appendIsAllowedScreenDeviceAvailable()
                .appendIsAnyScreenDeviceAvailable()
                .appendIsScreenDeviceSelected()
                .appendSelectedScreenDevice()
                .appendAllowedScreenDevicesList()
                .appendAllScreenDevicesList()
                .appendVideoInfo(videoInfo)
                .build();
        log(MetricsEvent.SDK_ENTRY_POINT, properties);
    }

    public void deviceSelectionCardShown() {
        // Uses the requested video rather than the current one, since at this point playback on a
        // screen has not started.
        MetricsProperties properties = new MetricsAdapterObject.Builder()
                .appendIsAllowedScreenDeviceAvailable()
                .appendIsAnyScreenDeviceAvailable()
                .appendIsScreenDeviceSelected()
                .appendSelectedScreenDevice()
                .appendAllowedScreenDevicesList()
                .appendAllScreenDevicesList()
                .appendRequestedVideoInfo()
                .build();
        log(MetricsEvent.DEVICE_SELECTION_CARD_SHOWN, properties);
    }

    public void deviceSelected() {
        // Same property set as the selection card event, captured after the selection so the
        // selected-device fields reflect the new choice.
        MetricsProperties properties = new MetricsAdapterObject.Builder()
                .appendIsAllowedScreenDeviceAvailable()
                .appendIsAnyScreenDeviceAvailable()
                .appendIsScreenDeviceSelected()
                .appendSelectedScreenDevice()
                .appendAllowedScreenDevicesList()
                .appendAllScreenDevicesList()
                .appendRequestedVideoInfo()
                .build();
        log(MetricsEvent.DEVICE_SELECTED, properties);
    }

    public void logStage(@NonNull MetricsEvent stage, long stageTime, long totalTime, MetricsProperties extraProps) {

        // extraProps is merged after the device fields and before the stage timings, so the timing
        // keys are written last; a null extraProps adds nothing.
        MetricsProperties properties = new MetricsAdapterObject.Builder()
                .appendIsAllowedScreenDeviceAvailable()
                .appendIsAnyScreenDeviceAvailable()
                .appendIsScreenDeviceSelected()
                .appendSelectedScreenDevice()
                .appendAllowedScreenDevicesList()
                .appendAllScreenDevicesList()
                .append(extraProps)
                .append(MetricsProperties.Key.PREVIOUS_STAGE_TIME, stageTime)
                .append(MetricsProperties.Key.TOTAL_STAGE_TIME, totalTime)
                .build();

        log(stage, properties);
    }

    public void logStage(@NonNull MetricsEvent stage, long stageTime, long totalTime) {
        // Convenience overload with no extra properties.
        logStage(stage, stageTime, totalTime, null);
    }

    public void logStageFailure(@NonNull MetricsEvent sdkFailure,
                                @NonNull MetricsEvent currentStage,
                                long currentStageTime,
                                long totalTime,
                                @Nullable BelsarioError error)
    {
        // Failures carry the literal cancellation value NONE and the error, whose text becomes
        // FAILURE_VALUE.
        logStageCancelledOrFailure(sdkFailure, currentStage, currentStageTime, totalTime, "NONE", error);
    }

    public void logStageCancelled(@NonNull MetricsEvent sdkCancelled, @NonNull MetricsEvent currentStage,
                                  long currentStageTime, long totalTime, @NonNull String cancellationValue)
    {
        // Cancellations pass a null error, so FAILURE_VALUE falls back to Key.NONE.
        logStageCancelledOrFailure(sdkCancelled, currentStage, currentStageTime, totalTime, cancellationValue, null);
    }

    public void logStageCancelledOrFailure(@NonNull MetricsEvent sdkStatus,
                                           @NonNull MetricsEvent currentStage,
                                           long currentStageTime,
                                           long totalTime,
                                           @Nullable String cancellationValue,
                                           @Nullable BelsarioError error) {
        // Shared path for both outcomes: the status event is the one logged, while the stage it
        // interrupted is stored as CURRENT_STAGE with its elapsed time and the total time.
        MetricsProperties properties = new MetricsAdapterObject.Builder()
                .appendIsAllowedScreenDeviceAvailable()
                .appendIsAnyScreenDeviceAvailable()
                .appendIsScreenDeviceSelected()
                .appendSelectedScreenDevice()
                .appendAllowedScreenDevicesList()
                .appendAllScreenDevicesList()
                .append(MetricsProperties.Key.CURRENT_STAGE, currentStage)
                .append(MetricsProperties.Key.CURRENT_STAGE_TIME, currentStageTime)
                .append(MetricsProperties.Key.TOTAL_STAGE_TIME, totalTime)
                .append(MetricsProperties.Key.CANCELLATION_VALUE, cancellationValue)
                .append(MetricsProperties.Key.FAILURE_VALUE, error != null ? error.getError() : MetricsProperties.Key.NONE)
                .build();
        log(sdkStatus, properties);
    }

    /** ------------------------------------------------------------------------
     *
     * New Views
     *
     * ------------------------------------------------------------------------*/

    public void newTVView(VideoInfo videoInfo) {
        // Logs the given video directly; a null videoInfo yields UNKNOWN for id, title and live
        // flag.
        MetricsProperties properties = new MetricsAdapterObject.Builder()
                .appendIsAllowedScreenDeviceAvailable()
                .appendIsAnyScreenDeviceAvailable()
                .appendIsScreenDeviceSelected()
                .appendSelectedScreenDevice()
                .appendAllowedScreenDevicesList()
                .appendAllScreenDevicesList()
                .appendVideoInfo(videoInfo)
                .build();
        log(MetricsEvent.NEW_TV_VIEW, properties);
    }

    public void newMobileView(VideoInfo videoInfo) {
       // Defaults VIA_SMART_PLAY to true; the app-object overload below passes false.
       newMobileView(videoInfo, true);
    }

    public final void newMobileView(VideoInfo videoInfo, boolean isViaSmartPlay) {
        MetricsProperties properties = new MetricsAdapterObject.Builder()
                .appendIsAllowedScreenDeviceAvailable()
                .appendIsAnyScreenDeviceAvailable()
                .appendIsScreenDeviceSelected()
                .appendSelectedScreenDevice()
                .appendAllowedScreenDevicesList()
                .appendAllScreenDevicesList()
                .appendVideoInfo(videoInfo)
                .append(MetricsProperties.Key.VIA_SMART_PLAY, isViaSmartPlay)
                .build();
        log(MetricsEvent.NEW_MOBILE_VIEW, properties);
    }

    /**
     * Logs nothing synchronously: the event is sent from the metadata callback, so the title and
     * live flag are read only after the fetch completes.
     */
    public void newMobileView(Object appVideoObject) {
        VideoInfo videoInfo = new VideoInfo();
        videoInfo.setAppVideoObject(appVideoObject);
        videoInfo.fetchMetadata(new ICommandCallback<VideoMetadata>() {
            @Override
            public void onSuccess(VideoMetadata data) {
                // Passes false for VIA_SMART_PLAY because this path starts from an app's own video
                // object.
                newMobileView(videoInfo, false);
            }

            @Override
            public void onFailure(BelsarioError error) {
                // On a metadata failure the view is dropped entirely rather than logged with
                // UNKNOWN values.
                Logger.w(LOG_TAG, "Not logging new mobile view. Got error while trying to fetch metadata for " + appVideoObject);
            }
        });
    }

    /** ------------------------------------------------------------------------
     *
     * Device Discovery
     *
     * ------------------------------------------------------------------------*/

    public void deviceDiscoveryStarted() {
        // The network BSSID is used as distinct_id, so discovery start and update events are
        // attributed to the current network rather than to a device.
        String bssid = Environment.getNetworkInfo().getBssid();
        MetricsProperties properties = new MetricsAdapterObject.Builder()
                .append(MetricsProperties.Key.distinct_id, bssid)
                .build();

        log(MetricsEvent.DEVICE_DISCOVERY_STARTED, properties);
    }

    public void deviceDiscoveryUpdated() {
        String bssid = Environment.getNetworkInfo().getBssid();
        MetricsProperties properties = new MetricsAdapterObject.Builder()
                .append(MetricsProperties.Key.distinct_id, bssid)
                .build();

        log(MetricsEvent.DEVICE_DISCOVERY_UPDATED, properties);
    }

    /**
     * Logs DEVICE_DISCOVERED for a device at most a configured number of times, either
     * synchronously or from an app-install check callback.
     */
    public void newDeviceDiscovered(DeviceInstance deviceInstance) {

        if (deviceInstance == null) {
            return;
        }

        // Limit comes from feature config, 3 when unset; the count lives on the DeviceInstance, so
        // a recreated instance starts again at zero.
        long deviceDiscoveredEventLimit = ConfigManager.getInstance().getFeatureIntegerConfig("metricsParams.deviceDiscoveredEventLimit", 3);
        if ( deviceInstance.mDeviceDiscoveredEventCount >= deviceDiscoveredEventLimit ) {
            Logger.v(LOG_TAG, "Not logging device discovered. Exceeds per device limit = " + deviceDiscoveredEventLimit);
            return;
        }
        // Incremented before any further checks, so skipped or asynchronous cases still use up the
        // quota; with limit 3, counts 0, 1 and 2 log and the fourth call stops here.
        deviceInstance.mDeviceDiscoveredEventCount++;

        // WAN and Wi-Fi devices also emit a discovery-updated event before their own discovered
        // event.
        if (DeviceType.WAN_DEVICE == deviceInstance.mBelsarioDeviceType ||
                DeviceType.WIFI_DEVICE == deviceInstance.mBelsarioDeviceType)
            deviceDiscoveryUpdated();

        final MetricsProperties properties = new MetricsAdapterObject.Builder()
                .appendDevice(deviceInstance)
                .appendRemoteFriendlyName()
                .build();

        // Placeholders so every DEVICE_DISCOVERED event carries these three keys even when the
        // device is not examined further below.
        properties.put(MetricsProperties.Key.VZB_SCREEN_APP_ID, "UNKNOWN");
        properties.put(MetricsProperties.Key.SCREEN_REQUIRES_APP_INSTALL, "UNKNOWN");
        properties.put(MetricsProperties.Key.SCREEN_APP_INSTALLED, "UNKNOWN");

        boolean loggingDeviceDiscoveredEvent = false;

        final AbstractDeviceController deviceController = deviceInstance.mDeviceController;

        // When any condition fails, the placeholders stay UNKNOWN and the event is logged
        // synchronously at the end.
        if (
                // skip devices of unknown type
                !deviceInstance.getDeviceType().equals(DeviceType.UNKNOWN) &&
                        // skip devices not allowed by config
                        deviceInstance.isAllowedByConfig() &&
                        // do not track if controller is unavailable
                        deviceController != null) {

            // App install requirement
            boolean needsAppInstall = deviceController.requiresAppInstall();
            properties.put(MetricsProperties.Key.SCREEN_REQUIRES_APP_INSTALL, needsAppInstall);

            // Belsario app ID
            String belsarioAppId = "UNKNOWN";
            // An empty app id is reported as UNKNOWN instead of an empty string.
            if (!deviceController.getAppID().isEmpty()) {
                belsarioAppId = deviceController.getAppID();
            }
            properties.put(MetricsProperties.Key.VZB_SCREEN_APP_ID, belsarioAppId);

            // App installation; the event is logged once the check completes
            if (needsAppInstall) {

                // Set before the asynchronous call so the synchronous log at the end is skipped
                // and the event is logged exactly once, from the callback.
                loggingDeviceDiscoveredEvent = true;

                // The callback adds to the same properties object built above, which the enclosing
                // method no longer touches after this call.
                deviceController.isAppInstalled(new ICommandCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean isInstalled) {
                        properties.put(MetricsProperties.Key.SCREEN_APP_INSTALLED, isInstalled);
                        MetricsAdapterObject.this.log(MetricsEvent.DEVICE_DISCOVERED, properties);
                    }

                    @Override
                    public void onFailure(BelsarioError error) {
                        // A failed install check is reported as not installed, so the event is
                        // still logged.
                        properties.put(MetricsProperties.Key.SCREEN_APP_INSTALLED, false);
                        MetricsAdapterObject.this.log(MetricsEvent.DEVICE_DISCOVERED, properties);
                    }
                });
            }
        }

        // Reached for unknown-type, disallowed or controller-less devices, and for devices that do
        // not need an app install.
        if (!loggingDeviceDiscoveredEvent) {

            MetricsAdapterObject.this.log(MetricsEvent.DEVICE_DISCOVERED, properties);
        }
    }

    /** ------------------------------------------------------------------------
     *
     * Helper Methods
     *
     * ------------------------------------------------------------------------*/

    public final void log(@NonNull MetricsEvent event, MetricsProperties properties) {
        // The failure template takes three arguments and the success template one; each branch
        // formats only its own template.
        String template = "Failed to log %s event.\nStatus: initialized = %s, enabled = %s";

        // Both a sink and the enabled flag are required; for example a constructed but not enabled
        // adapter logs initialized = true, enabled = false and drops the event.
        if (mMetrics != null && mEnabled) {
            template = "Logging %s event";
            Logger.d(LOG_TAG, String.format(template, event.name()));
            mMetrics.log(event, properties);
        } else {
            Logger.d(LOG_TAG, String.format(template, event.name(), mMetrics != null, mEnabled));
        }
    }

    /**
     * Builder class to aggregate properties for metrics calls.
     */
    public static class Builder {

        /**
         * One properties object per Builder; build returns it directly, so values put into it
         * afterwards still reach the logged event.
         */
        public MetricsProperties mProperties;
        /**
         * Created lazily by appendGeoLocation on the first call, which the constructor makes, so
         * each Builder gets its own provider.
         */
        public GeoProvider mGeoProvider;
        /**
         * Static, so the entry point last passed to appendEntryPoint becomes the default for all
         * later Builders; UNKNOWN until the first one is set.
         */
        public static EntryPoint mEntryPoint = EntryPoint.UNKNOWN;

        /**
         * Defaults, geolocation and time zone are added to every event, and any append called
         * later can overwrite these keys.
         */
        public Builder() {
            mProperties = new MetricsProperties();
            appendDefaults();
            appendGeoLocation();
            appendTimeZone();
        }

        public Builder append(@NonNull MetricsProperties.Key key, Object obj) {
            mProperties.put(key, obj);
            return this;
        }

        /**
         * Copies only entries whose key string matches a Key constant name; a non-matching key
         * makes valueOf throw, is logged and is skipped, and the remaining keys are still copied.
         */
        public Builder append(MetricsProperties properties) {

            if (properties == null) return this;

            Iterator<?> keys = properties.getProperties().keys();

            while( keys.hasNext() ){
                try {
                    String key = (String) keys.next();
                    Object value = properties.getProperties().get(key);
                    mProperties.put(MetricsProperties.Key.valueOf(key), value);

                } catch (Exception e) {
                    Logger.w(LOG_TAG, e.getLocalizedMessage());
                }
            }
            return this;
        }

        public Builder appendRemoteFriendlyName() {
            // Falls back to this device name when the permission is missing or the adapter lookup
            // throws.
            String friendlyName = IDUtils.getMyDeviceName();
            try {
                // Without the BLUETOOTH permission reading the adapter name is not attempted;
                // getDefaultAdapter returns null on hardware without Bluetooth, and the resulting
                // exception is caught below, keeping the fallback name.
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED) {
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    friendlyName = bluetoothAdapter.getName();
                }
            } catch (Exception e) {
                Logger.w(LOG_TAG, e.getLocalizedMessage());
            }
            mProperties.put(MetricsProperties.Key.REMOTE_FRIENDLY_NAME, friendlyName);
            return this;
        }

        public Builder appendTimeZone() {
            String tz = "";
            try {
                // Pattern letter Z formats an RFC 822 offset of the current zone, for example
                // +0530 for a zone five and a half hours ahead of UTC; on any exception TIMEZONE
                // is an empty string.
                SimpleDateFormat sdf = new SimpleDateFormat("ZZZZ");
                Date date = new Date();
                tz = sdf.format(date);
            } catch (Exception e) {
                Logger.w(LOG_TAG, e.getLocalizedMessage());
            }
            mProperties.put(MetricsProperties.Key.TIMEZONE, tz);
            return this;
        }

        public Builder appendGeoLocation() {
            if (mGeoProvider == null) {
                mGeoProvider = new GeoProvider(mContext);
            }
            double latitude = mGeoProvider.getLatitude();
            double longitude = mGeoProvider.getLongitude();

            // Exactly zero is treated as unknown, so a latitude of 0.0 is sent as UNKNOWN while
            // 51.5 is sent as the string 51.5.
            String lat = (latitude != 0) ? String.valueOf(latitude) : "UNKNOWN";
            String lng = (longitude != 0) ? String.valueOf(longitude) : "UNKNOWN";

            mProperties.put(MetricsProperties.Key.GEO_LAT, lat);
            mProperties.put(MetricsProperties.Key.GEO_LONG, lng);
            return this;
        }

        public Builder appendEntryPoint(EntryPoint entryPoint) {
            // Updates the shared static default as well as this event's key.
            mEntryPoint = entryPoint;
            mProperties.put(MetricsProperties.Key.SDK_ENTRY_POINT, mEntryPoint);
            return this;
        }

        public Builder appendIsAllowedScreenDeviceAvailable() {
            // Compares the cache count with zero, so an empty cache gives false.
            boolean isScreenDeviceAvailable = mDeviceCache.getAllowedDeviceCount() > 0;
            mProperties.put(MetricsProperties.Key.IS_ALLOWED_SCREEN_DEVICE_AVAILABLE, isScreenDeviceAvailable);
            return this;
        }

        public Builder appendIsAnyScreenDeviceAvailable() {
            boolean isScreenDeviceAvailable = mDeviceCache.getFoundDeviceCount() > 0;
            mProperties.put(MetricsProperties.Key.IS_ANY_SCREEN_DEVICE_AVAILABLE, isScreenDeviceAvailable);
            return this;
        }

        /**
         * One array entry per found device holding its type, duplicates kept: two devices of the
         * same type give two equal entries, and an empty cache gives an empty array.
         */
        public Builder appendAllScreenDevicesList() {
            Collection<DeviceInstance> allScreenDevicesList = mDeviceCache.getFoundDeviceList();
            JSONArray devicesArray = new JSONArray();
            for (DeviceInstance device : allScreenDevicesList) {
                devicesArray.put(device.getDeviceType());
            }
            mProperties.put(MetricsProperties.Key.ALL_SCREEN_DEVICES_LIST, devicesArray);
            return this;
        }

        /**
         * Same as the list of all devices, but restricted to devices the cache reports as allowed.
         */
        public Builder appendAllowedScreenDevicesList() {
            ArrayList<DeviceInstance> allowedScreenDevices = mDeviceCache.getAllowedDeviceList();
            JSONArray devicesArray = new JSONArray();
            for (DeviceInstance device : allowedScreenDevices) {
                devicesArray.put(device.getDeviceType());
            }
            mProperties.put(MetricsProperties.Key.ALLOWED_SCREEN_DEVICES_LIST, devicesArray);
            return this;
        }

        /**
         * Identifies the event by the device's unique id through distinct_id and SCREEN_DEVICE_ID;
         * optional fields are written only when non-null, so absent fields are omitted rather than
         * sent as null.
         */
        public Builder appendDevice(DeviceInstance screenDevice) {
            mProperties.put(MetricsProperties.Key.distinct_id, screenDevice.mBelsarioUniqueDeviceID);
            mProperties.put(MetricsProperties.Key.SCREEN_DEVICE_ID, screenDevice.mBelsarioUniqueDeviceID);
            mProperties.put(MetricsProperties.Key.SCREEN_ALLOWED_STATUS, screenDevice.getAllowStatus().name());

            if (screenDevice.mIdfa != null)
                mProperties.put(MetricsProperties.Key.SCREEN_IDFA, screenDevice.mIdfa);

            if (screenDevice.mFriendlyName != null)
                mProperties.put(MetricsProperties.Key.SCREEN_FRIENDLY_NAME, screenDevice.mFriendlyName);

            if (screenDevice.mSerialNumber != null)
                mProperties.put(MetricsProperties.Key.SCREEN_SERIAL_NUMBER, screenDevice.mSerialNumber);

            if (screenDevice.mWifiSSID != null)
                mProperties.put(MetricsProperties.Key.SCREEN_WIFI_SSID, screenDevice.mWifiSSID);

            if (screenDevice.mWifiBSSID != null)
                mProperties.put(MetricsProperties.Key.SCREEN_WIFI_BSSID, screenDevice.mWifiBSSID);

            if (screenDevice.mWifiMac != null)
                mProperties.put(MetricsProperties.Key.SCREEN_WIFI_MAC_ADDRESS, screenDevice.mWifiMac);

            if (screenDevice.mEthMac != null)
                mProperties.put(MetricsProperties.Key.SCREEN_ETH_MAC_ADDRESS, screenDevice.mEthMac);

            if (screenDevice.mMacAddress != null)
                mProperties.put(MetricsProperties.Key.SCREEN_MAC_ADDRESS, screenDevice.mMacAddress);

            if (screenDevice.mDeviceVersion != null)
                mProperties.put(MetricsProperties.Key.SCREEN_DEVICE_VERSION, screenDevice.mDeviceVersion);

            if (screenDevice.mModelName != null)
                mProperties.put(MetricsProperties.Key.SCREEN_MODEL_NAME, screenDevice.mModelName);

            if (screenDevice.mModelNumber != null)
                mProperties.put(MetricsProperties.Key.SCREEN_MODEL_NUMBER, screenDevice.mModelNumber);

            if (screenDevice.mManufacturer != null)
                mProperties.put(MetricsProperties.Key.SCREEN_MANUFACTURER, screenDevice.mManufacturer);

            // The type is sent by name here, while appendSelectedScreenDevice stores the enum
            // value under the same key.
            if (screenDevice.getDeviceType() != null)
                mProperties.put(MetricsProperties.Key.SCREEN_DEVICE_TYPE, screenDevice.getDeviceType().name());

            if (screenDevice.getRealIP() != null)
                mProperties.put(MetricsProperties.Key.SCREEN_INTERNAL_IP, screenDevice.getRealIP());

            return this;
        }

        public Builder appendSelectedScreenDevice() {
            DeviceInstance selectedDevice = getSelectedDevice();

            DeviceType deviceType = DeviceType.UNKNOWN;
            String screenManufacturer = "UNKNOWN";
            String screenModelName = "UNKNOWN";
            // The local device counts as no selection, so its type, manufacturer and model are
            // reported as UNKNOWN.
            if (selectedDevice != null && !DeviceInstance.getLocalDevice().equals(selectedDevice)) {
                deviceType = selectedDevice.getDeviceType();
                screenManufacturer = selectedDevice.mManufacturer;
                screenModelName = selectedDevice.mModelName;
            }

            mProperties.put(MetricsProperties.Key.SCREEN_DEVICE_TYPE, deviceType);
            mProperties.put(MetricsProperties.Key.SCREEN_MANUFACTURER, screenManufacturer);
            mProperties.put(MetricsProperties.Key.SCREEN_MODEL_NAME, screenModelName);

            return this;
        }

        public Builder appendIsScreenDeviceSelected() {
            DeviceInstance selectedDevice = getSelectedDevice();

            boolean isDeviceSelected = false;
            // Uses the same test as appendSelectedScreenDevice, so the selected flag and the
            // UNKNOWN screen fields agree within one event.
            if (selectedDevice != null && !DeviceInstance.getLocalDevice().equals(selectedDevice)) {
                isDeviceSelected = true;
            }

            mProperties.put(MetricsProperties.Key.IS_SCREEN_DEVICE_SELECTED, isDeviceSelected);
            return this;
        }

        /**
         * Reads the playing video from the session model at call time; null is handled by
         * appendVideoInfo.
         */
        public Builder appendCurrentVideoInfo() {
            return appendVideoInfo(mVideoModel.getCurrentVideo());
        }

        /**
         * Reads the video the user asked for, which can differ from the one playing.
         */
        public Builder appendRequestedVideoInfo() {
            return appendVideoInfo(mVideoModel.getRequestedVideo());
        }

        public Builder appendVideoInfo(VideoInfo videoInfo) {
            String guid = "UNKNOWN";
            String title = "UNKNOWN";
            String isLive = "UNKNOWN";
            // With null every field is the string UNKNOWN; otherwise the live flag is sent as the
            // string true or false.
            if (videoInfo != null) {
                guid = videoInfo.getGUID();
                title = videoInfo.getTitle();
                isLive = String.valueOf(videoInfo.isLive());
            }

            mProperties.put(MetricsProperties.Key.VIDEO_ID, guid);
            mProperties.put(MetricsProperties.Key.VIDEO_TITLE, title);
            mProperties.put(MetricsProperties.Key.VIDEO_IS_LIVE, isLive);
            return this;
        }

        public Builder appendDeepLinkInfo(String guid,
                                          String sourceApplication,
                                          String remoteSessionId,
                                          String remoteReferrer) {

            // Each argument is checked separately, so a null or empty value becomes UNKNOWN
            // without affecting the others.
            if (guid == null || guid.isEmpty()) {
                guid = "UNKNOWN";
            }

            mProperties.put(MetricsProperties.Key.VIDEO_ID, guid);

            if (sourceApplication == null || sourceApplication.isEmpty()) {
                sourceApplication = "UNKNOWN";
            }

            mProperties.put(MetricsProperties.Key.SOURCE_APPLICATION, sourceApplication);

            if (remoteSessionId == null || remoteSessionId.isEmpty()) {
                remoteSessionId = "UNKNOWN";
            }

            mProperties.put(MetricsProperties.Key.REMOTE_SESSION_ID, remoteSessionId);

            if (remoteReferrer == null || remoteReferrer.isEmpty()) {
                remoteReferrer = "UNKNOWN";
            }

            mProperties.put(MetricsProperties.Key.REMOTE_REFERRER, remoteReferrer);

            return this;
        }

        /**
         * Returns the live properties object, not a copy; further appends on this Builder change
         * what was returned.
         */
        public MetricsProperties build() {
            return mProperties;
        }

        public final void appendDefaults() {
            // Any device that UiUtils does not classify as a phone is reported as a tablet.
            MetricsProperties.Key screenType = (UiUtils.isPhone(mContext)) ? MetricsProperties.Key.mobile : MetricsProperties.Key.tablet;
            // Uses the static entry point, so events built after an sdkEntry carry that entry
            // point until it is changed.
            mProperties.put(MetricsProperties.Key.SDK_ENTRY_POINT, mEntryPoint);
            mProperties.put(MetricsProperties.Key.REMOTE_DEVICE_SCREEN_TYPE, screenType);
            mProperties.put(MetricsProperties.Key.REMOTE_SDK_VERSION, BuildConfig.VERSION_NAME);
            mProperties.put(MetricsProperties.Key.REMOTE_OS_VERSION, Build.VERSION.RELEASE);
        }

        /**
         * Read at call time from the shared session model, so two appends in one chain each look
         * up the selection again.
         */
        public final DeviceInstance getSelectedDevice() {
            return mDeviceModel.getSelectedDevice();
        }
    }
}
