package tv.belsario.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a value at a dotted path such as "data.items.discoveryModule.scanners.ssdp.shouldQueryECP".
 * An array met on the way stands for its first element. A missing path, a null json or a value of
 * another type gives the default.
 */
public final class JSONReader {

    private JSONReader() {
    }

    private static Object get(JSONObject json, String path) {
        Object node = json;
        for (String key : path.split("\\.")) {
            if (node instanceof JSONArray) {
                node = ((JSONArray) node).opt(0);
            }
            if (!(node instanceof JSONObject)) {
                return null;
            }
            node = ((JSONObject) node).opt(key);
        }
        return node;
    }

    public static Boolean getBoolean(JSONObject json, String path, Boolean defaultValue) {
        Object value = get(json, path);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public static int getInteger(JSONObject json, String path, int defaultValue) {
        Object value = get(json, path);
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    public static JSONArray getJSONArray(JSONObject json, String path, JSONArray defaultValue) {
        Object value = get(json, path);
        return value instanceof JSONArray ? (JSONArray) value : defaultValue;
    }
}
