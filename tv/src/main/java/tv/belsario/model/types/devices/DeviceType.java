/*
 * Catalogs the kinds of playback device the app recognises, each constant carrying display names,
 * a config key, two capability flags and two lists of service types that may attach to it.
 * Discovery code can ask a constant which service types it accepts, checking required ones before
 * the others. getDeviceType maps a config name back to a constant. getDeviceConfig reads
 * per-device settings from the ConfigManager singleton by that config key and always yields a
 * config object, and getScreenType builds a ScreenType from the key and a copy of that config's
 * stream info.
 */
package tv.belsario.model.types.devices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

import tv.belsario.api.ScreenType;
import tv.belsario.config.api.ConfigDBException;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.utils.Logger;

/**
 * Enum for the various devices
 * This enum is uncoupled from the services. A device can have one or more
 * services
 *
 */

public enum DeviceType {

        ANDROID("Android", "Android", "android", false, false, new ServiceType[]{ServiceType.UNKNOWN}, new ServiceType[]{ServiceType.UNKNOWN}),
        UNKNOWN("unknown", "Unknown", "unknown", false, false, new ServiceType[]{ServiceType.UNKNOWN}, new ServiceType[]{ServiceType.UNKNOWN}),
        BAD_DEVICE("bad device", "Bad device", "bad_device", false, false, new ServiceType[]{ServiceType.UNKNOWN}, new ServiceType[]{ServiceType.UNKNOWN}),
        TEST_DEVICE("Test Device", "Test Device", "test_device", false, false, new ServiceType[]{ServiceType.TEST}, new ServiceType[]{ServiceType.UNKNOWN}),
        TEST_DEVICE_WITH_CHROMECAST("Test Device With Chromecast", "Test Device With Chromecast", "test_device_with_chromecast_with_googlecast_client", true, false, new ServiceType[]{ServiceType.TEST}, new ServiceType[]{ServiceType.UNKNOWN}),
        TEST_DEVICE_WITH_NO_APP_INSTALL("Test Device", "Test Device", "test_device_with_no_app_install", false, false, new ServiceType[]{ServiceType.TEST}, new ServiceType[]{ServiceType.UNKNOWN}),
        TEST_DEVICE_WITH_PAIRING_NO_APP_INSTALL("Test Device", "Test Device", "test_device_with_pairing_no_app_install", false, false, new ServiceType[]{ServiceType.TEST}, new ServiceType[]{ServiceType.UNKNOWN}),
        /**
         * Shares the config name "lg_webos" with LG_WEBOS, whose config it reads; getDeviceType
         * skips it, so that name gives LG_WEBOS.
         */
        TEST_DEVICE_PAIRING("Test Device Pairing", "Test Device Pairing", "lg_webos", false, false, new ServiceType[]{ServiceType.TEST}, new ServiceType[]{ServiceType.UNKNOWN}),
        // Sources

        WAN_DEVICE("WAN", "WAN", "WAN", true, false, new ServiceType[]{ServiceType.WAN_DEVICE}, new ServiceType[]{ServiceType.UNKNOWN}),
        WIFI_DEVICE("WIFI", "WIFI", "WIFI", true, false, new ServiceType[]{ServiceType.WIFI_DEVICE}, new ServiceType[]{ServiceType.UNKNOWN}),

        // Apps
        APPLETV("Apple TV", "Apple TV", "appletv", false, false, new ServiceType[]{ServiceType.AIRPLAY}, new ServiceType[]{ServiceType.UNKNOWN}),
        ROKU("Roku", "Roku", "roku", true, false, new ServiceType[]{ServiceType.DIAL, ServiceType.ECP}, new ServiceType[]{ServiceType.UNKNOWN}),
        /**
         * FIRETV is the only constant with no required services, so getRequiredServices returns an
         * empty array for it and its DIAL, MATTER and UNKNOWN entries are reached only through
         * getAllServices and canAttachServiceType.
         */
        FIRETV("Fire TV", "Amazon Fire TV", "firetv", true, false, new ServiceType[]{}, new ServiceType[]{ServiceType.DIAL, ServiceType.MATTER, ServiceType.UNKNOWN}),
        CHROMECAST("Chromecast", "Chromecast", "chromecast", true, false, new ServiceType[]{ServiceType.GOOGLECAST}, new ServiceType[]{ServiceType.UNKNOWN}),

        // TVs
        LG_NETCAST("LG TV", "LG Netcast TV", "lg_netcast", true, false, new ServiceType[]{ServiceType.MEDIA_RENDERER}, new ServiceType[]{ServiceType.UNKNOWN}),
        LG_WEBOS("LG TV", "LG WebOS TV", "lg_webos", false, false, new ServiceType[]{ServiceType.LG_WEBOS}, new ServiceType[]{ServiceType.UNKNOWN}),
        VIZIO_SMARTCAST("Vizio TV", "Vizio TV", "vizio_smartcast", true, false, new ServiceType[]{ServiceType.VIZIOCAST}, new ServiceType[]{ServiceType.UNKNOWN}),
        VIZIO("Vizio TV", "Vizio TV", "vizio", true, false, new ServiceType[]{ServiceType.DIAL}, new ServiceType[]{ServiceType.UNKNOWN}),
        SONYTV_2014("Sony TV", "Sony TV", "sonytv_2014", true, false, new ServiceType[]{ServiceType.SONY_SCALAR_WEB_API}, new ServiceType[]{ServiceType.UNKNOWN}),
        SONY_ANDROID_TV("Sony Android TV", "Sony Android TV", "sony_android_tv", true, false, new ServiceType[]{ServiceType.GOOGLECAST}, new ServiceType[]{ServiceType.UNKNOWN}),
        SONY_BDP("Sony Blu-Ray Player", "Sony Blu-Ray Player", "sony_bdp", true, false, new ServiceType[]{ServiceType.DIAL}, new ServiceType[]{ServiceType.UNKNOWN}),
        SAMSUNGTV_SMART("Samsung TV", "Samsung TV", "samsungtv_smart", false, false, new ServiceType[]{ServiceType.SAMSUNG_MSF, ServiceType.DIAL}, new ServiceType[]{ServiceType.UNKNOWN}),
        SAMSUNGTV_TIZEN("Samsung TV", "Samsung Tizen TV", "samsungtv_tizen", true, false, new ServiceType[]{ServiceType.SAMSUNG_MSF}, new ServiceType[]{ServiceType.UNKNOWN}),
        XBOX_ONE("Xbox", "XBOX", "xbox_one", false, false, new ServiceType[]{ServiceType.MEDIA_RENDERER}, new ServiceType[]{ServiceType.DIAL});

    /**
     * Not unique across constants: LG_NETCAST and LG_WEBOS both print as "LG TV", so use
     * mConfigName to tell them apart.
     */
    public final String mDeviceName;      // for printing purposes
    public final String mFullName;        // full name for app display
    public final String mConfigName;      // to look up configs
    public final boolean mHasPersistentUniqueID;
    /**
     * Every constant here passes false.
     */
    public final boolean mCanBePoweredOn;
    /**
     * Both arrays are fixed at construction; getRequiredServices hands out this array itself, not
     * a copy, so it is shared with every caller.
     */
    private final ServiceType[] mRequiredServices;
    private final ServiceType[] mOtherServices;


    DeviceType(String deviceName, String fullName, String configName, boolean hasPersistentUniqueID, boolean canBePoweredOn,
               ServiceType[] requiredServices, ServiceType[] otherServices) {
        mDeviceName = deviceName;
        mFullName = fullName;
        mConfigName = configName;
        mHasPersistentUniqueID = hasPersistentUniqueID;
        mCanBePoweredOn = canBePoweredOn;
        mRequiredServices = requiredServices;
        mOtherServices = otherServices;
    }

    public ServiceType[] getRequiredServices() {
        return mRequiredServices;
    }

    /**
     * Builds a fresh array on each call, required services first and then other services, keeping
     * any duplicates; for ROKU that gives DIAL, ECP, UNKNOWN.
     */
    public ServiceType[] getAllServices() {
        Collection<ServiceType> st = new ArrayList<ServiceType>();
        st.addAll(Arrays.asList(mRequiredServices));
        st.addAll(Arrays.asList(mOtherServices));
        return st.toArray(new ServiceType[0]);
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    /**
     * Matches by reference, which is exact for enum constants; a null argument matches nothing and
     * returns false. Example: XBOX_ONE with DIAL misses the required list (MEDIA_RENDERER), then
     * hits the other list and returns true.
     */
    public boolean canAttachServiceType(ServiceType st) {
        // Check in required services list
        for (ServiceType serviceType : mRequiredServices) {
            if (st == serviceType) {
                Logger.v("DeviceType", st + " is a required service");
                return true;
            }

        }

        // Now check in other services list
        for (ServiceType serviceType : mOtherServices) {
            if (st == serviceType) {
                Logger.v("DeviceType", st + " is another service");
                return true;
            }
        }

        Logger.v("DeviceType", st + " is not required service");
        return false;
    }

    /**
     * Never returns null: a null lookup result and a ConfigDBException both fall back to a default
     * ScreenDeviceConfig, so callers may read its fields directly. Other exceptions from
     * ConfigManager are not caught here.
     */
    public ScreenDeviceConfig getDeviceConfig() {

        ScreenDeviceConfig config = null;
        try {
            config = ConfigManager.getInstance().getScreenDeviceConfig(mConfigName);
            if (null == config) {
                config = new ScreenDeviceConfig();
            }
        } catch (ConfigDBException e) {
            // Only a warning is logged; the exception's details are dropped and the default config
            // is used.
            Logger.w("DeviceType", "Config not available");
            config = new ScreenDeviceConfig();
        }
        return config;

    }

    /**
     * The argument is compared with each constant's mConfigName, not mDeviceName, in declaration
     * order, and the first match wins. Because the test ignores case, "WIFI" and "wifi" both
     * return WIFI_DEVICE. A null argument throws NullPointerException at toLowerCase.
     */
    public static DeviceType getDeviceType(String deviceName) {

        final String _deviceName = deviceName.toLowerCase();
        DeviceType [] allDeviceTypes = DeviceType.values();
        for (final DeviceType dType : allDeviceTypes) {
            // TEST_DEVICE_PAIRING is declared before LG_WEBOS, so without this check "lg_webos"
            // would return the test constant.
            if (dType.mConfigName.equalsIgnoreCase(_deviceName) && dType != TEST_DEVICE_PAIRING) {
                return dType;
            }
        }

        // Any unmatched name yields UNKNOWN rather than null.
        return DeviceType.UNKNOWN;

    }

    /**
     * The type name is the config key, so TEST_DEVICE_PAIRING and LG_WEBOS produce ScreenTypes
     * with the same name and the same stream info.
     */
    public ScreenType getScreenType() {
        ScreenType sType = new ScreenType();
        sType.setTypeName(mConfigName);
        // The stream info goes into a new HashMap, so changes to the ScreenType's map do not reach
        // the config object.
        sType.setStreamInfo(new HashMap<>(getDeviceConfig().mStreamInfo));
        return sType;
    }

}
