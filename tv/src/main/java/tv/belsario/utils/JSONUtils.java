package tv.belsario.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

import tv.belsario.metrics.MetricsProperties;

public final class JSONUtils {

    private JSONUtils() {
    }

    /**
     * Copies every leaf of src into dst under its path, the keys joined by "_" after the prefix
     * (which may be null), e.g. {"a":{"b":1}} gives "a_b": 1.
     */
    public static void flatten(String prefix, JSONObject src, JSONObject dst) throws JSONException {
        Iterator<String> keys = src.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String path = prefix == null ? key : prefix + "_" + key;
            Object value = src.get(key);
            if (value instanceof JSONObject) {
                flatten(path, (JSONObject) value, dst);
            } else {
                dst.put(path, value);
            }
        }
    }

    /**
     * The json's entries as metrics properties, each key prefixed with prefix and separator.
     */
    public static MetricsProperties prefixAttributeKeysWith(String prefix, String separator, JSONObject json) {
        MetricsProperties properties = new MetricsProperties();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            properties.put(prefix + separator + key, json.opt(key));
        }
        return properties;
    }
}
