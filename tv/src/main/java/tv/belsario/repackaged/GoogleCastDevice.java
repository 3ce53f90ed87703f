package tv.belsario.repackaged;

import android.text.TextUtils;

import androidx.annotation.VisibleForTesting;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.config.api.ConfigDBException;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.utils.JSONReader;
import tv.belsario.utils.Logger;

/**
 * Model of a Google Cast device.
 */
public class GoogleCastDevice extends BaseDevice {

    public static final String TAG = "p6";

    // Keys for data in belsario config jsons
    /** Flag on whether to filter vizio googlecast devices */
    private static final String VIZIO_FILTER_FLAG_KEY =
            "data.items.discoveryModule.scanners.googleCast.shouldFilterGooglecastOfVizioSmartcast";

    /** List of filters to apply on googlecast scanned vizio smartcast devices */
    private static final String VIZIO_FILTERS_KEY =
            "data.items.discoveryModule.scanners.googleCast.vizioSmartcastFilters";

    /** Flag on whether to filter LG WebOS googlecast devices */
    private static final String LG_FILTER_FLAG_KEY =
            "data.items.discoveryModule.scanners.googleCast.shouldFilterGooglecastOfLGWebOS";

    /** List of filters to apply on googlecast scanned LG WebOS devices */
    private static final String LG_FILTERS_KEY =
            "data.items.discoveryModule.scanners.googleCast.lgWebOSFilters";

    public MediaRouter.RouteInfo routeInfo = null;

    public CastDevice castDevice = null;

    public int servicePort = 0;

    public GoogleCastDevice() {
        protocol = DeviceProtocol.GOOGLECAST;
    }

    public GoogleCastDevice(MediaRouter.RouteInfo routeInfo) {
        this.routeInfo = routeInfo;
        // castDevice is null when the route extras hold no cast device. Then only the protocol is
        // set and every other field keeps its default.
        this.castDevice = CastDevice.getFromBundle(routeInfo.getExtras());
        protocol = DeviceProtocol.GOOGLECAST;

        if (castDevice != null) {
            id = castDevice.getDeviceId();
            String hostAddress = castDevice.getInetAddress().getHostAddress();
            Logger.i(TAG, "hostAddress " + hostAddress);
            Logger.i(TAG, "isOnLocalNetwork " + castDevice.isOnLocalNetwork());
            Logger.i(TAG, "hasIPv4Address " + castDevice.hasIPv4Address());
            Logger.i(TAG, "hasIPv6Address " + castDevice.hasIPv6Address());
            if (TextUtils.isEmpty(hostAddress)) {
                hostAddress = "0.0.0.0";
            }
            ipAddress = hostAddress;
            ipAddress = ipAddress + "-CHROMECAST";
            instanceKey = ipAddress;
            onLocalNetwork = castDevice.isOnLocalNetwork();
            hasIPv6Address = castDevice.hasIPv6Address();
            deviceId = castDevice.getDeviceId();
            version = castDevice.getDeviceVersion();
            friendlyName = castDevice.getFriendlyName();
            modelName = castDevice.getModelName();
            servicePort = castDevice.getServicePort();
        }
    }

    /**
     * Copies the base device info and the cast references; the route and cast objects are shared,
     * not duplicated.
     */
    public void copyFrom(GoogleCastDevice ssdpSDKDevice) {
        super.copyDeviceInfo(ssdpSDKDevice);
        this.routeInfo = ssdpSDKDevice.routeInfo;
        this.castDevice = ssdpSDKDevice.castDevice;
        this.servicePort = ssdpSDKDevice.servicePort;
    }

    /**
     * Determines whether the googlecast device discovered is really a LG WebOS device
     * that should be filtered out. Uses json config and filters to determine if needed.
     * @return true if the device should be filtered out, false otherwise
     */
    private boolean shouldFilterLgWebOs() {
        try {
            Set<String> allowedDevices = ConfigManager.getInstance().getAllowedDeviceSet();
            // With no allow list, LG devices are never filtered.
            if (allowedDevices == null) {
                return false;
            }
            if (!allowedDevices.contains(DeviceType.LG_WEBOS.id)) {
                // LG WebOS devices are not whitelisted, so we don't care.
                return false;
            }

            JSONObject json = ConfigManager.getInstance().getJson();
            // A missing flag counts as true, so filtering stays on unless the config turns it off.
            if (!JSONReader.getBoolean(
                    json,
                    LG_FILTER_FLAG_KEY,
                    true)) {
                // Flag is false, so we don't care.
                return false;
            }

            return matchesLgFilters();
        } catch (ConfigDBException e) {
            Logger.e(TAG, "Config is not active");
            Logger.wtf();
        }
        // Something went wrong with reading the json config.
        return false;
    }

    @Override
    protected String describe() {
        String jsonString = super.describe();
        String deviceString = (castDevice == null) ? "" : castDevice.toString();
        return String.format("%s %s", jsonString, deviceString);
    }

    /**
     * Order matters: the Vizio filter, then the LG filter, then the Sony model check. Anything
     * else is a Chromecast. A config error in the Vizio step still falls through to the LG check.
     */
    @Override
    public DeviceType getDeviceType() {
        try {
            Set<String> allowedDevices = ConfigManager.getInstance().getAllowedDeviceSet();
            if (allowedDevices != null) {
                // Vizio filters apply only when Vizio Smartcast is in the allow list and the flag
                // is not false.
                if (allowedDevices.contains(DeviceType.VIZIO_SMARTCAST.id)) {
                    // Vizio Smartcast devices are whitelisted, so check if filters apply.
                    JSONObject configJson = ConfigManager.getInstance().getJson();
                    if (JSONReader.getBoolean(
                            configJson,
                            VIZIO_FILTER_FLAG_KEY,
                            true)) {
                        if (matchesVizioFilters()) {
                            return DeviceType.BAD_DEVICE;
                        }
                    }
                }
            }
            // Don't know if device is supported, so use default strategy below.
        } catch (ConfigDBException e) {
            Logger.e("LOG_TAG", "Config is not active");
            Logger.wtf();
            // Something went wrong with reading the json config. However since we can't send
            // errors in this function return the device below to let logic going further downstream.
        }

        // Check LG WebOS filters
        if (shouldFilterLgWebOs()) {
            return DeviceType.BAD_DEVICE;
        }

        // Default strategy is to assume unknown google cast devices are chromecasts.

        // Check for Sony Android TV
        if (modelName.toLowerCase().contains("bravia"))
            return DeviceType.SONY_ANDROID_TV;

        return DeviceType.CHROMECAST;
    }

    /**
     * Checks the filters from json config and compares with this device to
     * determine if it is actually a vizio smartcast running googlecast.
     * @return true if filters match for vizio smartcast, false otherwise
     */
    @VisibleForTesting
    public Boolean matchesVizioFilters() {
        try {
            // The built-in filter is used only when the config has no filter list under the key.
            JSONObject filter = new JSONObject();
            filter.put("property","modelName");
            filter.put("matcher", "^[A-Z][0-9][0-9]([a-z]|[0-9])*?-[A-Z][0-9]$");
            JSONArray defaultFilters = new JSONArray();
            defaultFilters.put(filter);

            JSONObject configJson = ConfigManager.getInstance().getJson();
            JSONArray filtersJson = JSONReader.getJSONArray(
                    configJson,
                    VIZIO_FILTERS_KEY,
                    defaultFilters);

            return DeviceFilterMatcher.matches(this, ScreenDeviceConfig.deserializeFilters(filtersJson));
        } catch (JSONException e) {
            Logger.e(TAG, "JSON array while checking googlecast of vizio smartcast");
            Logger.wtf();
            // Something went wrong with building the json config.
        }
        return false;
    }

    /**
     * Checks the filters from json config and compares with this device to
     * determine if it is actually a LG WebOS running googlecast.
     * @return true if filters match for LG WebOS, false otherwise
     */
    @VisibleForTesting
    public boolean matchesLgFilters() {
        try {
            // A missing, empty or "UNKNOWN" model name never matches the LG filters.
            if (modelName == null || modelName.isEmpty() || modelName.equals("UNKNOWN")) {
                Logger.d(TAG, "Model name is empty while checking googlecast of LG webOS");
                return false;
            }

            JSONObject filter = new JSONObject();
            filter.put("property","modelName");
            filter.put("matcher", "^(...)[ajkmnpqrtAJKMNPQRT].+$|^OLED(...)[12345789xX].+$|.*(NANO|QNED).*");
            JSONArray defaultFilters = new JSONArray();
            defaultFilters.put(filter);

            JSONObject configJson = ConfigManager.getInstance().getJson();
            JSONArray filtersJson = JSONReader.getJSONArray(
                    configJson,
                    LG_FILTERS_KEY,
                    defaultFilters);

            // A JSON error while building or reading filters counts as no match.
            return DeviceFilterMatcher.matches(this, ScreenDeviceConfig.deserializeFilters(filtersJson));
        } catch (JSONException e) {
            Logger.e(TAG, "JSON array while checking googlecast of LG webOS");
            Logger.wtf();
            // Something went wrong with building the json config.
        }
        return false;
    }

    @Override
    protected void fromJson(JSONObject jsonObject) {
        super.fromJson(jsonObject);
        try {
            // Route, cast handle and port are not restored from JSON, so a device read back has
            // none of them.
            routeInfo = null;
            castDevice = null;
            servicePort = 0;
        } catch (Exception e) {
            Logger.w(TAG, "Could not convert JSON to SSDPInstance");
        }
    }

    @Override
    public String describeDetails() {
        String result = super.describeDetails();
        // Appends labelled lines for the cast device, IP and port after the base details.
        result += "\n[CastDevice     ] ";
        String deviceString = (castDevice == null) ? "" : castDevice.toString();
        result += deviceString;
        result += "\n[IP Address     ] ";
        result += ipAddress;
        result += "\n[Service Port   ] ";
        result += servicePort;
        result += "\n-----------------";
        return result;
    }

}
