/*
 * Translates a device's DeviceType into the DeviceControllerType that picks its controller
 * classes. A static table, filled once when the class loads, holds the plain one-to-one pairs. The
 * single-argument get reads that table and falls back to UNKNOWN for a null device or an unlisted
 * type. The two-argument get adds the one case the table cannot express, an LG webOS device whose
 * app config asks for the full app, and otherwise delegates to the single-argument lookup.
 */
package tv.belsario.model.controllers.devices.factory;

import java.util.HashMap;

import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.model.controllers.devices.base.DeviceControllerType;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;

public class DeviceTypeToControllerMapper {

    /**
     * Public and mutable, so callers can read or replace entries; every lookup in get goes through
     * it, and a type absent from it resolves to UNKNOWN.
     */
    public static HashMap<DeviceType, DeviceControllerType> map;

    static {
        map = new HashMap<>();

        // .. Mobile Device
        map.put(DeviceType.ANDROID, DeviceControllerType.ANDROID);
        map.put(DeviceType.UNKNOWN, DeviceControllerType.UNKNOWN);

        // .. Test Devices
        map.put(DeviceType.BAD_DEVICE, DeviceControllerType.BAD_DEVICE);
        map.put(DeviceType.TEST_DEVICE, DeviceControllerType.TEST_DEVICE);
        // Several device types share one controller type: this test type and SONY_ANDROID_TV both
        // resolve to CHROMECAST, so the factory builds the same controller classes for them as for
        // a cast device.
        map.put(DeviceType.TEST_DEVICE_WITH_CHROMECAST, DeviceControllerType.CHROMECAST);
        map.put(DeviceType.TEST_DEVICE_WITH_NO_APP_INSTALL, DeviceControllerType.TEST_DEVICE_WITH_NO_APP_INSTALL);
        map.put(DeviceType.TEST_DEVICE_WITH_PAIRING_NO_APP_INSTALL, DeviceControllerType.TEST_DEVICE_WITH_PAIRING_NO_APP_INSTALL);
        map.put(DeviceType.TEST_DEVICE_PAIRING, DeviceControllerType.TEST_DEVICE_PAIRING);

        // .. WAN Device
        map.put(DeviceType.WAN_DEVICE, DeviceControllerType.WAN_DEVICE);

        // .. WIFI Device
        map.put(DeviceType.WIFI_DEVICE, DeviceControllerType.WIFI_DEVICE);

        // .. AppleTV Devices
        map.put(DeviceType.APPLETV, DeviceControllerType.APPLETV);

        // .. Roku Devices
        map.put(DeviceType.ROKU, DeviceControllerType.ROKU);

        // .. FireTV Devices
        map.put(DeviceType.FIRETV, DeviceControllerType.FIRETV);

        // .. Cast Devices
        map.put(DeviceType.CHROMECAST, DeviceControllerType.CHROMECAST);

        // .. LG SmartTVs
        map.put(DeviceType.LG_NETCAST, DeviceControllerType.LG_NETCAST);
        map.put(DeviceType.LG_WEBOS, DeviceControllerType.LG_WEBOS);

        // .. Vizio SmartCast
        map.put(DeviceType.VIZIO_SMARTCAST, DeviceControllerType.VIZIO_SMARTCAST);
        map.put(DeviceType.VIZIO, DeviceControllerType.VIZIO);

        // .. Sony TV
        map.put(DeviceType.SONYTV_2014, DeviceControllerType.SONYTV_2014);
        map.put(DeviceType.SONY_ANDROID_TV, DeviceControllerType.CHROMECAST);

        // .. Sony Blu-Ray Player
        map.put(DeviceType.SONY_BDP, DeviceControllerType.SONY_BDP);

        // .. Samsung
        map.put(DeviceType.SAMSUNGTV_SMART, DeviceControllerType.SAMSUNGTV_SMART);
        map.put(DeviceType.SAMSUNGTV_TIZEN, DeviceControllerType.SAMSUNGTV_TIZEN);

        // .. Xbox One
        map.put(DeviceType.XBOX_ONE, DeviceControllerType.XBOX_ONE);

    }


    /**
     * Returns UNKNOWN for a null device. An LG_WEBOS device whose mAppType is "Full" passes the
     * case-insensitive check and yields LG_WEBOS__FULL_APP. The same device with a null config, a
     * null mAppType or mAppType "lite" falls through to the table and yields LG_WEBOS.
     */
    public static DeviceControllerType get(DeviceInstance deviceInstance, ScreenDeviceConfig deviceAppConfig) {
        DeviceControllerType deviceControllerType = DeviceControllerType.UNKNOWN;

        if (deviceInstance == null) {
            return deviceControllerType;
        }

        if (deviceInstance.getDeviceType().equals(DeviceType.LG_WEBOS)
                && deviceAppConfig != null
                && deviceAppConfig.mAppType != null
                && deviceAppConfig.mAppType.equalsIgnoreCase("full")) {
            deviceControllerType = DeviceControllerType.LG_WEBOS__FULL_APP;
        } else {
            deviceControllerType = DeviceTypeToControllerMapper.get(deviceInstance);
        }

        return deviceControllerType;
    }

    public static DeviceControllerType get(DeviceInstance deviceInstance) {
        if (deviceInstance == null) {
            return DeviceControllerType.UNKNOWN;
        }

        // containsKey guards the lookup so an unlisted type returns UNKNOWN instead of the null
        // that HashMap.get gives for a missing key.
        if (map.containsKey(deviceInstance.getDeviceType())) {
            return map.get(deviceInstance.getDeviceType());
        } else {
            return DeviceControllerType.UNKNOWN;
        }
    }
}
