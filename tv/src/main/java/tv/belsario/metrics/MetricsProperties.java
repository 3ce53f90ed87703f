package tv.belsario.metrics;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.Logger;

/**
 * The properties of one metrics event, as a JSON object keyed by property name (a Key's name(), or
 * a free-form name such as CUSTOM_METADATA_x). A value that JSON cannot hold as is (an enum, a
 * model object) is stored as its toString(); a null value leaves the key out.
 */
public class MetricsProperties {

    public static final String LOG_TAG = "MetricsProperties";

    /**
     * Property names, and a few values that are put under them (mobile, tablet, UNKNOWN, NONE).
     */
    public enum Key {
        distinct_id,
        mobile,
        tablet,
        NONE,
        UNKNOWN,

        SDK_ENTRY_POINT,
        SOURCE_APPLICATION,
        SYNC_CHANNEL_ID,
        CARD_NAME,
        USER_ACTION,
        AUTO_SELECTED,
        RECONNECTION,
        VIA_SMART_PLAY,
        IS_FROM_SMARTNOTIFICATION,
        SMART_PLAY_CARD_VISIBILITY,

        CURRENT_STAGE,
        CURRENT_STAGE_TIME,
        PREVIOUS_STAGE_TIME,
        TOTAL_STAGE_TIME,
        CANCELLATION_VALUE,
        FAILURE_VALUE,
        FAILURE_REASON,

        VIDEO_ID,
        VIDEO_TITLE,
        VIDEO_IS_LIVE,

        REMOTE_SDK_ID,
        REMOTE_SDK_VERSION,
        REMOTE_OS_VERSION,
        REMOTE_FRIENDLY_NAME,
        REMOTE_DEVICE_SCREEN_TYPE,
        REMOTE_APP_IN_BACKGROUND,
        REMOTE_DEVICE_REGISTERED_CARRIERS,
        REMOTE_DEVICE_CURRENT_CARRIERS,
        REMOTE_NETWORK_SESSION_ID,
        REMOTE_SESSION_ID,
        REMOTE_REFERRER,

        WIFI_CONNECTED,
        WIFI_SSID,
        WIFI_BSSID,
        WIFI_ON_COUNT,
        EXTERNAL_IP_ADDRESS,
        IPV6_ADDRESS,
        GEO_LAT,
        GEO_LONG,
        TIMEZONE,
        WANS,
        WIFIS,

        IS_ALLOWED_SCREEN_DEVICE_AVAILABLE,
        IS_ANY_SCREEN_DEVICE_AVAILABLE,
        IS_SCREEN_DEVICE_SELECTED,
        ALLOWED_SCREEN_DEVICES_LIST,
        ALL_SCREEN_DEVICES_LIST,
        INSTALLABLE_SCREEN_DEVICES_LIST,

        SCREEN_DEVICE_ID,
        SCREEN_DEVICE_TYPE,
        SCREEN_DEVICE_VERSION,
        SCREEN_DEVICE_FILTERED,
        SCREEN_ALLOWED_STATUS,
        SCREEN_FRIENDLY_NAME,
        SCREEN_MANUFACTURER,
        SCREEN_MODEL_NAME,
        SCREEN_MODEL_NUMBER,
        SCREEN_SERIAL_NUMBER,
        SCREEN_IDFA,
        SCREEN_INTERNAL_IP,
        SCREEN_MAC_ADDRESS,
        SCREEN_ETH_MAC_ADDRESS,
        SCREEN_WIFI_MAC_ADDRESS,
        SCREEN_WIFI_SSID,
        SCREEN_WIFI_BSSID,
        SCREEN_REQUIRES_APP_INSTALL,
        SCREEN_APP_INSTALLED,
        VZB_SCREEN_APP_ID
    }

    public final JSONObject mProperties = new JSONObject();

    public MetricsProperties() {
    }

    public void put(Key key, Object value) {
        put(key.name(), value);
    }

    public void put(String key, Object value) {
        Object json = JSONObject.wrap(value);
        if (json == null && value != null) {
            json = value.toString();
        }
        try {
            mProperties.put(key, value == null ? null : json);
        } catch (JSONException e) {
            Logger.w(LOG_TAG, "Not adding " + key + ": " + e.getLocalizedMessage());
        }
    }

    /**
     * Copies every property of the other into this one; a key that both hold takes the other's
     * value.
     */
    public void combine(MetricsProperties other) {
        if (other == null) {
            return;
        }
        for (Iterator<String> keys = other.mProperties.keys(); keys.hasNext(); ) {
            String key = keys.next();
            put(key, other.mProperties.opt(key));
        }
    }

    /**
     * The properties themselves (not a copy).
     */
    public JSONObject getProperties() {
        return mProperties;
    }
}
