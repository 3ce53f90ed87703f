package tv.belsario.config.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * How the host's app is found, launched and synced on one type of screen device: one object of the
 * config document's "screenDevices" list. Its keys are the field names without the "m" and with a
 * lowercase first letter ("deviceType" is the DeviceType's config name, "dialName",
 * "appStoreId"...). The whole object stays in mJson, where controllers read their own
 * "controllerInfo" keys. A new ScreenDeviceConfig() holds empty values.
 * <p>
 * A filter list is an array of {"property": attribute name, "matcher": regex}; "filters" merges one
 * into a single map, "mutuallyExclusiveFilters" is an array of such lists (any list may match).
 */
public class ScreenDeviceConfig {

    public String mDeviceType = "";
    public String mAppName = "";
    public String mDialName = "";
    public String mAppStoreId = "";
    public String mPackageName = "";
    public String mTargetAppId = "";
    public String mAppType = "";
    public String mAppSetupMode = "";
    public String mAppStatusMethod = "";
    public String mAppWakeupMethod = "";
    public String mVendorId = "";
    public String mLaunchDisabledErrorMessage = "";
    public TargetAppType mTargetAppType = TargetAppType.APP;
    public int priority;

    public JSONObject mJson = new JSONObject();
    public ConcurrentHashMap<String, String> mFilters = new ConcurrentHashMap<>();
    public ArrayList<ArrayList<ConcurrentHashMap<String, String>>> mMutuallyExclusiveFilters = new ArrayList<>();
    public ArrayList<ConcurrentHashMap<String, String>> canLaunchAppStoreFilters = new ArrayList<>();
    /** Operation name -> the protocols that carry it, in order of preference. */
    public Map<String, List<String>> operationDelegation = new HashMap<>();
    public HashMap<String, String> mStreamInfo = new HashMap<>();
    public JSONObject mCustomParams = new JSONObject();
    /** "closedCaptions" and "audioTracks": whether the device's app supports them. */
    public JSONObject mFeaturesInfo = new JSONObject();
    /** "method": the sync method; "channel": the sync channel, {"type", "id"}. */
    public JSONObject mSyncInfo = new JSONObject();

    public ScreenDeviceConfig() {
    }

    public ScreenDeviceConfig(JSONObject json) throws JSONException {
        mJson = json;
        mDeviceType = json.optString("deviceType");
        mAppName = json.optString("appName");
        mDialName = json.optString("dialName");
        mAppStoreId = json.optString("appStoreId");
        mPackageName = json.optString("packageName");
        mTargetAppId = json.optString("targetAppId");
        mAppType = json.optString("appType");
        mAppSetupMode = json.optString("appSetupMode");
        mAppStatusMethod = json.optString("appStatusMethod");
        mAppWakeupMethod = json.optString("appWakeupMethod");
        mVendorId = json.optString("vendorId");
        mLaunchDisabledErrorMessage = json.optString("launchDisabledErrorMessage");
        mTargetAppType = TargetAppType.valueOf(json.optString("targetAppType", TargetAppType.APP.name()));
        priority = json.optInt("priority");

        for (Map<String, String> filter : deserializeFilters(json.optJSONArray("filters"))) {
            mFilters.putAll(filter);
        }
        JSONArray groups = json.optJSONArray("mutuallyExclusiveFilters");
        for (int i = 0; groups != null && i < groups.length(); i++) {
            mMutuallyExclusiveFilters.add(deserializeFilters(groups.getJSONArray(i)));
        }
        canLaunchAppStoreFilters = deserializeFilters(json.optJSONArray("canLaunchAppStoreFilters"));

        JSONObject delegation = object(json, "operationDelegation");
        for (Iterator<String> keys = delegation.keys(); keys.hasNext(); ) {
            String operation = keys.next();
            JSONArray protocols = delegation.getJSONArray(operation);
            List<String> list = new ArrayList<>();
            for (int i = 0; i < protocols.length(); i++) {
                list.add(protocols.getString(i));
            }
            operationDelegation.put(operation, list);
        }
        JSONObject streamInfo = object(json, "streamInfo");
        for (Iterator<String> keys = streamInfo.keys(); keys.hasNext(); ) {
            String key = keys.next();
            mStreamInfo.put(key, streamInfo.getString(key));
        }
        mCustomParams = object(json, "customParams");
        mFeaturesInfo = object(json, "featuresInfo");
        mSyncInfo = object(json, "syncInfo");
    }

    private static JSONObject object(JSONObject json, String key) {
        JSONObject value = json.optJSONObject(key);
        return value != null ? value : new JSONObject();
    }

    /**
     * One map {property: matcher} for each filter of the list; a null list gives none.
     */
    public static ArrayList<ConcurrentHashMap<String, String>> deserializeFilters(JSONArray filters) throws JSONException {
        ArrayList<ConcurrentHashMap<String, String>> result = new ArrayList<>();
        for (int i = 0; filters != null && i < filters.length(); i++) {
            JSONObject filter = filters.getJSONObject(i);
            ConcurrentHashMap<String, String> map = new ConcurrentHashMap<>();
            map.put(filter.getString("property"), filter.getString("matcher"));
            result.add(map);
        }
        return result;
    }

    /** The channel that "syncInfo.channel" names, null when there is none. */
    public SyncChannelConfig getSyncChannelConfig() {
        JSONObject channel = mSyncInfo.optJSONObject("channel");
        return channel != null ? new SyncChannelConfig(channel.optString("type"), channel.optString("id")) : null;
    }

    public boolean hasSyncMethod() {
        return mSyncInfo.has("method");
    }

    public String getSyncMethod() {
        return mSyncInfo.optString("method");
    }

    public boolean isCCEnabled() {
        return mFeaturesInfo.optBoolean("closedCaptions");
    }

    /**
     * Audio tracks can be chosen when the device's config enables them and the app on it supports
     * them.
     */
    public boolean isAudioTrackEnabled(boolean appSupportsAudioTracks) {
        return appSupportsAudioTracks && mFeaturesInfo.optBoolean("audioTracks");
    }
}
