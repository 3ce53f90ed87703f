/*
 * Wraps a Google Cast route from the media router as a service instance. The route constructor
 * copies the cast device's address, IDs, names and port into the shared base-class fields, and
 * puts a fallback address in place of an empty host address. Device type inference runs two
 * config-driven filters first. A Vizio SmartCast or LG webOS TV seen through Google Cast becomes
 * BAD_DEVICE when that type is allowed and its config flag (true when absent) asks for it.
 * Otherwise a model name containing "bravia" gives a Sony Android TV, and anything else a
 * Chromecast.
 */
package tv.belsario.model.types.services;

import android.text.TextUtils;

import androidx.annotation.VisibleForTesting;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.config.api.ConfigDBException;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.model.types.devices.AllowedDeviceFilter;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.utils.JSONReader;
import tv.belsario.utils.Logger;

//
// Class to represent a Google Cast device, aka a service point
//
public class GoogleCastServiceInstance extends ServiceInstance {

    public static final String LOG_TAG = "GoogleCastServiceInstance";
    public static final String CONFIG_ABS_KEYPATH_data_items0_discoveryModule_scanners_googleCast_shouldFilterGooglecastOfVizioSmartcast = "data.items.discoveryModule.scanners.googleCast.shouldFilterGooglecastOfVizioSmartcast";
    public static final String CONFIG_ABS_KEYPATH_data_items0_discoveryModule_scanners_googleCast_vizioSmartcastFilters = "data.items.discoveryModule.scanners.googleCast.vizioSmartcastFilters";
    public static final String CONFIG_ABS_KEYPATH_data_items0_discoveryModule_scanners_googleCast_shouldFilterGooglecastOfLGWebOS = "data.items.discoveryModule.scanners.googleCast.shouldFilterGooglecastOfLGWebOS";
    public static final String CONFIG_ABS_KEYPATH_data_items0_discoveryModule_scanners_googleCast_lgWebOSFilters = "data.items.discoveryModule.scanners.googleCast.lgWebOSFilters";

    /**
     * Route and cast device stay null after the no-argument constructor and after fromJSONObject;
     * only the route constructor and update fill them.
     */
    public MediaRouter.RouteInfo mRouteInfo = null;
    public CastDevice mCastDevice = null;
    public int mServicePort = 0;

    //-------------------------------------------
    //
    // Constructor / Destructor
    //
    //-------------------------------------------

    public GoogleCastServiceInstance() {
        super();
        mServiceType = ServiceType.GOOGLECAST;
    }

    public GoogleCastServiceInstance(MediaRouter.RouteInfo routeInfo) {

        super();

        mRouteInfo = routeInfo;
        // When getFromBundle finds no cast device in the route's extras, the block below is
        // skipped and all base-class fields keep their defaults.
        mCastDevice = CastDevice.getFromBundle(routeInfo.getExtras());
        mServiceType = ServiceType.GOOGLECAST;

        if (mCastDevice != null) {
            mBelsarioUniqueID = mCastDevice.getDeviceId();
            String hostAddress = mCastDevice.getInetAddress().getHostAddress();
            Logger.i(LOG_TAG, "hostAddress "+hostAddress);
            Logger.i(LOG_TAG, "isOnLocalNetwork "+mCastDevice.isOnLocalNetwork());
            Logger.i(LOG_TAG, "hasIPv4Address "+mCastDevice.hasIPv4Address());
            Logger.i(LOG_TAG, "hasIPv6Address "+mCastDevice.hasIPv6Address());
            // TextUtils.isEmpty is true for both null and "", so mInternalIP and mDeviceMapId
            // always get a non-empty value.
            if(TextUtils.isEmpty(hostAddress)) {
                hostAddress = "0.0.0.0";
            }
            mInternalIP = hostAddress;
            mDeviceMapId = hostAddress;
            mIsOnLocalNetwork = mCastDevice.isOnLocalNetwork();
            mHasIPv6 = mCastDevice.hasIPv6Address();
            mDeviceID = mCastDevice.getDeviceId();
            mDeviceVersion = mCastDevice.getDeviceVersion();
            mFriendlyName = mCastDevice.getFriendlyName();
            mModelName = mCastDevice.getModelName();
            mServicePort = mCastDevice.getServicePort();
        }
    }

    /**
     * The base fields are copied first, then the cast fields; route and cast device are shared by
     * reference with other, not copied.
     */
    public void update(GoogleCastServiceInstance other) {
        super.update(other);
        mRouteInfo = other.mRouteInfo;
        mCastDevice = other.mCastDevice;
        mServicePort = other.mServicePort;
    }

    @Override
    public String getComparisonKey() {

        String key = super.getComparisonKey();
        // An absent cast device adds an empty string, so base key "K" becomes "K " with a trailing
        // space.
        key = String.format("%s %s", key, mCastDevice == null ? "" : mCastDevice.toString());

        return key;
    }


    //-------------------------------------------
    //
    // Device Type Inference
    //
    //-------------------------------------------

    @Override
    public DeviceType inferDeviceType() {

        try {
            Set<String> allowedDeviceTypes = ConfigManager.getInstance().getAllowedDeviceSet();
            // The Vizio check runs only when VIZIO_SMARTCAST is in the allowed set; a null set
            // skips it.
            if (allowedDeviceTypes != null && allowedDeviceTypes.contains(DeviceType.VIZIO_SMARTCAST.mConfigName)) {
                // The flag is true when the config path is absent.
                Boolean shouldFilterGoogleCastServiceinstanceOfVizioSmartcast = JSONReader.getBoolean(ConfigManager.getInstance().getJson(), CONFIG_ABS_KEYPATH_data_items0_discoveryModule_scanners_googleCast_shouldFilterGooglecastOfVizioSmartcast, true);
                if (shouldFilterGoogleCastServiceinstanceOfVizioSmartcast && isGooglecastServiceOfVizioSmartcastDevice()) {
                    return DeviceType.BAD_DEVICE;
                }
            }
        } catch (ConfigDBException e) {
            // A config error skips only the Vizio check; the LG and model-name checks below still
            // run.
            Logger.e(LOG_TAG, "Config is not active");
            Logger.wtf();
        }
        // An LG webOS TV that Google Cast also finds is left to its webOS service.
        if (shouldFilterLgWebOs()) {
            return DeviceType.BAD_DEVICE;
        }
        // Expects a non-null mModelName; lower-casing makes "XY BRAVIA" and "xy bravia" match
        // alike.
        if (mModelName.toLowerCase().contains("bravia")) {
            return DeviceType.SONY_ANDROID_TV;
        }
        return DeviceType.CHROMECAST;
    }

    /**
     * Without config filters, one built-in filter is used on modelName: an uppercase letter, two
     * digits, a lazy run of lowercase letters or digits, a hyphen, then an uppercase letter and
     * one digit. For example "A12b3-C4" fits, while "A12b3-C45" does not. A JSONException yields
     * false.
     */
    @VisibleForTesting
    public Boolean isGooglecastServiceOfVizioSmartcastDevice() {
        try {
            JSONObject filter = new JSONObject();
            filter.put("property", "modelName");
            filter.put("matcher", "^[A-Z][0-9][0-9]([a-z]|[0-9])*?-[A-Z][0-9]$");
            JSONArray defaultFiltersForBadDevice = new JSONArray();
            defaultFiltersForBadDevice.put(filter);
            JSONArray filtersJsonArray;
            // Filters set at the vizioSmartcastFilters path replace the built-in array entirely.
            filtersJsonArray = JSONReader.getJSONArray(ConfigManager.getInstance().getJson(), CONFIG_ABS_KEYPATH_data_items0_discoveryModule_scanners_googleCast_vizioSmartcastFilters, defaultFiltersForBadDevice);

            ArrayList<ConcurrentHashMap<String, String>> filters = ScreenDeviceConfig.deserializeFilters(filtersJsonArray);
            // The JSON array is turned into property-to-pattern maps, and the match result is
            // returned unchanged.
            return AllowedDeviceFilter.doesServiceMatchFilters(this, filters);
        } catch (JSONException jex) {
            Logger.e(LOG_TAG, "JSON array while checking googlecast of vizio smartcast");
            Logger.wtf();
        }
        return false;
    }

    /**
     * True for an LG webOS TV, by its model name, while LG webOS TVs are allowed and the config's
     * flag (true when absent) asks for the filter. A missing or unknown model name never matches.
     */
    public final boolean shouldFilterLgWebOs() {
        try {
            Set<String> allowedDeviceTypes = ConfigManager.getInstance().getAllowedDeviceSet();
            // The guards short-circuit in order, so the config flag is only read when LG webOS is
            // allowed.
            if (allowedDeviceTypes == null || !allowedDeviceTypes.contains(DeviceType.LG_WEBOS.mConfigName)
                    || !JSONReader.getBoolean(ConfigManager.getInstance().getJson(), CONFIG_ABS_KEYPATH_data_items0_discoveryModule_scanners_googleCast_shouldFilterGooglecastOfLGWebOS, true)
                    || TextUtils.isEmpty(mModelName) || UNKNOWN.equals(mModelName)) {
                return false;
            }
            JSONObject filter = new JSONObject();
            filter.put("property", "modelName");
            // The pattern has three alternatives. The first is any three characters, then one
            // listed letter, then at least one more character: "ABCq1" fits. The second is "OLED",
            // three characters, then a listed digit or x, then more: "OLED123x9" fits. The third
            // is "NANO" or "QNED" anywhere.
            filter.put("matcher", "^(...)[ajkmnpqrtAJKMNPQRT].+$|^OLED(...)[12345789xX].+$|.*(NANO|QNED).*");
            // Filters set at the lgWebOSFilters path replace this default array.
            JSONArray filtersJsonArray = JSONReader.getJSONArray(ConfigManager.getInstance().getJson(), CONFIG_ABS_KEYPATH_data_items0_discoveryModule_scanners_googleCast_lgWebOSFilters, new JSONArray().put(filter));
            return AllowedDeviceFilter.doesServiceMatchFilters(this, ScreenDeviceConfig.deserializeFilters(filtersJsonArray));
        } catch (ConfigDBException | JSONException e) {
            // A config or JSON failure counts as no match, so inferDeviceType goes on to its
            // model-name checks.
            Logger.e(LOG_TAG, "Could not check googlecast of LG webOS: " + e.getMessage());
        }
        return false;
    }

    //-------------------------------------------
    //
    // Serialization / Deserialization
    //
    //-------------------------------------------

    @Override
    public void fromJSONObject(JSONObject jsonObject) {
        super.fromJSONObject(jsonObject);
        try {
            // This class adds nothing to the JSON, so route, cast device and port cannot be
            // restored and are reset to null and 0.
            mRouteInfo = null;
            mCastDevice = null;
            mServicePort = 0;
        } catch (Exception e) {
            Logger.w(LOG_TAG, "Could not convert JSON to SSDPInstance");
        }
    }

    //-------------------------------------------
    //
    // Logging
    //
    //-------------------------------------------

    @Override
    public String toLongString() {

        String base = super.toLongString();

        StringBuilder sb = new StringBuilder();

        sb.append(base);

        sb.append( "\n[CastDevice     ] " );
        sb.append( mCastDevice == null ? "" : mCastDevice.toString() );
        sb.append( "\n[IP Address     ] " );
        sb.append( mInternalIP );
        sb.append( "\n[Service Port   ] " );
        sb.append( mServicePort );
        sb.append( "\n-----------------" );

        return sb.toString();
    }

}
