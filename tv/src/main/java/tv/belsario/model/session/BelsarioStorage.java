/*
 * Stores SDK settings and discovered-service data in one private SharedPreferences file, held in
 * static fields that every accessor sets up by calling instantiate() first. Each setter writes
 * through the shared editor and commits at once, and each getter returns a fixed default when the
 * key is absent. Discovered services are kept per BSSID as a count key plus indexed detail and
 * type keys: putServiceTypeAndDetails writes them in one pass, and getServiceTypes and
 * getServiceDetails read them back as parallel lists, so index i in both lists describes the same
 * service. clearDevicesAndServices deletes those keys together with older SSID-keyed entries.
 */
package tv.belsario.model.session;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.api.BelsarioContext;
import tv.belsario.model.types.services.ServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.sdkutils.cache.GuidUrlModel;
import tv.belsario.utils.Logger;

public class BelsarioStorage {

    public static final String LOG_TAG = "BelsarioStorage";

    // Keys and key prefixes for shared preference storage
    public static final String KEY_SHOW_WALK_THROUGH = "key_show_walk_through";
    public static final String KEY_PREV_CONFIG_STATUS = "key_prev_config_status";
    public static final String KEY_DEVICE_SELECTION_TIME = "key_device_selection_time";
    public static final String KEY_SMART_PLAY_COUNT = "key_smart_play_count";
    public static final String KEY_REMOTE_SDK_ID = "key_remote_sdk_id";
    /**
     * The service ID is appended to this prefix, giving one stored auth code per service.
     */
    public static final String KEY_SMARTCAST_AUTH_PREFIX = "key_smartcast_auth_prefix_";
    /**
     * The BSSID, then "_" and the service index, are appended to this prefix, for example
     * "..._prefix_aa:bb_0"; the types prefix below follows the same pattern.
     */
    public static final String KEY_BSSID_SAVED_SERVICE_DETAILS_PREFIX = "v1_key_bssid_saved_service_details_prefix_";
    public static final String KEY_BSSID_SAVED_SERVICE_TYPES_PREFIX = "v1_key_bssid_saved_service_types_prefix_";
    /**
     * Only the BSSID is appended here, so each network has one count that bounds the indexed
     * detail and type keys.
     */
    public static final String KEY_BSSID_SAVED_SERVICE_COUNT_PREFIX = "v1_key_bssid_saved_service_count_prefix_";
    public static final String KEY_WEBOS_PIN_PREFIX = "key_webos_pin_prefix_";
    public static final String KEY_NETCAST_PIN_PREFIX = "key_netcast_pin_prefix_";
    /**
     * The version code is appended; only the presence of the key is checked, never its value.
     */
    public static final String KEY_UPDATE_CHECK_PERFORMED = "key_belsario_update_check_performed_";

    /**
     * Null until instantiate() finds an application context; shared by every method of the class.
     */
    public static SharedPreferences mSharedPref;
    /**
     * One editor is reused by all writers, so edits staged by one method are applied by whichever
     * commit() runs next.
     */
    public static SharedPreferences.Editor mEditor;

    /**
     * Locking on the class keeps concurrent first calls from creating two preference/editor pairs.
     * If the application context is still null, both fields stay null; only setRemoteSDKId,
     * getRemoteSDKId and getSmartcastAuthCode check for that case.
     */
    public static void instantiate() {
        synchronized (BelsarioStorage.class) {
            if (mSharedPref == null || mEditor == null) {
                Context appContext = BelsarioContext.getInstance().getApplicationContext();
                if (appContext != null) {
                    mSharedPref = appContext.getSharedPreferences("clasp_local_preferences", Context.MODE_PRIVATE);
                    mEditor = mSharedPref.edit();
                }
            }
        }
    }

    public static boolean contains(String key) {
        instantiate();
        return mSharedPref.contains(key);
    }

    public static void putString(String key, String val) {
        instantiate();
        // commit() writes synchronously before returning; its boolean result is not used.
        mEditor.putString(key, val).commit();
    }

    public static String getString(String key) {
        instantiate();
        // A missing key and a stored empty string both return ""; contains() tells them apart.
        return mSharedPref.getString(key, "");
    }

    public static void putInt(String key, int val) {
        instantiate();
        mEditor.putInt(key, val).commit();
    }

    public static int getInt(String key) {
        instantiate();
        return mSharedPref.getInt(key, 0);
    }

    public static void putLong(String key, long val) {
        instantiate();
        mEditor.putLong(key, val).commit();
    }

    public static long getLong(String key) {
        instantiate();
        return mSharedPref.getLong(key, 0);
    }

    public static void putFloat(String key, float val) {
        instantiate();
        mEditor.putFloat(key, val).commit();
    }

    public static float getFloat(String key) {
        instantiate();
        return mSharedPref.getFloat(key, 0);
    }

    public static void putBoolean(String key, boolean val) {
        instantiate();
        mEditor.putBoolean(key, val).commit();
    }

    public static boolean getBoolean(String key) {
        instantiate();
        return mSharedPref.getBoolean(key, false);
    }

    public static void putJSONObject(String key, JSONObject val) {
        instantiate();
        mEditor.putString(key, val.toString()).commit();
    }

    public static JSONObject getJSONObject(String key) {
        instantiate();
        // A missing key yields "", which JSONObject rejects, so the catch below turns it into an
        // empty object. Malformed or non-object text takes the same path: a stored "[1,2]" comes
        // back as {}.
        String jsonStr = mSharedPref.getString(key, "");
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonStr);
        } catch (JSONException e) {
            Logger.w(LOG_TAG, e.getLocalizedMessage());
            jsonObject = new JSONObject();
        }
        return jsonObject;
    }

    public static void putGuidUrlMap(@NonNull String key, @NonNull HashMap<String, GuidUrlModel> guidUrlMap) {
        instantiate();
        Gson gson = new Gson();
        // Gson writes the map as one JSON object keyed by the map keys; the full text is then
        // logged at debug level.
        String jsonStr = gson.toJson(guidUrlMap);
        Logger.d(LOG_TAG, "putGuidUrlMap = " + jsonStr);
        mEditor.putString(key, jsonStr).commit();
    }

    @NonNull
    public static HashMap<String, GuidUrlModel> getGuidUrlMap(@NonNull String key) {
        instantiate();

        String jsonStr = mSharedPref.getString(key, "");
        Logger.d(LOG_TAG, "getGuidUrlMap = " + jsonStr);

        Gson gson = new Gson();
        // The anonymous TypeToken subclass captures the full generic type, so Gson builds
        // GuidUrlModel values rather than generic maps.
        Type type = new TypeToken<HashMap<String, GuidUrlModel>>(){}.getType();

        HashMap<String, GuidUrlModel> guidUrlMap = new HashMap<>();

        // jsonStr is "" rather than null when the key is missing; Gson returns null for empty
        // input, which the check below replaces with an empty map. A JsonSyntaxException from
        // malformed text reaches the caller.
        if (jsonStr != null) {
            guidUrlMap = gson.fromJson(jsonStr, type);
            if (guidUrlMap == null) {
                guidUrlMap = new HashMap<>();
            }
        }
        return guidUrlMap;
    }

    public static void removeKey(String key) {
        instantiate();
        // The removal is only staged on the shared editor until the commit on the next line.
        mEditor.remove(key);
        mEditor.commit();
    }

    @VisibleForTesting
    public static void clearAll() {
        instantiate();
        // Clears every key in this preferences file, including settings and auth codes, not only
        // service data.
        mEditor.clear().commit();
    }

    public static void setRemoteSDKId(String remoteSDKId) {
        instantiate();
        // Skips the write when no application context was available to instantiate().
        if (mEditor != null) {
            mEditor.putString(KEY_REMOTE_SDK_ID, remoteSDKId).commit();
        }
    }

    public static String getRemoteSDKId() {
        instantiate();
        if (mSharedPref == null) {
            return null;
        }
        // Defaults to null rather than "", so callers can tell that no ID was ever stored.
        return mSharedPref.getString(KEY_REMOTE_SDK_ID, null);
    }

    public static void setSmartcastAuthCode(String serviceID, String key) {
        instantiate();
        mEditor.putString(KEY_SMARTCAST_AUTH_PREFIX + serviceID, key).commit();
    }

    public static String getSmartcastAuthCode(String serviceID) {
        // Returning early avoids looking up the literal key "key_smartcast_auth_prefix_null".
        if (serviceID == null) {
            return null;
        }
        instantiate();
        if (mSharedPref == null) {
            return null;
        }
        return mSharedPref.getString(KEY_SMARTCAST_AUTH_PREFIX + serviceID, null);
    }

    public static void setWebOSPinKey(String serviceID, String key) {
        instantiate();
        mEditor.putString(KEY_WEBOS_PIN_PREFIX + serviceID, key).commit();
    }

    public static String getWebOSPinKey(String serviceID) {
        instantiate();
        // "NONE" is returned when no PIN was stored for this service; getNetCastPinKey uses the
        // same default.
        return mSharedPref.getString(KEY_WEBOS_PIN_PREFIX + serviceID, "NONE");
    }

    public static void setNetCastPinKey(String serviceID, String key) {
        instantiate();
        mEditor.putString(KEY_NETCAST_PIN_PREFIX + serviceID, key).commit();
    }

    public static String getNetCastPinKey(String serviceID) {
        instantiate();
        return mSharedPref.getString(KEY_NETCAST_PIN_PREFIX + serviceID, "NONE");
    }

    public static void setShowWalkThrough(boolean value) {
        instantiate();
        mEditor.putBoolean(KEY_SHOW_WALK_THROUGH, value).commit();
    }

    public static boolean shouldShowWalkThrough() {
        instantiate();
        // Defaults to true, so the walkthrough shows until setShowWalkThrough(false) is called.
        return mSharedPref.getBoolean(KEY_SHOW_WALK_THROUGH, true);
    }

    public static void setPrevConfigStatus(boolean value) {
        instantiate();
        mEditor.putBoolean(KEY_PREV_CONFIG_STATUS, value).commit();
    }

    public static boolean getPrevConfigStatus() {
        instantiate();
        // Also defaults to true when nothing has been stored.
        return mSharedPref.getBoolean(KEY_PREV_CONFIG_STATUS, true);
    }

    public static void setDeviceSelectionTime(Long value) {
        instantiate();
        mEditor.putLong(KEY_DEVICE_SELECTION_TIME, value).commit();
    }

    public static Long getDeviceSelectionTime() {
        instantiate();
        // The primitive long is boxed; it is 0 when no time was ever stored.
        return mSharedPref.getLong(KEY_DEVICE_SELECTION_TIME, 0);
    }

    public static void setSmartPlayCount(int count) {
        instantiate();
        mEditor.putInt(KEY_SMART_PLAY_COUNT, count).commit();
    }

    public static int getSmartPlayCount() {
        instantiate();
        return mSharedPref.getInt(KEY_SMART_PLAY_COUNT, 0);
    }

    public static void resetSmartPlayCount() {
        instantiate();
        // Same effect as setSmartPlayCount(0).
        mEditor.putInt(KEY_SMART_PLAY_COUNT, 0).commit();
    }

    // Accessors for discovered services

    /**
     * Get the service types persisted for the given BSSID
     * @param currentBSSID The current wifi BSSID
     * @return A list of service types
     */
    public static ArrayList<ServiceType> getServiceTypes(String currentBSSID) {
        instantiate();
        String countKey = KEY_BSSID_SAVED_SERVICE_COUNT_PREFIX + currentBSSID;
        String typeKeyPrefix = KEY_BSSID_SAVED_SERVICE_TYPES_PREFIX + currentBSSID + "_";
        ArrayList<ServiceType> serviceTypes = new ArrayList<>();
        // A BSSID with nothing saved has count 0, so the result is an empty list and no header is
        // logged.
        int serviceCount = mSharedPref.getInt(countKey, 0);
        if (serviceCount > 0) {
            logServiceTypesHeader("Getting Service Types");
        }
        // A stored name that is not a ServiceType constant, including a missing one, is logged and
        // read as UNKNOWN, so each type stays at the index of its details.
        for (int i = 0; i < serviceCount; i++) {
            String serviceTypeStr = mSharedPref.getString(typeKeyPrefix + i, "");
            try {
                // The list grows in index order, so add(i, ...) appends here.
                serviceTypes.add(i, ServiceType.valueOf(serviceTypeStr));
                Logger.d(LOG_TAG, "(" + i + "): " + serviceTypeStr);
            } catch (IllegalArgumentException e) {
                Logger.e(LOG_TAG, String.format(Locale.US, "(%d): error: %s", i, e.getLocalizedMessage()));
                serviceTypes.add(i, ServiceType.UNKNOWN);
            }
        }
        return serviceTypes;
    }

    /**
     * Get the service details persisted for the given BSSID
     * @param currentBSSID The current wifi BSSID
     * @return A list of the service details
     */
    public static ArrayList<String> getServiceDetails(String currentBSSID) {
        instantiate();
        String countKey = KEY_BSSID_SAVED_SERVICE_COUNT_PREFIX + currentBSSID;
        String detailKeyPrefix = KEY_BSSID_SAVED_SERVICE_DETAILS_PREFIX + currentBSSID + "_";
        ArrayList<String> serviceDetails = new ArrayList<>();
        // The same count key bounds both readers, which keeps this list the same length as
        // getServiceTypes for the same BSSID.
        int serviceCount = mSharedPref.getInt(countKey, 0);
        if (serviceCount > 0) {
            logServiceDetailsHeader("Getting Service Details");
        }
        for (int i = 0; i < serviceCount; i++) {
            // Get the service instance details
            String serviceInstanceJSONStr =  mSharedPref.getString(detailKeyPrefix + i, "");
            serviceDetails.add(i, serviceInstanceJSONStr);
            // Parses each detail string into a ServiceInstance only to log it.
            logServiceReadWrite(serviceInstanceJSONStr, String.valueOf(i));
        }
        return serviceDetails;
    }

    /**
     * Store service types and details in SharedPreferences
     * @param currentBSSID The BSSID of the network the services were discovered on
     * @param discoveredServiceDetails A map of discovered services, with value:service-instance-json
     * @param discoveredServiceTypes A map of discovered services with the same keys, with value:service-type
     */
    public static void putServiceTypeAndDetails(String currentBSSID,
                                                HashMap<String, String> discoveredServiceDetails,
                                                HashMap<String, String> discoveredServiceTypes) {

        instantiate();

        String countKey = KEY_BSSID_SAVED_SERVICE_COUNT_PREFIX + currentBSSID;
        String detailsKeyPrefix = KEY_BSSID_SAVED_SERVICE_DETAILS_PREFIX + currentBSSID + "_";
        String typesKeyPrefix = KEY_BSSID_SAVED_SERVICE_TYPES_PREFIX + currentBSSID + "_";

        // Set the service count
        int storedServicesCount = discoveredServiceDetails.size();
        mEditor.putInt(countKey, storedServicesCount);

        if (discoveredServiceDetails.keySet().size() > 0) {
            logServiceDetailsHeader("Putting Service Type and Details");
        }

        // Store the service details and service types for each service
        int i = 0;
        // HashMap order is unspecified, so the index each service gets is arbitrary; the detail
        // and the type of one service still share the same i.
        for (String key : discoveredServiceDetails.keySet()) {
            String serviceInstanceJSONStr = discoveredServiceDetails.get(key);
            String serviceTypeStr = discoveredServiceTypes.get(key);

            String detailKey = detailsKeyPrefix + i;
            String typeKey = typesKeyPrefix + i;

            // Both keys are staged and then committed once at the end together with the count.
            mEditor.putString(detailKey, serviceInstanceJSONStr);
            mEditor.putString(typeKey, serviceTypeStr);
            logServiceReadWrite(serviceInstanceJSONStr, String.valueOf(i));
            i++;
        }

        // Commit changes
        mEditor.commit();
    }

    public static boolean alreadyPerformedUpdateCheck(String versionCode) {
        instantiate();
        // Becomes true only after performUpdate was called with the same version code.
        return mSharedPref.contains(KEY_UPDATE_CHECK_PERFORMED + versionCode);
    }

    public static void performUpdate(String versionCode) {
        instantiate();
        mEditor.putBoolean(KEY_UPDATE_CHECK_PERFORMED + versionCode, true).commit();
    }

    public static void clearDevicesAndServices() {
        instantiate();

        // Removals are staged on the editor and applied only by the commit after the loop.
        for (String key : mSharedPref.getAll().keySet()) {
            if (key.startsWith(KEY_BSSID_SAVED_SERVICE_DETAILS_PREFIX) ||
                key.startsWith(KEY_BSSID_SAVED_SERVICE_TYPES_PREFIX) ||
                key.startsWith(KEY_BSSID_SAVED_SERVICE_COUNT_PREFIX)) {
                mEditor.remove(key);
            }
        }
        mEditor.commit();

        // Also deletes entries stored under the older SSID-based prefixes.
        clearDeprecatedDevicesAndServices();
    }

    /**
     * Does not call instantiate(), so it depends on an earlier call having set mSharedPref and
     * mEditor.
     */
    public static void clearDeprecatedDevicesAndServices() {
        for (String key : mSharedPref.getAll().keySet()) {
            // These prefixes differ from the current ones only in using "ssid" instead of "bssid".
            if (key.startsWith("v1_key_ssid_saved_service_details_prefix_") ||
                    key.startsWith("v1_key_ssid_saved_service_types_prefix_") ||
                    key.startsWith("v1_key_ssid_saved_service_count_prefix_")) {
                mEditor.remove(key);
            }
        }
        mEditor.commit();
    }

    public static void logServiceTypesHeader(String message) {
        Logger.v(LOG_TAG, "======================================");
        Logger.v(LOG_TAG, message);
        Logger.v(LOG_TAG, "======================================");
    }

    public static void logServiceDetailsHeader(String message) {
        // Each "%-Ns" left-justifies its value and pads it to N characters, so the header and
        // separator line up as a table above the rows logged by logServiceReadWrite.
        String headerFormat = "%-5s %-3s %-20s %-15s %-20s %-20s %-15s %-15s %-15s %-15s %-20s\n";
        String seperatorFormat = "%-5s %-3s %-20s %-15s %-20s %-20s %-15s %-15s %-15s %-20s\n";
        String headerLine = String.format(headerFormat, "INDEX", "STA", "FRIENDLY NAME", "TYPE", "MANUFACTURER", "MODEL NAME", "MODEL NUMBER", "IP ADDRESS", "STG ID", "MAP ID", "SERVICE UUID");
        String seperatorLine = String.format(seperatorFormat, "=====", "===", "=============", "====", "============", "==========", "============", "==========", "======", "======", "============");
        Logger.v(LOG_TAG, "======================================");
        Logger.v(LOG_TAG, message);
        Logger.v(LOG_TAG, "======================================");
        Logger.v(LOG_TAG, headerLine);
        Logger.v(LOG_TAG, seperatorLine);
    }

    public static void logServiceReadWrite(String serviceInstanceJson, String index) {
        ServiceInstance instance = new ServiceInstance();
        instance.fromJSON(serviceInstanceJson);
        // Pads one-digit indices for column alignment: "7" becomes "07", while "12" is unchanged.
        if (index.length() == 1) index = "0" + index;
        Logger.v(LOG_TAG, instance.toShortString(index));
    }
}
