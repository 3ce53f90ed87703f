package tv.belsario.config.controller;

import org.json.JSONObject;

import tv.belsario.config.api.ConfigValue;

/**
 * Reads one key of a config object as a ConfigValue, which is empty when the object is null or
 * has no value of that type under the key.
 */
public final class JSONReadHelper {

    private JSONReadHelper() {
    }

    public static ConfigValue<Boolean> readBoolean(JSONObject json, String key) {
        return read(json, key, Boolean.class);
    }

    public static ConfigValue<JSONObject> readJSONObject(JSONObject json, String key) {
        return read(json, key, JSONObject.class);
    }

    /**
     * Any JSON number reads as an Integer.
     */
    public static <T> ConfigValue<T> read(JSONObject json, String key, Class<T> type) {
        Object value = json != null ? json.opt(key) : null;
        if (type == Integer.class && value instanceof Number) {
            value = ((Number) value).intValue();
        }
        return new ConfigValue<>(type.isInstance(value) ? type.cast(value) : null);
    }
}
