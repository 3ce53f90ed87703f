package tv.belsario.config.api;

import android.net.Uri;
import android.os.SystemClock;

import androidx.annotation.VisibleForTesting;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.belsario.config.api.smartHandoff.SmartHandoffConfig;
import tv.belsario.config.api.ui.UIConfig;
import tv.belsario.environment.ServiceAddresses;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.JSONReader;
import tv.belsario.utils.Logger;

/**
 * The app's settings: the config document that the config service serves for the app id
 * (GET {configService}/apps/{appId}), fetched by fetchConfig when the SDK starts and kept in
 * memory. Its shape:
 * <pre>
 * {"client": {"ipv4", "ipv6"}: the phone's address as the service sees it,
 *  "data": {"items": [{ the app's settings:
 *     "sdkMode": "ACTIVE" | "PASSIVE", "allowedDevices": [config names],
 *     "screenDevices": [ScreenDeviceConfig objects], "ui": UIConfig, "smartHandoff",
 *     "system": SystemConfig, and the feature settings ("discoveryModule", "metricsParams"...)}]}}
 * </pre>
 * Feature settings are read by their key path inside the item, e.g.
 * "discoveryModule.scanners.shouldSearchForWIFI"; the full document's paths start with
 * "data.items.". The getters that need the document throw ConfigDBException while there is none.
 */
public class ConfigManager {

    public static final String LOG_TAG = "ConfigManager";
    public static final String APPS_PATH = "/apps/";
    private static final String ITEM_PATH = "data.items.";

    private static ConfigManager sInstance;

    private volatile String mAppId = "";
    private volatile ConfigMode mConfigMode = ConfigMode.CONFIG_FETCH_NOT_STARTED_MODE;
    private volatile SDKMode mSdkMode = SDKMode.PASSIVE;
    private volatile long mFetchStartedAt;
    private volatile Document mDocument;
    private final List<ICommandCallback<SDKMode>> mConfigFetchCallbacks = new CopyOnWriteArrayList<>();

    /** What one fetched document holds, read once when it arrives. */
    private static final class Document {
        final JSONObject json;
        final Map<String, ScreenDeviceConfig> screenDevices = new HashMap<>();
        final Set<String> allowedDevices = new HashSet<>();
        final UIConfig uiConfig;
        final SmartHandoffConfig smartHandoffConfig;
        final SystemConfig systemConfig;
        final SDKMode sdkMode;

        Document(JSONObject json) throws JSONException {
            this.json = json;
            JSONObject item = json.getJSONObject("data").getJSONArray("items").getJSONObject(0);
            JSONArray devices = item.optJSONArray("screenDevices");
            for (int i = 0; devices != null && i < devices.length(); i++) {
                ScreenDeviceConfig device = new ScreenDeviceConfig(devices.getJSONObject(i));
                screenDevices.put(device.mDeviceType, device);
            }
            JSONArray allowed = item.optJSONArray("allowedDevices");
            for (int i = 0; allowed != null && i < allowed.length(); i++) {
                allowedDevices.add(allowed.getString(i));
            }
            uiConfig = new UIConfig(item.optJSONObject("ui"));
            smartHandoffConfig = new SmartHandoffConfig(item.optJSONObject("smartHandoff"));
            systemConfig = new SystemConfig(item.optJSONObject("system"));
            sdkMode = SDKMode.valueOf(item.optString("sdkMode", SDKMode.ACTIVE.name()));
        }
    }

    public static synchronized ConfigManager getInstance() {
        if (sInstance == null) {
            sInstance = new ConfigManager();
        }
        return sInstance;
    }

    /** The SDK uses getInstance(); a separate instance is for tests. */
    @VisibleForTesting
    public ConfigManager() {
    }

    /**
     * Fetches the app's config document from the config service. The mode is
     * CONFIG_FETCH_IN_PROGRESS_MODE until the answer comes, then CONFIG_SERVICE_MODE with the new
     * document, or NO_CONFIG_MODE without one (an unknown app id, no service, a bad document). Each
     * config fetch callback then hears of it on the UI thread: onSuccess with the SDK mode, or
     * onFailure.
     */
    public void fetchConfig(final String appId) {
        mAppId = appId;
        mFetchStartedAt = SystemClock.elapsedRealtime();
        mConfigMode = ConfigMode.CONFIG_FETCH_IN_PROGRESS_MODE;
        final String url = ServiceAddresses.configService() + APPS_PATH + Uri.encode(appId);
        Logger.d(LOG_TAG, "Fetching config from " + url);
        AsyncHttp.getInstance().get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    Document document = new Document(new JSONObject(new String(responseBody, StandardCharsets.UTF_8)));
                    onConfigFetched(document, null);
                } catch (JSONException | IllegalArgumentException e) {
                    onConfigFetched(null, BelsarioError.newError("JSON_ERROR", "Bad config document from " + url + ": " + e.getMessage()));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                onConfigFetched(null, BelsarioError.newError("COMMAND_FAILED",
                        "Config fetch from " + url + " failed: " + (error != null ? error.getMessage() : statusCode)));
            }
        });
    }

    private void onConfigFetched(Document document, BelsarioError error) {
        mDocument = document;
        mSdkMode = document != null ? document.sdkMode : SDKMode.PASSIVE;
        mConfigMode = document != null ? ConfigMode.CONFIG_SERVICE_MODE : ConfigMode.NO_CONFIG_MODE;
        Logger.i(LOG_TAG, "Config fetch ended in " + mConfigMode + (error != null ? ": " + error.getMessage() : ""));
        for (ICommandCallback<SDKMode> callback : mConfigFetchCallbacks) {
            if (document != null) {
                callback.onSuccess(mSdkMode);
            } else {
                callback.onFailure(error);
            }
        }
    }

    public void addConfigFetchCallback(ICommandCallback<SDKMode> callback) {
        mConfigFetchCallbacks.add(callback);
    }

    public void removeConfigFetchCallback(ICommandCallback<SDKMode> callback) {
        mConfigFetchCallbacks.remove(callback);
    }

    private Document document() throws ConfigDBException {
        Document document = mDocument;
        if (mConfigMode != ConfigMode.CONFIG_SERVICE_MODE || document == null) {
            throw new ConfigDBException("No config (" + mConfigMode + ")");
        }
        return document;
    }

    public ConfigMode getConfigMode() {
        return mConfigMode;
    }

    public SDKMode getSdkMode() {
        return mSdkMode;
    }

    public boolean isActiveMode() {
        return mSdkMode == SDKMode.ACTIVE;
    }

    /** The app id of the last fetch, empty before one. */
    public String getAppID() {
        return mAppId;
    }

    /** 0 before a fetch has started. */
    public Long timeSinceConfigFetchStartedInSeconds() {
        return mFetchStartedAt == 0 ? 0L : (SystemClock.elapsedRealtime() - mFetchStartedAt) / 1000;
    }

    /** The whole document; empty while there is none. */
    public JSONObject getJson() {
        Document document = mDocument;
        return document != null ? document.json : new JSONObject();
    }

    /** The screen device config of that config name (DeviceType.mConfigName), null if none. */
    public ScreenDeviceConfig getScreenDeviceConfig(String configName) throws ConfigDBException {
        return document().screenDevices.get(configName);
    }

    /** The config names of the device types that the app may use. */
    public Set<String> getAllowedDeviceSet() throws ConfigDBException {
        return Collections.unmodifiableSet(document().allowedDevices);
    }

    public UIConfig getUIConfig() throws ConfigDBException {
        return document().uiConfig;
    }

    public SmartHandoffConfig smartHandoffConfig() throws ConfigDBException {
        return document().smartHandoffConfig;
    }

    public SystemConfig getSystemConfig() throws ConfigDBException {
        return document().systemConfig;
    }

    /** The phone's external IPv4 address as the config service saw it. */
    public String getExternalIPV4Address() throws ConfigDBException {
        return client().optString("ipv4");
    }

    /** The phone's IPv6 address as the config service saw it; empty when it came over IPv4. */
    public String getIPv6Address() throws ConfigDBException {
        return client().optString("ipv6");
    }

    private JSONObject client() throws ConfigDBException {
        JSONObject client = document().json.optJSONObject("client");
        return client != null ? client : new JSONObject();
    }

    /** The feature setting at that key path; false when there is none. */
    public boolean getFeatureBooleanConfig(String keyPath) {
        return getFeatureBooleanConfig(keyPath, false);
    }

    public boolean getFeatureBooleanConfig(String keyPath, boolean defaultValue) {
        return JSONReader.getBoolean(getJson(), ITEM_PATH + keyPath, defaultValue);
    }

    public int getFeatureIntegerConfig(String keyPath, int defaultValue) {
        return JSONReader.getInteger(getJson(), ITEM_PATH + keyPath, defaultValue);
    }
}
