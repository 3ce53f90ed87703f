/*
 * Gathers metric events from the SDK's UI flows and device discovery into property bundles and
 * hands them to a pluggable IMetrics backend. Each public event method creates a Builder. The
 * Builder's constructor snapshots shared global state: entry point, persistent SDK id, screen
 * type, versions, carrier, network and IP details, discovered WAN and Wi-Fi devices, location and
 * time zone. The event method then chains its own appends and passes build() to log. log forwards
 * only when a backend is set and mEnabled is true; init(Context) sets the backend without enabling
 * it, so enable() must follow, whereas the testing init enables at once. Device-discovered events
 * are capped per device and may be sent later from an asynchronous controller callback.
 */
package tv.belsario.metrics;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.BuildConfig;
import tv.belsario.api.SmartPlayOptions;
import tv.belsario.api.VideoMetadata;
import tv.belsario.api.BelsarioContext;
import tv.belsario.config.api.ConfigDBException;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.controller.IDUtils;
import tv.belsario.core.VideoInfo;
import tv.belsario.environment.Environment;
import tv.belsario.environment.net.info.NetworkInfo;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.BelsarioStorage;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.sdkutils.UiUtils;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.workflows.common.entryPoint.EntryPointManager;
import tv.belsario.ui.workflows.states.UIWorkflowState;
import tv.belsario.utils.CarrierInfo;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.JSONUtils;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

/**
 * Single point of contact for logging metrics from the sender app.
 */
public class MetricsAdapter {

    public static final String LOG_TAG = "MetricsAdapter";

    /**
     * Starts false, so no event reaches the backend until enable() runs. log reads it on every
     * call, so disable() stops forwarding at once while keeping the backend in place.
     */
    public static boolean mEnabled = false;

    /**
     * Receives every accepted event. It stays null until one of the init methods runs; log treats
     * null as not initialized and returns false instead of calling it.
     */
    public static IMetrics metrics;

    /**
     * Creates the metrics backend from the config manager.
     */
    public static void init(@NonNull Context context) {
        // Replaces any previous backend but leaves mEnabled as it was, so callers of this overload
        // must also call enable() before anything is forwarded.
        metrics = new BelsarioMetrics(context, ConfigManager.getInstance());
    }

    /**
     * Uses the given metrics object and enables logging.
     */
    @VisibleForTesting
    public static void init(@NonNull Context context, IMetrics metricsObject) {
        metrics = metricsObject;
        // Tests get a backend that is live immediately, with no separate enable() call.
        enable();
    }

    public static void enable() {
        // Only toggles forwarding; events logged while disabled are not queued anywhere, so they
        // are lost rather than sent later.
        mEnabled = true;
    }

    public static void disable() {
        mEnabled = false;
    }

    ///////////////////////////////////////////////
    //
    // MetricsEvent Events
    //
    ///////////////////////////////////////////////

    public static void vzbLinkReceived(String deepLinkDeviceID, String deepLinkAppID, String deepLinkSessionID, String deepLinkReferrer) {
        // The builder constructor already holds the shared defaults. This chain adds the
        // availability flags, the selected device from the current device model, both device-type
        // lists and the four deep-link values. Each deep-link value becomes UNKNOWN when it is
        // null or empty.
        MetricsProperties attributes = new Builder()
                .appendIsAllowedScreenDeviceAvailable()
                .appendIsAnyScreenDeviceAvailable()
                .appendIsScreenDeviceSelected()
                .appendSelectedScreenDevice()
                .appendAllowedScreenDevicesList()
                .appendAllScreenDevicesList()
                .appendDeepLinkInfo(deepLinkDeviceID, deepLinkAppID, deepLinkSessionID, deepLinkReferrer)
                .build();
        log(MetricsEvent.VZB_LINK_RECEIVED, attributes);
    }

    public static void sdkEntry(VideoInfo videoInfo, EntryPointManager.EntryPoint entryPoint) {
        // appendEntryPoint runs first and also writes the static Builder.mEntryPoint, so its
        // SDK_ENTRY_POINT put comes after the constructor's own entry-point puts. Video fields
        // come from the passed object; a null videoInfo records UNKNOWN id, title and live flag.
        MetricsProperties attributes = new Builder()
                .appendEntryPoint(entryPoint)
                .appendIsAllowedScreenDeviceAvailable()
                .appendIsAnyScreenDeviceAvailable()
                .appendIsScreenDeviceSelected()
                .appendSelectedScreenDevice()
                .appendAllowedScreenDevicesList()
                .appendAllScreenDevicesList()
                .appendVideoInfo(videoInfo)
                .build();
        log(MetricsEvent.SDK_ENTRY_POINT, attributes);
    }

    public static void deviceSelectionCardShown() {
        // Video fields come from the requested video in CurrentVideoModel, not the current one;
        // with no requested video, the id, title and live flag are UNKNOWN.
        MetricsProperties attributes = new Builder()
                .appendIsAllowedScreenDeviceAvailable()
                .appendIsAnyScreenDeviceAvailable()
                .appendIsScreenDeviceSelected()
                .appendSelectedScreenDevice()
                .appendAllowedScreenDevicesList()
                .appendAllScreenDevicesList()
                .appendRequestedVideoInfo()
                .build();
        log(MetricsEvent.DEVICE_SELECTION_CARD_SHOWN, attributes);
    }

    public static void castIntroductionCardShown() {
        // Builds exactly the same property set as deviceSelectionCardShown; only the event name
        // passed to log differs.
        MetricsProperties attributes = new Builder()
                .appendIsAllowedScreenDeviceAvailable()
                .appendIsAnyScreenDeviceAvailable()
                .appendIsScreenDeviceSelected()
                .appendSelectedScreenDevice()
                .appendAllowedScreenDevicesList()
                .appendAllScreenDevicesList()
                .appendRequestedVideoInfo()
                .build();
        log(MetricsEvent.CAST_INTRODUCTION_CARD_SHOWN, attributes);
    }

    public static void smartInstallCardShown(@NonNull DeviceInstance deviceInstance) {
        // The passed device, not the one held by CurrentDeviceModelFactory, drives
        // IS_SCREEN_DEVICE_SELECTED and the SCREEN_* fields. The event therefore describes that
        // device even when the model holds another selection or none. No video fields are appended
        // here.
        MetricsProperties attributes = new Builder()
                .appendIsAllowedScreenDeviceAvailable()
                .appendIsAnyScreenDeviceAvailable()
                .appendIsScreenDeviceSelected(deviceInstance)
                .appendSelectedScreenDevice(deviceInstance)
                .appendAllowedScreenDevicesList()
                .appendAllScreenDevicesList()
                .build();
        log(MetricsEvent.SMART_INSTALL_CARD_SHOWN, attributes);
    }

    public static void multiDeviceSmartInstallCardShown(List<DeviceInstance> installableDevices) {
        // Installable devices are recorded as one JSON object per device under
        // INSTALLABLE_SCREEN_DEVICES_LIST; a null list leaves that key out entirely.
        MetricsProperties attributes = new Builder()
                .appendIsAllowedScreenDeviceAvailable()
                .appendIsAnyScreenDeviceAvailable()
                .appendIsScreenDeviceSelected()
                .appendSelectedScreenDevice()
                .appendAllowedScreenDevicesList()
                .appendAllScreenDevicesList()
                .appendInstallableScreenDevicesList(installableDevices)
                .build();
        log(MetricsEvent.MULTI_DEVICE_SMART_INSTALL_CARD_SHOWN, attributes);
    }

    public static void cardDismissed(@NonNull String cardName, @NonNull String userAction, @Nullable List<DeviceInstance> installableDevices) {
        // No selected-device fields here. Besides the defaults, the event carries only the
        // availability flags, the two device-type lists, the optional installable list and the two
        // caller strings.
        MetricsProperties attributes = new Builder()
                .appendIsAllowedScreenDeviceAvailable()
                .appendIsAnyScreenDeviceAvailable()
                .appendAllowedScreenDevicesList()
                .appendAllScreenDevicesList()
                .appendInstallableScreenDevicesList(installableDevices)
                .append(MetricsProperties.Key.CARD_NAME, cardName)
                .append(MetricsProperties.Key.USER_ACTION, userAction)
                .build();
        log(MetricsEvent.CARD_DISMISSED, attributes);
    }

    public static void castIconCardHelpTapped() {
        // Carries only the availability flags and the two device-type lists on top of the
        // constructor defaults.
        MetricsProperties attributes = new Builder()
                .appendIsAllowedScreenDeviceAvailable()
                .appendIsAnyScreenDeviceAvailable()
                .appendAllowedScreenDevicesList()
                .appendAllScreenDevicesList()
                .build();
        log(MetricsEvent.CAST_ICON_CARD_HELP_TAPPED, attributes);
    }

    public static void deviceSelected() {
        // The only event that adds AUTO_SELECTED. It is true when the last created entry point
        // manager's workflow state holds an automatically selected device.
        MetricsProperties attributes = new Builder()
                .appendIsAllowedScreenDeviceAvailable()
                .appendIsAnyScreenDeviceAvailable()
                .appendIsScreenDeviceSelected()
                .appendSelectedScreenDevice()
                .appendIsAutoSelectedScreenDevice()
                .appendAllowedScreenDevicesList()
                .appendAllScreenDevicesList()
                .appendRequestedVideoInfo()
                .build();
        log(MetricsEvent.DEVICE_SELECTED, attributes);
    }

    public static void logStage(MetricsEvent metricsEvent, long stageTime, long totalTime, MetricsProperties attributes) {
        // Caller attributes are merged after the device fields. Their keys must match a Key
        // constant name, or append(MetricsProperties) logs and skips them. The two stage times are
        // put last. Example: a stage of 120 in a flow that has run 900 gives PREVIOUS_STAGE_TIME
        // 120 and TOTAL_STAGE_TIME 900, in whatever unit the caller measured.
        MetricsProperties properties = new Builder()
                .appendIsAllowedScreenDeviceAvailable()
                .appendIsAnyScreenDeviceAvailable()
                .appendSelectedScreenDevice()
                .appendIsScreenDeviceSelected()
                .appendAllowedScreenDevicesList()
                .appendAllScreenDevicesList()
                .append(attributes)
                .append(MetricsProperties.Key.PREVIOUS_STAGE_TIME, stageTime)
                .append(MetricsProperties.Key.TOTAL_STAGE_TIME, totalTime)
                .build();
        log(metricsEvent, properties);
    }

    public static void logStage(MetricsEvent metricsEvent, long stageTime, long totalTime) {
        // Passing null is accepted because append(MetricsProperties) returns early when its
        // argument is null.
        logStage(metricsEvent, stageTime, totalTime, null);
    }

    public static void logStageFailure(MetricsEvent metricsEvent, MetricsEvent currentStage, long stageTime, long totalTime, BelsarioError error) {
        // Failures record the literal "NONE" as cancellation value. Cancellations pass a null
        // error instead, so their FAILURE_VALUE becomes the string form of Key.NONE.
        logStageCancelledOrFailure(metricsEvent, currentStage, stageTime, totalTime, "NONE", error);
    }

    public static void logStageFailure(MetricsEvent metricsEvent, MetricsEvent currentStage, long stageTime, long totalTime, BelsarioError error, DeviceInstance deviceInstance, MetricsProperties attributes) {
        logStageCancelledOrFailure(metricsEvent, currentStage, stageTime, totalTime, "NONE", error, deviceInstance, attributes);
    }

    public static void logStageCancelled(MetricsEvent metricsEvent, MetricsEvent currentStage, long stageTime, long totalTime, String cancellationValue) {
        // A null error means the full overload keeps the Key.NONE default for FAILURE_VALUE and
        // records the caller's cancellation value.
        logStageCancelledOrFailure(metricsEvent, currentStage, stageTime, totalTime, cancellationValue, null);
    }

    public static void logStageCancelled(MetricsEvent metricsEvent, MetricsEvent currentStage, long stageTime, long totalTime, String cancellationValue, DeviceInstance deviceInstance, MetricsProperties attributes) {
        logStageCancelledOrFailure(metricsEvent, currentStage, stageTime, totalTime, cancellationValue, null, deviceInstance, attributes);
    }

    public static void logStageCancelledOrFailure(MetricsEvent metricsEvent, MetricsEvent currentStage, long stageTime, long totalTime, String cancellationValue, BelsarioError error) {
        // Passing a null device makes the full overload fall back to the selected device from
        // CurrentDeviceModelFactory, and null attributes add nothing.
        logStageCancelledOrFailure(metricsEvent, currentStage, stageTime, totalTime, cancellationValue, error, null, null);
    }

    public static void logStageCancelledOrFailure(MetricsEvent metricsEvent, MetricsEvent currentStage, long stageTime, long totalTime, String cancellationValue, BelsarioError error, DeviceInstance deviceInstance, MetricsProperties attributes) {
        // An explicit device wins over the model's selection. If both are null,
        // appendSelectedScreenDevice writes UNKNOWN type, manufacturer and model, and
        // IS_SCREEN_DEVICE_SELECTED is false.
        DeviceInstance selectedDeviceInstance = deviceInstance != null ? deviceInstance : CurrentDeviceModelFactory.getInstance().getSelectedDevice();
        String failureValue = MetricsProperties.Key.NONE.toString();
        if (error != null) {
            // Example: an error whose getError() prints as TIMEOUT with message "no reply" yields
            // "TIMEOUT:no reply". With a null message only "TIMEOUT" is kept, with no trailing
            // colon.
            failureValue = error.getError() + (error.getMessage() != null ? ":" + error.getMessage() : "");
        }
        // Both selected-device calls use selectedDeviceInstance, so the flag and the SCREEN_*
        // fields describe the same device. Caller attributes are appended before the stage keys,
        // so the stage, cancellation and failure values are put after them.
        MetricsProperties properties = new Builder()
                .appendIsAllowedScreenDeviceAvailable()
                .appendIsAnyScreenDeviceAvailable()
                .appendSelectedScreenDevice(selectedDeviceInstance)
                .appendIsScreenDeviceSelected(selectedDeviceInstance)
                .appendAllowedScreenDevicesList()
                .appendAllScreenDevicesList()
                .append(attributes)
                .append(MetricsProperties.Key.CURRENT_STAGE, currentStage)
                .append(MetricsProperties.Key.CURRENT_STAGE_TIME, stageTime)
                .append(MetricsProperties.Key.TOTAL_STAGE_TIME, totalTime)
                .append(MetricsProperties.Key.CANCELLATION_VALUE, cancellationValue)
                .append(MetricsProperties.Key.FAILURE_VALUE, failureValue)
                .build();
        log(metricsEvent, properties);
    }

    public static void logFailure(MetricsEvent metricsEvent, MetricsProperties attributes, DeviceInstance deviceInstance) {
        // Lighter than the stage events: there are no availability flags and no device lists. It
        // adds the given device, with UNKNOWN fields when it is null or the local device. It adds
        // video info from the current video or, failing that, the requested one. Then it adds the
        // caller's attributes.
        MetricsProperties properties = new Builder()
                .appendSelectedScreenDevice(deviceInstance)
                .appendVideoInfo()
                .append(attributes)
                .build();
        log(metricsEvent, properties);
    }

    public static void newTVView(VideoInfo videoInfo) {
        // Same property set as the synchronous newMobileView, without smart-play options or the
        // VIA_SMART_PLAY flag.
        MetricsProperties attributes = new Builder()
                .appendIsAllowedScreenDeviceAvailable()
                .appendIsAnyScreenDeviceAvailable()
                .appendIsScreenDeviceSelected()
                .appendSelectedScreenDevice()
                .appendAllowedScreenDevicesList()
                .appendAllScreenDevicesList()
                .appendVideoInfo(videoInfo)
                .build();
        log(MetricsEvent.NEW_TV_VIEW, attributes);
    }

    public static void newMobileView(VideoInfo videoInfo) {
        // Java picks the most specific overload, newMobileView(VideoInfo, SmartPlayOptions,
        // boolean). This call therefore logs immediately without any metadata fetch, with no
        // smart-play options and VIA_SMART_PLAY true.
        newMobileView(videoInfo, null, true);
    }

    public static void newMobileView(final Object appVideoObject, final SmartPlayOptions smartPlayOptions, final boolean isFromSmartPlay) {
        // The app's own video object is wrapped in a fresh VideoInfo so its metadata can be
        // fetched before anything is logged.
        VideoInfo videoInfo = new VideoInfo();
        videoInfo.setAppVideoObject(appVideoObject);
        // Logging waits on the asynchronous fetch. The event is sent from the callback, possibly
        // after this method has returned, and only when the fetch succeeds.
        videoInfo.fetchMetadata(new ICommandCallback<VideoMetadata>() {
            @Override
            public void onSuccess(VideoMetadata data) {
                // videoInfo is typed VideoInfo here, so this resolves to the synchronous overload
                // rather than back to this one; by now it carries the fetched metadata used for
                // the custom metadata fields.
                newMobileView(videoInfo, smartPlayOptions, isFromSmartPlay);
            }

            @Override
            public void onFailure(BelsarioError error) {
                // On failure no NEW_MOBILE_VIEW event is sent at all; only a warning naming the
                // app object is written.
                Logger.w(LOG_TAG, "Not logging new mobile view. Got error while trying to fetch metadata for " + appVideoObject);
            }
        });
    }

    public static void newMobileView(VideoInfo videoInfo, SmartPlayOptions smartPlayOptions, boolean isFromSmartPlay) {
        // A null smartPlayOptions adds nothing through appendSmartPlayOptions, but VIA_SMART_PLAY
        // is always put, including when it is false.
        MetricsProperties attributes = new Builder()
                .appendIsAllowedScreenDeviceAvailable()
                .appendIsAnyScreenDeviceAvailable()
                .appendIsScreenDeviceSelected()
                .appendSelectedScreenDevice()
                .appendAllowedScreenDevicesList()
                .appendAllScreenDevicesList()
                .appendVideoInfo(videoInfo)
                .appendSmartPlayOptions(smartPlayOptions)
                .append(MetricsProperties.Key.VIA_SMART_PLAY, isFromSmartPlay)
                .build();
        log(MetricsEvent.NEW_MOBILE_VIEW, attributes);
    }

    public static void deviceDiscoveryStarted() {
        // distinct_id here is the default network id from the network manager, not a screen device
        // id as in DEVICE_DISCOVERED events.
        String distinctId = Environment.getNetworkManager().getDefaultNetworkId();
        MetricsProperties attributes = new Builder()
                .append(MetricsProperties.Key.distinct_id, distinctId)
                .build();
        log(MetricsEvent.DEVICE_DISCOVERY_STARTED, attributes);
    }

    public static void deviceDiscoveryUpdated() {
        String distinctId = Environment.getNetworkManager().getDefaultNetworkId();
        MetricsProperties attributes = new Builder()
                .append(MetricsProperties.Key.distinct_id, distinctId)
                .build();
        log(MetricsEvent.DEVICE_DISCOVERY_UPDATED, attributes);
    }

    public static void newDeviceDiscovered(DeviceInstance deviceInstance) {
        // A null device is ignored before the counter or the config is touched, so nothing is
        // counted or logged.
        if (deviceInstance == null) {
            return;
        }
        // Read from config on every call, so a changed limit applies to the next discovery. It
        // falls back to 3 when the key is not set.
        long deviceDiscoveredEventLimit = ConfigManager.getInstance().getFeatureIntegerConfig("metricsParams.deviceDiscoveredEventLimit", 3);
        // The counter lives on the DeviceInstance object itself, so the cap is per device object.
        // With a limit of 3, calls seeing counts 0, 1 and 2 proceed and the fourth returns here; a
        // limit of 0 blocks every call.
        if ((deviceInstance.mDeviceDiscoveredEventCount) >= deviceDiscoveredEventLimit) {
            Logger.v(LOG_TAG, "Not logging device discovered. Exceeds per device limit = " + deviceDiscoveredEventLimit);
            return;
        }
        // Incremented before any logging, so a call that logs later from a callback, or whose
        // install query fails, still uses up one of the allowed events.
        deviceInstance.mDeviceDiscoveredEventCount += 1;
        if (DeviceType.WAN_DEVICE == deviceInstance.mBelsarioDeviceType || DeviceType.WIFI_DEVICE == deviceInstance.mBelsarioDeviceType) {
            deviceDiscoveryUpdated(); // only when WAN or WIFI device is found is the deviceDiscoveryUpdated sent
        }

        // appendDevice sets distinct_id to the screen's own unique id, and
        // appendRemoteFriendlyName adds this sender device's name. The attributes are then filled
        // further after build(), which returns the builder's own bundle.
        MetricsProperties attributes = new Builder()
                .appendDevice(deviceInstance)
                .appendRemoteFriendlyName()
                .build();
        // These placeholders keep the three app keys present even when the device type is UNKNOWN,
        // the device is not allowed by config, or it has no controller.
        attributes.put(MetricsProperties.Key.VZB_SCREEN_APP_ID, "UNKNOWN");
        attributes.put(MetricsProperties.Key.SCREEN_REQUIRES_APP_INSTALL, "UNKNOWN");
        attributes.put(MetricsProperties.Key.SCREEN_APP_INSTALLED, "UNKNOWN");

        boolean logEventAsync = false;

        // Only a device with a known type, allowed by config and with a controller is asked about
        // its app; every other device is logged with the placeholders.
        if (!deviceInstance.getDeviceType().equals(DeviceType.UNKNOWN) && deviceInstance.isAllowedByConfig() && deviceInstance.mDeviceController != null) {
            final boolean requiresAppInstall = deviceInstance.mDeviceController.requiresAppInstall();
            attributes.put(MetricsProperties.Key.SCREEN_REQUIRES_APP_INSTALL, requiresAppInstall);
            // An empty app id from the controller is recorded as UNKNOWN rather than as an empty
            // string.
            attributes.put(MetricsProperties.Key.VZB_SCREEN_APP_ID,
                    deviceInstance.mDeviceController != null &&
                            !deviceInstance.mDeviceController.getAppID().isEmpty() ?
                            deviceInstance.mDeviceController.getAppID() : "UNKNOWN");

            // When no install is required, SCREEN_APP_INSTALLED stays UNKNOWN and the event is
            // logged synchronously below.
            if (requiresAppInstall) {
                logEventAsync = true; // ask devicecontroller for app install state, which is asynchronous
                // Each callback invocation logs the same attributes object once, after putting the
                // install state into it. A failed query reports SCREEN_APP_INSTALLED as false
                // rather than UNKNOWN.
                deviceInstance.mDeviceController.isAppInstalled(new ICommandCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean appInstalled) {
                        Logger.d(LOG_TAG, "isAppInstalled on " + deviceInstance.getDeviceType() + (appInstalled ? " : YES" : " : NO"));

                        attributes.put(MetricsProperties.Key.SCREEN_APP_INSTALLED, appInstalled);

                        MetricsAdapter.log(MetricsEvent.DEVICE_DISCOVERED, attributes);
                    }

                    @Override
                    public void onFailure(BelsarioError error) {
                        Logger.d(LOG_TAG, "Failed to fetch AppInstall status for " + deviceInstance.getDeviceType() + " error " + error);
                        attributes.put(MetricsProperties.Key.SCREEN_APP_INSTALLED, false);

                        MetricsAdapter.log(MetricsEvent.DEVICE_DISCOVERED, attributes);
                    }
                });
            }
        }

        // This check keeps a second, synchronous DEVICE_DISCOVERED from being sent when the
        // controller callback owns the logging.
        if (!logEventAsync) {
            MetricsAdapter.log(MetricsEvent.DEVICE_DISCOVERED, attributes);
        }
    }

    ///////////////////////////////////////////////
    //
    // Logging
    //
    ///////////////////////////////////////////////

    public static boolean log(MetricsEvent metricsEvent, MetricsProperties attributes) {
        // Both conditions are needed: a null backend means no init has run, and mEnabled gates
        // forwarding. The return value tells the caller whether the event was handed to the
        // backend.
        if (metrics != null && mEnabled) {
            Logger.d(LOG_TAG, String.format("Logging %s event", metricsEvent.name()));
            metrics.log(metricsEvent, attributes);
            return true;
        } else {
            // Rejected events are not kept. The debug line shows which of the two conditions
            // failed.
            Logger.d(LOG_TAG, String.format("Failed to log %s event.\nStatus: initialized = %s, enabled = %s", metricsEvent.name(), metrics != null, mEnabled));
            return false;
        }
    }

    /**
     * Every new Builder reads global state in its constructor: workflow manager, storage, network
     * info, config, device cache, location and clock. Append methods return this for chaining, and
     * build() hands back the same mutable bundle rather than a copy.
     */
    public static class Builder {

        /**
         * Static, so an entry point set through appendEntryPoint by one builder is visible to
         * every builder; it starts as UNKNOWN.
         */
        public static EntryPointManager.EntryPoint mEntryPoint = EntryPointManager.EntryPoint.UNKNOWN;
        public MetricsProperties mProperties;
        /**
         * Created lazily by appendGeoLocation. It stays null when no application context is
         * available, in which case both coordinates are reported as UNKNOWN.
         */
        public GeoProvider mGeoProvider;

        /**
         * Order matters. addFlowAttributes runs after appendDefaults, so its SDK_ENTRY_POINT put
         * comes after the default one, and the active workflow's smart-play options are added
         * before any event-specific append.
         */
        public Builder() {
            mProperties = new MetricsProperties();
            appendDefaults();
            addFlowAttributes();
            appendGeoLocation();
            appendTimeZone();
        }

        public final void appendDefaults() {
            // The default entry point comes from the workflow manager's last workflow and is
            // stored as its string form.
            EntryPointManager.EntryPoint entryPoint = BelsarioUi.getWorkflowManager().getLastWorkflowEntryPoint();
            mProperties.put(MetricsProperties.Key.SDK_ENTRY_POINT, entryPoint.toString());

            // The remote SDK id is generated only when storage has none, then saved and reused by
            // later builders. Events keep the same REMOTE_SDK_ID for as long as BelsarioStorage
            // keeps it.
            String remoteSDKId = BelsarioStorage.getRemoteSDKId();
            if (remoteSDKId == null) {
                remoteSDKId = UUID.randomUUID().toString();
                BelsarioStorage.setRemoteSDKId(remoteSDKId);
            }
            mProperties.put(MetricsProperties.Key.REMOTE_SDK_ID, remoteSDKId);
            MetricsProperties.Key screenType = MetricsProperties.Key.UNKNOWN;
            // screenType stays Key.UNKNOWN without an application context; otherwise UiUtils
            // decides between mobile and tablet.
            Context context = BelsarioContext.getInstance().getApplicationContext();
            if (context != null) {
                //context should not be null in any case, we still check for paranoia
                screenType = UiUtils.isPhone(context) ? MetricsProperties.Key.mobile : MetricsProperties.Key.tablet;
            }

            mProperties.put(MetricsProperties.Key.REMOTE_DEVICE_SCREEN_TYPE, screenType);
            mProperties.put(MetricsProperties.Key.REMOTE_SDK_VERSION, BuildConfig.VERSION_NAME);
            mProperties.put(MetricsProperties.Key.REMOTE_OS_VERSION, Build.VERSION.RELEASE);
            mProperties.put(MetricsProperties.Key.REMOTE_APP_IN_BACKGROUND, !AppStateMonitor.getInstance().isAppInForeground());

            // Registered and current carrier lists are read fresh for every builder, so each event
            // reflects the carriers at the moment it was built.
            CarrierInfo carrierInfo = new CarrierInfo(context);
            mProperties.put(MetricsProperties.Key.REMOTE_DEVICE_REGISTERED_CARRIERS, carrierInfo.getRegisteredCarriers());
            mProperties.put(MetricsProperties.Key.REMOTE_DEVICE_CURRENT_CARRIERS, carrierInfo.getCurrentCarriers());

            // These defaults apply when the device is not on a local network. SSID, BSSID and both
            // addresses then end up UNKNOWN and WIFI_ON_COUNT stays 0.
            String ipv4 = "";
            String ipv6 = "";
            String ssid = "";
            String bssid = "";
            String networkSessionId = "";
            int wifiOnCount = 0;
            NetworkInfo networkInfo = Environment.getNetworkInfo();

            networkSessionId = networkInfo.getSessionId();
            boolean wifiConnected = networkInfo.isConnectedToLocalNetwork();

            if (wifiConnected) {
                wifiOnCount = Environment.getNetworkManager().getWifiOnCount();
                ssid = networkInfo.getSsid();
                bssid = networkInfo.getBssid();
                // A ConfigDBException for either address yields an empty string, reported as
                // UNKNOWN below. Each lookup has its own try, so one missing address does not stop
                // the other.
                try {
                    ipv4 = ConfigManager.getInstance().getExternalIPV4Address();
                } catch (ConfigDBException e) {
                    ipv4 = "";
                }

                try {
                    ipv6 = ConfigManager.getInstance().getIPv6Address();
                } catch (ConfigDBException e) {
                    ipv6 = "";
                }
            }

            mProperties.put(MetricsProperties.Key.WIFI_CONNECTED, wifiConnected);
            // TextUtils.isEmpty treats null and "" alike, so a null SSID, BSSID, address or
            // session id is reported as UNKNOWN too.
            mProperties.put(MetricsProperties.Key.WIFI_SSID, TextUtils.isEmpty(ssid) ? "UNKNOWN" : ssid);
            mProperties.put(MetricsProperties.Key.WIFI_BSSID, TextUtils.isEmpty(bssid) ? "UNKNOWN" : bssid);
            mProperties.put(MetricsProperties.Key.WIFI_ON_COUNT, wifiOnCount);
            mProperties.put(MetricsProperties.Key.EXTERNAL_IP_ADDRESS, TextUtils.isEmpty(ipv4) ? "UNKNOWN" : ipv4);
            mProperties.put(MetricsProperties.Key.IPV6_ADDRESS, TextUtils.isEmpty(ipv6) ? "UNKNOWN" : ipv6);
            mProperties.put(MetricsProperties.Key.REMOTE_NETWORK_SESSION_ID, TextUtils.isEmpty(networkSessionId) ? "UNKNOWN" : networkSessionId);

            // Only WAN and WIFI devices are listed, in the cache's order; found devices of any
            // other type are skipped.
            List<String> wanList = new ArrayList<String>();
            List<String> wifiList = new ArrayList<String>();
            for (DeviceInstance device : DeviceCache.getInstance().getFoundDeviceList()) {
                // String.format prints null fields as "null". Example: id d1, friendly name Den,
                // everything else null gives
                // "id::d1--fn::Den--man::null--modname::null--modnum::null--snum::null".
                String deviceAttributeString = String.format("id::%s--fn::%s--man::%s--modname::%s--modnum::%s--snum::%s",
                        device.mBelsarioUniqueDeviceID, device.mFriendlyName, device.mManufacturer, device.mModelName, device.mModelNumber, device.mSerialNumber);

                if (device.mBelsarioDeviceType == DeviceType.WAN_DEVICE) {
                    wanList.add(deviceAttributeString);
                } else if (device.mBelsarioDeviceType == DeviceType.WIFI_DEVICE) {
                    wifiList.add(deviceAttributeString);
                }
            }

            mProperties.put(MetricsProperties.Key.WANS, wanList);
            mProperties.put(MetricsProperties.Key.WIFIS, wifiList);
        }

        public final void addFlowAttributes() {
            // Without an entry point manager nothing is added and the defaults from appendDefaults
            // stay as they are.
            EntryPointManager entryPointManager = BelsarioUi.getWorkflowManager().getLastCreatedEntryPointManager();
            if (entryPointManager != null) {
                UIWorkflowState uiWorkflowState = entryPointManager.getWorkflowState();
                mProperties.put(MetricsProperties.Key.SDK_ENTRY_POINT, uiWorkflowState.getEntryPoint());
                // appendSmartPlayOptions returns at once on null, so a workflow without options
                // adds no smart-play keys.
                appendSmartPlayOptions(uiWorkflowState.getSmartPlayOptions());
            }
        }

        /**
         * Reads the device model at call time; the result may be null or the local device, and
         * both cases are handled by the append methods that use it.
         */
        public final DeviceInstance getSelectedDevice() {
            return CurrentDeviceModelFactory.getInstance().getSelectedDevice();
        }

        public final VideoInfo getCurrentVideoInfo() {
            return CurrentVideoModel.getInstance().getCurrentVideo();
        }

        public final VideoInfo getRequestedVideoInfo() {
            return CurrentVideoModel.getInstance().getRequestedVideo();
        }

        /**
         * Add {@link MetricsProperties.Key} and corresponding {@link Object} to {@link Builder}.
         *
         * @return {@link Builder} builder with added {@link MetricsProperties.Key} and {@link Object} pair
         */
        public Builder append(MetricsProperties.Key property, Object propertyValue) {
            mProperties.put(property, propertyValue);
            return this;
        }

        /**
         * Append current {@link MetricsProperties} with given {@link MetricsProperties}.
         */
        public Builder append(MetricsProperties properties) {
            if (properties == null) {
                return this;
            }

            // Each key must be the exact name of a Key constant for valueOf to succeed. Any entry
            // that fails, because the name matches no constant or the lookup throws, is logged and
            // skipped while the loop goes on with the next key.
            Iterator<?> keys = properties.getProperties().keys();
            while (keys.hasNext()) {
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

        /**
         * Add remote friendly name attribute
         *
         * @return {@link Builder} builder with remote friendly name added
         */
        public Builder appendRemoteFriendlyName() {
            // The IDUtils device name is the fallback and is kept unless the Bluetooth name can be
            // read.
            String remoteFriendlyName = IDUtils.getMyDeviceName();
            try {
                Context context = BelsarioContext.getInstance().getApplicationContext();
                // The Bluetooth adapter name is used only when the BLUETOOTH permission is
                // granted. Any exception keeps the fallback and logs a warning; that includes a
                // device without an adapter, where getDefaultAdapter returns null.
                if (context != null
                        && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED) {
                    remoteFriendlyName = BluetoothAdapter.getDefaultAdapter().getName();
                }
            } catch (Exception e) {
                Logger.w(LOG_TAG, e.getLocalizedMessage());
            }
            mProperties.put(MetricsProperties.Key.REMOTE_FRIENDLY_NAME, remoteFriendlyName);
            return this;
        }

        public Builder appendTimeZone() {
            String timeZone;
            try {
                // The pattern is applied to the current date in the default time zone, so the
                // offset reflects the moment the builder is created. On an exception the value is
                // an empty string, not UNKNOWN.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("ZZZZ");
                timeZone = simpleDateFormat.format(new Date());
            } catch (Exception e) {
                Logger.w(LOG_TAG, e.getLocalizedMessage());
                timeZone = "";
            }

            mProperties.put(MetricsProperties.Key.TIMEZONE, timeZone);
            return this;
        }

        /**
         * Appends geo-location info to the properties
         *
         * @return {@link Builder} builder with geolocation info added
         */
        public Builder appendGeoLocation() {
            if (mGeoProvider == null) {
                Context context = BelsarioContext.getInstance().getApplicationContext();
                if (context != null) {
                    mGeoProvider = new GeoProvider(context);
                }
            }
            // 0.0 doubles as no fix, so a missing provider and an exact 0.0 reading both give
            // UNKNOWN. Each coordinate is checked separately: latitude 0.0 with longitude 10.5
            // gives GEO_LAT UNKNOWN and GEO_LONG "10.5".
            double latitude = mGeoProvider != null ? mGeoProvider.getLatitude() : 0.0;
            double longitude = mGeoProvider != null ? mGeoProvider.getLongitude() : 0.0;
            String latitudeStr = latitude != 0.0 ? String.valueOf(latitude) : "UNKNOWN";
            String longitudeStr = longitude != 0.0 ? String.valueOf(longitude) : "UNKNOWN";
            mProperties.put(MetricsProperties.Key.GEO_LAT, latitudeStr);
            mProperties.put(MetricsProperties.Key.GEO_LONG, longitudeStr);
            return this;
        }

        /**
         * Add entry point attribute for current flow
         */
        public Builder appendEntryPoint(@NonNull EntryPointManager.EntryPoint entryPoint) {
            // Writing the static field makes this entry point visible to every builder created
            // afterwards, not just this one.
            mEntryPoint = entryPoint;
            mProperties.put(MetricsProperties.Key.SDK_ENTRY_POINT, mEntryPoint.toString());
            return this;
        }

        /**
         * Add is allowed screen device available attribute
         */
        public Builder appendIsAllowedScreenDeviceAvailable() {
            // True as soon as the cache counts at least one allowed device; zero gives false.
            mProperties.put(MetricsProperties.Key.IS_ALLOWED_SCREEN_DEVICE_AVAILABLE, DeviceCache.getInstance().getAllowedDeviceCount() > 0);
            return this;
        }

        /**
         * Add is any screen device available attribute
         */
        public Builder appendIsAnyScreenDeviceAvailable() {
            mProperties.put(MetricsProperties.Key.IS_ANY_SCREEN_DEVICE_AVAILABLE, DeviceCache.getInstance().getFoundDeviceCount() > 0);
            return this;
        }

        /**
         * Add all discovered screen devices list attribute
         */
        public Builder appendAllScreenDevicesList() {
            // Only device types are recorded, one entry per found device in the cache's order. Two
            // devices of the same type therefore produce two equal entries, and an empty cache
            // gives an empty array.
            Collection<DeviceInstance> discoveredDevices = DeviceCache.getInstance().getFoundDeviceList();

            JSONArray jsonArray = new JSONArray();
            for (DeviceInstance discoveredDevice : discoveredDevices) {
                jsonArray.put(discoveredDevice.getDeviceType());
            }

            mProperties.put(MetricsProperties.Key.ALL_SCREEN_DEVICES_LIST, jsonArray);
            return this;
        }

        /**
         * Add allowed screen devices list attribute
         */
        public Builder appendAllowedScreenDevicesList() {
            // Built the same way as the full list, but from the allowed devices only.
            ArrayList<DeviceInstance> allowedDevices = DeviceCache.getInstance().getAllowedDeviceList();

            JSONArray jsonArray = new JSONArray();
            for (DeviceInstance allowedDevice : allowedDevices) {
                jsonArray.put(allowedDevice.getDeviceType());
            }

            mProperties.put(MetricsProperties.Key.ALLOWED_SCREEN_DEVICES_LIST, jsonArray);
            return this;
        }

        /**
         * Add device attribute
         */
        public Builder appendDevice(@NonNull DeviceInstance deviceInstance) {
            // distinct_id and SCREEN_DEVICE_ID both carry the unique id. Optional fields are
            // skipped when null, including manufacturer, model name and type. This differs from
            // appendSelectedScreenDevice, which always writes those three, and only this method
            // records the filtered flag.
            mProperties.put(MetricsProperties.Key.distinct_id, deviceInstance.mBelsarioUniqueDeviceID);
            mProperties.put(MetricsProperties.Key.SCREEN_DEVICE_ID, deviceInstance.mBelsarioUniqueDeviceID);
            mProperties.put(MetricsProperties.Key.SCREEN_ALLOWED_STATUS, deviceInstance.getAllowStatus().name());
            mProperties.put(MetricsProperties.Key.SCREEN_DEVICE_FILTERED, deviceInstance.isFiltered);

            if (deviceInstance.mIdfa != null) {
                mProperties.put(MetricsProperties.Key.SCREEN_IDFA, deviceInstance.mIdfa);
            }
            if (deviceInstance.mFriendlyName != null) {
                mProperties.put(MetricsProperties.Key.SCREEN_FRIENDLY_NAME, deviceInstance.mFriendlyName);
            }
            if (deviceInstance.mSerialNumber != null) {
                mProperties.put(MetricsProperties.Key.SCREEN_SERIAL_NUMBER, deviceInstance.mSerialNumber);
            }
            if (deviceInstance.mWifiSSID != null) {
                mProperties.put(MetricsProperties.Key.SCREEN_WIFI_SSID, deviceInstance.mWifiSSID);
            }
            if (deviceInstance.mWifiBSSID != null) {
                mProperties.put(MetricsProperties.Key.SCREEN_WIFI_BSSID, deviceInstance.mWifiBSSID);
            }
            if (deviceInstance.mWifiMac != null) {
                mProperties.put(MetricsProperties.Key.SCREEN_WIFI_MAC_ADDRESS, deviceInstance.mWifiMac);
            }
            //TV box device has a Ethernet mac address. For those devices, we might want to track that too.
            if (deviceInstance.mEthMac != null) {
                mProperties.put(MetricsProperties.Key.SCREEN_ETH_MAC_ADDRESS, deviceInstance.mEthMac);
            }
            if (deviceInstance.mMacAddress != null) {
                mProperties.put(MetricsProperties.Key.SCREEN_MAC_ADDRESS, deviceInstance.mMacAddress);
            }
            if (deviceInstance.mDeviceVersion != null) {

                mProperties.put(MetricsProperties.Key.SCREEN_DEVICE_VERSION, deviceInstance.mDeviceVersion);
            }
            if (deviceInstance.mModelName != null) {
                mProperties.put(MetricsProperties.Key.SCREEN_MODEL_NAME, deviceInstance.mModelName);
            }
            if (deviceInstance.mModelNumber != null) {
                mProperties.put(MetricsProperties.Key.SCREEN_MODEL_NUMBER, deviceInstance.mModelNumber);
            }
            if (deviceInstance.mManufacturer != null) {
                mProperties.put(MetricsProperties.Key.SCREEN_MANUFACTURER, deviceInstance.mManufacturer);
            }
            if (deviceInstance.getDeviceType() != null) {
                mProperties.put(MetricsProperties.Key.SCREEN_DEVICE_TYPE, deviceInstance.getDeviceType().name());
            }
            if (deviceInstance.getRealIP() != null) {
                mProperties.put(MetricsProperties.Key.SCREEN_INTERNAL_IP, deviceInstance.getRealIP());
            }
            return this;
        }

        /**
         * Add selected screen device attribute
         */
        public Builder appendSelectedScreenDevice() {
            // Delegates with the model's current selection, which may be null or the local device.
            DeviceInstance deviceInstance = getSelectedDevice();
            appendSelectedScreenDevice(deviceInstance);
            return this;
        }

        public Builder appendSelectedScreenDevice(DeviceInstance deviceInstance) {
            DeviceType selectedDeviceType = DeviceType.UNKNOWN;
            String selectedDeviceManufacturer = "UNKNOWN";
            String selectedDeviceModelName = "UNKNOWN";

            // The device returned by DeviceInstance.getLocalDevice() is treated like null: no
            // SCREEN_* details are added and only the three UNKNOWN defaults are written.
            if (deviceInstance != null && !DeviceInstance.getLocalDevice().equals(deviceInstance)) {
                //properties when there is a selected device
                selectedDeviceType = deviceInstance.getDeviceType();
                // Manufacturer and model name are copied as they are, with no UNKNOWN substitution
                // when the device leaves them null.
                selectedDeviceManufacturer = deviceInstance.mManufacturer;
                selectedDeviceModelName = deviceInstance.mModelName;

                mProperties.put(MetricsProperties.Key.SCREEN_DEVICE_ID, deviceInstance.mBelsarioUniqueDeviceID);
                mProperties.put(MetricsProperties.Key.SCREEN_ALLOWED_STATUS, deviceInstance.getAllowStatus().name());
                if (deviceInstance.mIdfa != null) {
                    mProperties.put(MetricsProperties.Key.SCREEN_IDFA, deviceInstance.mIdfa);
                }
                if (deviceInstance.mFriendlyName != null) {
                    mProperties.put(MetricsProperties.Key.SCREEN_FRIENDLY_NAME, deviceInstance.mFriendlyName);
                }
                if (deviceInstance.mSerialNumber != null) {
                    mProperties.put(MetricsProperties.Key.SCREEN_SERIAL_NUMBER, deviceInstance.mSerialNumber);
                }
                if (deviceInstance.mWifiSSID != null) {
                    mProperties.put(MetricsProperties.Key.SCREEN_WIFI_SSID, deviceInstance.mWifiSSID);
                }
                if (deviceInstance.mWifiBSSID != null) {
                    mProperties.put(MetricsProperties.Key.SCREEN_WIFI_BSSID, deviceInstance.mWifiBSSID);
                }
                if (deviceInstance.mWifiMac != null) {
                    mProperties.put(MetricsProperties.Key.SCREEN_WIFI_MAC_ADDRESS, deviceInstance.mWifiMac);
                }
                //TV box device has a Ethernet mac address. For those devices, we might want to track that too.
                if (deviceInstance.mEthMac != null) {
                    mProperties.put(MetricsProperties.Key.SCREEN_ETH_MAC_ADDRESS, deviceInstance.mEthMac);
                }
                if (deviceInstance.mMacAddress != null) {
                    mProperties.put(MetricsProperties.Key.SCREEN_MAC_ADDRESS, deviceInstance.mMacAddress);
                }
                if (deviceInstance.mDeviceVersion != null) {

                    mProperties.put(MetricsProperties.Key.SCREEN_DEVICE_VERSION, deviceInstance.mDeviceVersion);
                }
                if (deviceInstance.mModelNumber != null) {
                    mProperties.put(MetricsProperties.Key.SCREEN_MODEL_NUMBER, deviceInstance.mModelNumber);
                }
                if (deviceInstance.getRealIP() != null) {
                    mProperties.put(MetricsProperties.Key.SCREEN_INTERNAL_IP, deviceInstance.getRealIP());
                }
            }

            // These three keys are written in every case, so every event that uses this method has
            // a device type, manufacturer and model name, even without a selection.
            mProperties.put(MetricsProperties.Key.SCREEN_DEVICE_TYPE, selectedDeviceType);
            mProperties.put(MetricsProperties.Key.SCREEN_MANUFACTURER, selectedDeviceManufacturer);
            mProperties.put(MetricsProperties.Key.SCREEN_MODEL_NAME, selectedDeviceModelName);
            return this;
        }

        /**
         * Add is auto selected screen device attribute
         */
        public Builder appendIsAutoSelectedScreenDevice() {
            EntryPointManager entryPointManager = BelsarioUi.getWorkflowManager().getLastCreatedEntryPointManager();
            // True only when a last created entry point manager exists and its automatic device
            // selection state holds a device instance.
            boolean isAutoSelected = entryPointManager != null && entryPointManager.getWorkflowState().getAutomaticDeviceSelectionState().getAutomaticallySelectedDeviceInstance() != null;
            mProperties.put(MetricsProperties.Key.AUTO_SELECTED, isAutoSelected);
            return this;
        }

        /**
         * Add is screen device selected attribute
         */
        public Builder appendIsScreenDeviceSelected() {
            DeviceInstance deviceInstance = getSelectedDevice();
            appendIsScreenDeviceSelected(deviceInstance);
            return this;
        }

        public Builder appendIsScreenDeviceSelected(DeviceInstance deviceInstance) {
            // Applies the same local-device rule as appendSelectedScreenDevice, so for one device
            // the flag and the SCREEN_* fields agree.
            boolean isSelected = deviceInstance != null && !DeviceInstance.getLocalDevice().equals(deviceInstance);
            mProperties.put(MetricsProperties.Key.IS_SCREEN_DEVICE_SELECTED, isSelected);
            return this;
        }

        /**
         * Add video info attribute
         */
        public Builder appendVideoInfo() {
            // The current video is preferred and the requested one is used only when there is no
            // current video. If both are null, no video keys are added at all;
            // appendVideoInfo(null) writes UNKNOWN instead.
            VideoInfo videoInfo = getCurrentVideoInfo();
            if (videoInfo == null) {
                /*
                 * No current video. Choose requested video.
                 */
                videoInfo = getRequestedVideoInfo();
            }

            if (videoInfo != null) {
                appendVideoInfo(videoInfo);
            }
            return this;
        }

        public Builder appendCurrentVideoInfo() {
            // Passes the model's current video straight to the one-argument form, so a missing
            // video yields UNKNOWN fields rather than no fields.
            VideoInfo videoInfo = CurrentVideoModel.getInstance().getCurrentVideo();
            return appendVideoInfo(videoInfo);
        }

        public Builder appendRequestedVideoInfo() {
            VideoInfo videoInfo = CurrentVideoModel.getInstance().getRequestedVideo();
            return appendVideoInfo(videoInfo);
        }

        public Builder appendVideoInfo(VideoInfo videoInfo) {
            String videoId = "UNKNOWN";
            String videoTitle = "UNKNOWN";
            String videoIsLive = "UNKNOWN";

            // The live flag is stored as the string "true" or "false". Custom metadata and stream
            // info are appended afterwards, and both return at once for a null videoInfo.
            if (videoInfo != null) {
                //videoInfo not null case
                videoId = videoInfo.getGUID();
                videoTitle = videoInfo.getTitle();
                videoIsLive = String.valueOf(videoInfo.isLive());
            }
            mProperties.put(MetricsProperties.Key.VIDEO_ID, videoId);
            mProperties.put(MetricsProperties.Key.VIDEO_TITLE, videoTitle);
            mProperties.put(MetricsProperties.Key.VIDEO_IS_LIVE, videoIsLive);
            appendCustomMetadata(videoInfo);
            appendCustomStreamInfo(videoInfo);
            return this;
        }

        /**
         * Add Flow parameters to metrics
         */
        public Builder appendSmartPlayOptions(SmartPlayOptions smartPlayOptions) {
            if (smartPlayOptions == null) {
                return this;
            }
            boolean flowParamIsFromSmartNotification = smartPlayOptions.isFromSmartNotification;
            Logger.v(LOG_TAG, "Adding flow parameter isFromSmartNotification = " + flowParamIsFromSmartNotification);
            // Stored as a boolean, while the card visibility below is stored as a fixed string.
            mProperties.put(MetricsProperties.Key.IS_FROM_SMARTNOTIFICATION, flowParamIsFromSmartNotification);

            String smartPlayCardVisibility;
            // Any visibility value without its own case falls into default and is reported as
            // ShowHideBasedOnConfiguration, the same as the explicit configuration-based value.
            switch (smartPlayOptions.smartPlayCardVisibility) {
                case SmartPlayCardVisibilityForceShow:
                    smartPlayCardVisibility = "ForceShow";
                    break;
                case SmartPlayCardVisibilityForceHide:
                    smartPlayCardVisibility = "ForceHide";
                    break;
                case SmartPlayCardVisibilityShowHideBasedOnConfiguration:
                default:
                    smartPlayCardVisibility = "ShowHideBasedOnConfiguration";
                    break;
            }
            mProperties.put(MetricsProperties.Key.SMART_PLAY_CARD_VISIBILITY, smartPlayCardVisibility);
            return this;
        }

        public Builder appendCustomMetadata(VideoInfo videoInfo) {
            if (videoInfo == null) {
                return this;
            }
            // Skipped when the video has no metadata or its custom metadata has length 0, so an
            // empty custom object adds no keys.
            if (videoInfo.getMetadata() != null && videoInfo.getMetadata().getCustomMetadata().length() > 0) {

                JSONObject flatCustomMetadata = new JSONObject();
                try {
                    // A JSONException is only logged; whatever flatten wrote to flatCustomMetadata
                    // before failing is still prefixed and merged.
                    JSONUtils.flatten(null, videoInfo.getMetadata().getCustomMetadata(), flatCustomMetadata);
                } catch (JSONException e) {
                    Logger.e(LOG_TAG, "Error flattening custommetadata keys : " + e.getLocalizedMessage());
                }

                //let each key in the customMetadataObject be prefixed with CUSTOM_METADATA_ for better namespacing
                MetricsProperties customMetadata = JSONUtils.prefixAttributeKeysWith("CUSTOM_METADATA", "_", flatCustomMetadata);

                // Uses combine instead of append(MetricsProperties), whose Key.valueOf lookup
                // would reject any prefixed name that is not a Key constant.
                mProperties.combine(customMetadata);
            }
            return this;
        }

        public Builder appendCustomStreamInfo(VideoInfo videoInfo) {
            if (videoInfo == null) {
                return this;
            }

            // Mirrors appendCustomMetadata for the stream info: skipped when there is no stream
            // info or the custom object has length 0.
            if (videoInfo.getStreamInfo() != null && videoInfo.getStreamInfo().getCustomStreamInfo().length() > 0) {

                JSONObject flatCustomStreamInfo = new JSONObject();
                try {
                    JSONUtils.flatten(null, videoInfo.getStreamInfo().getCustomStreamInfo(), flatCustomStreamInfo);
                } catch (JSONException e) {
                    Logger.e(LOG_TAG, "Error flattening customstreaminfo keys : " + e.getLocalizedMessage());
                }

                //let each key in the customstreamInfoObject be prefixed with CUSTOM_STREAMINFO_ for better namespacing
                MetricsProperties customStreamInfo = JSONUtils.prefixAttributeKeysWith("CUSTOM_STREAMINFO", "_", flatCustomStreamInfo);
                // Merged with combine for the same reason as the custom metadata, since the
                // prefixed names are not Key constants.
                mProperties.combine(customStreamInfo);
            }

            return this;
        }

        /**
         * Add Deep Link info to metrics
         */
        public Builder appendDeepLinkInfo(String deepLinkDeviceID, String deepLinkAppID, String deepLinkSessionID, String deepLinkReferrer) {
            // Each of the four values is normalized the same way, with null or "" becoming UNKNOWN
            // before it is put.
            deepLinkDeviceID = deepLinkDeviceID == null || deepLinkDeviceID.isEmpty() ? "UNKNOWN" : deepLinkDeviceID;
            mProperties.put(MetricsProperties.Key.VIDEO_ID, deepLinkDeviceID);

            deepLinkAppID = deepLinkAppID == null || deepLinkAppID.isEmpty() ? "UNKNOWN" : deepLinkAppID;
            mProperties.put(MetricsProperties.Key.SOURCE_APPLICATION, deepLinkAppID);

            deepLinkSessionID = deepLinkSessionID == null || deepLinkSessionID.isEmpty() ? "UNKNOWN" : deepLinkSessionID;
            mProperties.put(MetricsProperties.Key.REMOTE_SESSION_ID, deepLinkSessionID);

            deepLinkReferrer = deepLinkReferrer == null || deepLinkReferrer.isEmpty() ? "UNKNOWN" : deepLinkReferrer;
            mProperties.put(MetricsProperties.Key.REMOTE_REFERRER, deepLinkReferrer);

            return this;
        }

        public MetricsProperties build() {
            // Returns the builder's own bundle, not a copy. Puts on the result, as
            // newDeviceDiscovered does, and later appends on the same builder both change what was
            // returned.
            return mProperties;
        }

        public Builder appendInstallableScreenDevicesList(@Nullable List<DeviceInstance> installableDevices) {
            // A null list leaves INSTALLABLE_SCREEN_DEVICES_LIST out, while an empty list records
            // an empty array.
            if (installableDevices != null) {
                JSONArray jsonArray = new JSONArray();
                for (DeviceInstance installableDevice : installableDevices) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        // JSONObject.put with a null value removes the key. A device with no
                        // friendly name, model name or IP therefore yields an object without that
                        // field.
                        jsonObject.put(MetricsProperties.Key.SCREEN_DEVICE_ID.name(), installableDevice.mBelsarioUniqueDeviceID);
                        jsonObject.put(MetricsProperties.Key.SCREEN_DEVICE_TYPE.name(), installableDevice.getDeviceType().name());
                        jsonObject.put(MetricsProperties.Key.SCREEN_FRIENDLY_NAME.name(), installableDevice.mFriendlyName);
                        jsonObject.put(MetricsProperties.Key.SCREEN_MODEL_NAME.name(), installableDevice.mModelName);
                        jsonObject.put(MetricsProperties.Key.SCREEN_INTERNAL_IP.name(), installableDevice.getRealIP());
                    } catch (JSONException e) {
                        // The partly filled object is still added to the array, so the array keeps
                        // one entry per installable device.
                        Logger.e(LOG_TAG, "Error appending metrics property", e);
                    }

                    jsonArray.put(jsonObject);
                }
                mProperties.put(MetricsProperties.Key.INSTALLABLE_SCREEN_DEVICES_LIST, jsonArray);
            }

            return this;
        }
    }
}
