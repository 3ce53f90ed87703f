/*
 * Decides whether a discovered service or device belongs to a device type by matching its
 * attributes against regular-expression filters. isServiceOfDeviceType picks the filters to use.
 * For a type in the config's allowed set, the config's mutually exclusive filter groups come
 * first, then the config's single filter map, and otherwise the caller's defaults. Entries in a
 * map are ANDed, maps in a list are ANDed, and groups are ORed. A key the switch does not handle
 * is ignored, and an entry whose check throws is logged and skipped, so it counts as a match.
 */
package tv.belsario.model.types.devices;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.model.types.services.ServiceInstance;
import tv.belsario.utils.Logger;

public class AllowedDeviceFilter {
    public static final String LOG_TAG = "AllowedDeviceFilter";

    /**
     * Filter-map keys; each one selects the attribute that its regex value is compared with.
     */
    public static final String MANUFACTURER = "manufacturer";
    public static final String FRIENDLY_NAME = "friendlyName";
    public static final String MODEL_NAME = "modelName";
    public static final String MODEL_NUMBER = "modelNumber";
    public static final String INTERNAL_IP = "internalIP";
    public static final String IS_ON_LOCAL_NETWORK = "isOnLocalNetwork";
    public static final String HAS_IPV6 = "hasIPv6";

    /**
     * Example: a type in the allowed set whose config has no exclusive groups but does have a
     * filter map is judged by that map alone; a type outside the set is judged by defaultFilters.
     */
    public static boolean isServiceOfDeviceType(@NonNull ServiceInstance serviceInstance, @NonNull DeviceType deviceType,
                                                @NonNull Map<String, String> defaultFilters) {
        Logger.v(LOG_TAG, "isServiceOfDeviceType " + deviceType + " with default inferDeviceFilters " + defaultFilters);
        try {
            // Any exception while reading config is caught below, and matching falls back to
            // defaultFilters.
            Set<String> allowedDeviceSet = ConfigManager.getInstance().getAllowedDeviceSet();

            // Use filters from config if allowedDeviceSet contains the device.
            if (allowedDeviceSet != null && allowedDeviceSet.contains(deviceType.mConfigName)) {

                ScreenDeviceConfig screenDeviceConfig = deviceType.getDeviceConfig();
                // NOTE: config may be null
                if (screenDeviceConfig != null) {
                    ArrayList<ArrayList<ConcurrentHashMap<String, String>>> mutuallyExclusiveFilters = screenDeviceConfig.mMutuallyExclusiveFilters;
                    if (mutuallyExclusiveFilters != null && mutuallyExclusiveFilters.size() > 0) {
                        Logger.v(LOG_TAG, "Use config inferDeviceFilters " + mutuallyExclusiveFilters);
                        // Returns straight away, so defaultFilters are not applied at all in this
                        // case.
                        return doesServiceMatchMutuallyExclusiveFilters(serviceInstance, mutuallyExclusiveFilters);
                    } else {
                        ConcurrentHashMap<String, String> configFilters = screenDeviceConfig.mFilters;
                        if (configFilters != null && configFilters.size() > 0) {
                            Logger.v(LOG_TAG, "Use config inferDeviceFilters " + configFilters);
                            // Replaces the defaults rather than merging with them: a key present
                            // only in the defaults is then not checked.
                            defaultFilters = configFilters;
                        }
                    }

                }

            }
        } catch (Exception e) {
            Logger.w(LOG_TAG, "EXCEPTION in fetching allowedDeviceSet/screenDeviceConfig from config");
        }

        return doesServiceMatchFilters(serviceInstance, defaultFilters);
    }


    /**
     * True as soon as one group matches; an empty list of groups gives false.
     */
    public static boolean doesServiceMatchMutuallyExclusiveFilters(@NonNull ServiceInstance serviceInstance, ArrayList<ArrayList<ConcurrentHashMap<String, String>>> mutuallyExclusiveFilters) {
        for (ArrayList<ConcurrentHashMap<String, String>> filters : mutuallyExclusiveFilters) {
            if (doesServiceMatchFilters(serviceInstance, filters)) {
                return true;
            }
        }
        return false;
    }

    /**
     * False at the first map that fails; an empty list gives true, so an empty group matches any
     * service.
     */
    public static boolean doesServiceMatchFilters(@NonNull ServiceInstance serviceInstance, ArrayList<ConcurrentHashMap<String, String>> filters) {
        for (Map<String, String> filter : filters) {
            if (!doesServiceMatchFilters(serviceInstance, filter)) {
                return false;
            }
        }
        return true;
    }


    /**
     * False at the first failing entry; an empty map gives true. An exception, such as an invalid
     * regex or a null flag on which toString is called, is caught, and that entry is skipped.
     */
    public static boolean doesServiceMatchFilters(@NonNull ServiceInstance service, @NonNull Map<String, String> filters) {
        for (Map.Entry<String, String> entry : filters.entrySet()) {
            String filterKey = entry.getKey();
            String filterRegex = entry.getValue();
            try {
                // Service infer criteria
                switch (filterKey) {
                    case MANUFACTURER:
                        if (!isMatching(service.mManufacturer, filterRegex)) {
                            return false;
                        }
                        break;
                    case FRIENDLY_NAME:
                        if (!isMatching(service.mFriendlyName, filterRegex)) {
                            return false;
                        }
                        break;
                    case MODEL_NAME:
                        if (!isMatching(service.mModelName, filterRegex)) {
                            return false;
                        }
                        break;
                    case MODEL_NUMBER:
                        if (!isMatching(service.mModelNumber, filterRegex)) {
                            return false;
                        }
                        break;
                    case INTERNAL_IP:
                        if (!isMatching(service.mInternalIP, filterRegex)) {
                            return false;
                        }
                        break;
                    case IS_ON_LOCAL_NETWORK:
                        // This attribute is compared through its toString text, so the regex must
                        // match that text.
                        if (!isMatching(service.mIsOnLocalNetwork.toString(), filterRegex)) {
                            return false;
                        }
                        break;
                    case HAS_IPV6:
                        if (!isMatching(service.mHasIPv6.toString(), filterRegex)) {
                            return false;
                        }
                        break;
                }
            } catch (Exception e) {
                Logger.e(LOG_TAG, "EXCEPTION while checking service filter");
            }
        }

        return true;
    }


    /**
     * Only the friendlyName, modelName and modelNumber keys are checked; the other keys are
     * ignored. A null map gives true. A null device field throws inside matches, and the catch
     * skips that entry, so it counts as allowed, unlike isMatching, where a null text fails.
     */
    public static boolean isAllowed(@NonNull Map<String, String> regexCriteria, @NonNull DeviceInstance device) {
        if (regexCriteria != null) {

            for (Map.Entry<String, String> entry : regexCriteria.entrySet()) {
                String filterKey = entry.getKey();
                String filterRegex = entry.getValue();
                try {
                    // Device infer criteria
                    switch (filterKey) {
                        case FRIENDLY_NAME:
                            if (!device.mFriendlyName.matches(filterRegex)) {
                                return false;
                            }
                            break;
                        case MODEL_NAME:
                            if (!device.mModelName.matches(filterRegex)) {
                                return false;
                            }
                            break;
                        case MODEL_NUMBER:
                            if (!device.mModelNumber.matches(filterRegex)) {
                                return false;
                            }
                            break;
                    }
                } catch (Exception e) {
                    Logger.e(LOG_TAG, "Error checking device filter");
                }
            }

        }

        return true;
    }

    /**
     * Is the given text matching the given regular expression?
     *
     * @param text    text to use for matching
     * @param matcher regular expression to match
     * @return boolean true if matches, else false
     */
    @VisibleForTesting
    public static boolean isMatching(@NonNull String text, @NonNull String matcher) {
        // Despite the @NonNull annotations, a null is checked here, so a service with no
        // manufacturer fails a manufacturer filter instead of throwing.
        if (text == null || matcher == null) {
            Logger.w(LOG_TAG, "FOUND NULL text or matcher while matching regex");
            return false;
        }

        // String.matches needs the whole text to match: "Sam.*" matches "Samsung TV", but "Sam"
        // does not.
        return text.matches(matcher);
    }
}
