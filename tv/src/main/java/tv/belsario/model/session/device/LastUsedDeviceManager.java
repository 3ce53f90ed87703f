/*
 * Remembers which device was last used, as a JSON map kept in BelsarioStorage under
 * KEY_LAST_USED_DEVICE, keyed by networkId, each entry holding the device's unique ID and the time
 * it was stored. add writes or overwrites the entry, isLastUsedDevice reads it and removes it once
 * it is too old, and remove deletes it. Each public operation first calls updateStorageId to set
 * networkId, which is always the same constant, so all devices share one entry.
 */
package tv.belsario.model.session.device;

import android.text.TextUtils;
import android.util.Log;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.model.session.BelsarioStorage;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.utils.Logger;

/**
 * Class responsible for tracking the last used device for a WiFi network.
 */
public class LastUsedDeviceManager {

    public static final String LOG_TAG = "LastUsedDeviceManager";

    public final static String KEY_LAST_USED_DEVICE = "tv.belsario.LastUsedDeviceManager";
    public final static String KEY_DEVICE_ID = "deviceID";
    public final static String KEY_DEVICE_TIMESTAMP = "timestamp";

    /**
     * Key of the entry in the stored map; set by updateStorageId before each read or write.
     */
    public String networkId;

    // Time after which we remove a device
    public final static int MAX_DEVICE_STORE_TIME = 24 * 60 * 60 * 5;

    public void add(DeviceInstance device) {
        // Make sure that we have a valid unique device ID
        if (device == null || device.mBelsarioUniqueDeviceID == null) {
            Log.wtf(LOG_TAG, "Got empty device or deviceID");
            return;
        }

        // updateStorageId always returns true, so this return is never taken as written.
        if (!updateStorageId()) return;

        Logger.v(LOG_TAG, String.format("AddDevice %s %s", networkId, device.mFriendlyName));

        // Add to the store
        try {
            JSONObject lastUsedDeviceRecord = new JSONObject();
            lastUsedDeviceRecord.put(KEY_DEVICE_ID, device.mBelsarioUniqueDeviceID);
            // Stored in milliseconds; isLastUsedDevice divides the age by 1000 before comparing it
            // with MAX_DEVICE_STORE_TIME.
            lastUsedDeviceRecord.put(KEY_DEVICE_TIMESTAMP, Calendar.getInstance().getTimeInMillis());

            // Read-modify-write of the whole map: there is one entry per networkId, so adding a
            // device replaces whichever device was stored before.
            JSONObject lastUsedDeviceStorage = BelsarioStorage.getJSONObject(KEY_LAST_USED_DEVICE);
            lastUsedDeviceStorage.put(networkId, lastUsedDeviceRecord);
            BelsarioStorage.putJSONObject(KEY_LAST_USED_DEVICE, lastUsedDeviceStorage);

            Logger.v(LOG_TAG, lastUsedDeviceStorage.toString());
        } catch (JSONException e) {
            Logger.w(LOG_TAG, e.getLocalizedMessage());
        }
    }

    public void remove() {
        if (!updateStorageId()) return;

        Logger.v(LOG_TAG, String.format("RemoveDevice %s", networkId));

        // Remove from the store
        JSONObject lastUsedDeviceStorage = BelsarioStorage.getJSONObject(KEY_LAST_USED_DEVICE);
        // Removing a key that is not present leaves the map unchanged, but it is still written
        // back.
        lastUsedDeviceStorage.remove(networkId);
        BelsarioStorage.putJSONObject(KEY_LAST_USED_DEVICE, lastUsedDeviceStorage);
        Logger.v(LOG_TAG, lastUsedDeviceStorage.toString());
    }

    public boolean isLastUsedDevice(DeviceInstance device) {
        if (!updateStorageId()) return false;

        Logger.v(LOG_TAG, String.format("IsLastUsedDevice %s %s", networkId, device != null ? device.mFriendlyName : "null"));


        JSONObject lastUsedDeviceStorage = BelsarioStorage.getJSONObject(KEY_LAST_USED_DEVICE);
        // Guards against the storage read returning null.
        if (lastUsedDeviceStorage == null) {
            return false;
        }

        Logger.v(LOG_TAG, lastUsedDeviceStorage.toString());

        JSONObject lastUsedDeviceRecord = lastUsedDeviceStorage.optJSONObject(networkId);
        if (lastUsedDeviceRecord == null) {
            return false;
        }
        
        // Check whether record is valid
        long seenTimestamp = lastUsedDeviceRecord.optLong(KEY_DEVICE_TIMESTAMP);
        // optLong gives 0 when the timestamp is missing, so the age becomes the whole epoch time
        // and the record is treated as stale.
        long seenTimeDifferenceInSeconds = (Calendar.getInstance().getTimeInMillis() - seenTimestamp) / 1000;
        // MAX_DEVICE_STORE_TIME is in seconds: 24*60*60*5 = 432000, which is five days. A record
        // stored 432001 seconds ago is deleted, while one stored exactly 432000 seconds ago is
        // still valid.
        if (seenTimeDifferenceInSeconds > MAX_DEVICE_STORE_TIME) {
            // Time has passed, remove device from store
            Logger.v(LOG_TAG, String.format(Locale.US, "Deleting stale last used device (%d) %s %s", seenTimeDifferenceInSeconds, networkId, device != null ? device.mFriendlyName : "null"));
            remove();
            return false;
        } else {
            Logger.v(LOG_TAG, String.format(Locale.US, "Valid last used device (%d) %s %s", seenTimeDifferenceInSeconds, networkId, device != null ? device.mFriendlyName : "null"));
        }

        String deviceID = lastUsedDeviceRecord.optString(KEY_DEVICE_ID);
        // optString gives an empty string when the ID is missing, and isEmpty rejects that case. A
        // null device never matches.
        if (device != null && !TextUtils.isEmpty(deviceID) && deviceID.equals(device.mBelsarioUniqueDeviceID)) {
            Logger.v(LOG_TAG, String.format("YES: IsLastUsedDevice %s %s", networkId, device.mFriendlyName));
            return true;
        }
        return false;
    }

    public final boolean updateStorageId() {
        networkId = "COMMON_WIFI_BSSID";
        return true;
    }
}
