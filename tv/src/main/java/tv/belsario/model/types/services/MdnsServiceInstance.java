package tv.belsario.model.types.services;

import tv.belsario.model.types.devices.DeviceType;

//
// Class to represent a service found through mDNS / DNS-SD (VizioCast, AirPlay, TiVo)
//
public class MdnsServiceInstance extends ServiceInstance {

    public MdnsServiceInstance() {
        super();
    }

    /**
     * The service type that the parser set tells the device type; TiVo is not one we control.
     */
    @Override
    public DeviceType inferDeviceType() {
        if (mServiceType == ServiceType.VIZIOCAST) {
            return DeviceType.VIZIO_SMARTCAST;
        } else if (mServiceType == ServiceType.AIRPLAY) {
            return DeviceType.APPLETV;
        }
        return DeviceType.UNKNOWN;
    }
}
