/*
 * Builds maps from a device property name to a case-insensitive regular expression, giving default
 * filters per device type. Fire TV is matched on manufacturer alone, Xbox One on both manufacturer
 * and model name, and every other type gets an empty map. Each call returns a new map.
 */
package tv.belsario.model.types.services;

import java.util.concurrent.ConcurrentHashMap;

import tv.belsario.model.types.devices.DeviceType;

public class DefaultDeviceFilters {


    public ConcurrentHashMap<String, String> getDefaultDeviceFilters(DeviceType deviceType) {

        ConcurrentHashMap<String, String> defaultFilters = null;

        // Switching on the enum needs a non-null deviceType; types other than FIRETV and XBOX_ONE
        // fall to the default branch, so the result is never null.
        switch (deviceType) {
            case FIRETV:
                defaultFilters = getDefaultDeviceFiltersForFireTV(deviceType);
                break;
            case XBOX_ONE:
                defaultFilters = getDefaultDeviceFiltersForXboxOne(deviceType);
                break;
            default:
                defaultFilters = new ConcurrentHashMap<String, String>();
                break;
        }

        return defaultFilters;
    }


    public final ConcurrentHashMap<String, String> getDefaultDeviceFiltersForFireTV(DeviceType deviceType) {
        ConcurrentHashMap<String, String> filters = new ConcurrentHashMap<String, String>();
        filters.put("manufacturer", "^(?i).*(amazon).*$");
        return filters;
    }

    public final ConcurrentHashMap<String, String> getDefaultDeviceFiltersForXboxOne(DeviceType deviceType) {
        ConcurrentHashMap<String, String> filters = new ConcurrentHashMap<String, String>();
        filters.put("manufacturer", "^(?i).*(microsoft).*$");
        filters.put("modelName", "^(?i).*(xbox one).*$");
        return filters;
    }
}
