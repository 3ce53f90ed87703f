/*
 * Builds an MdnsServiceInstance for services found under the AIRPLAY search target.
 * createServiceInstance fixes the service type and manufacturer, the base parser fills the IP and
 * name-based IDs, and readAttributes then overrides some of them with values from TXT records.
 */
package tv.belsario.model.discovery.scanners.mdns.parser;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.util.Map;

import tv.belsario.model.types.services.MdnsServiceInstance;
import tv.belsario.model.types.services.ServiceType;

/**
 * Concrete implementation of {@link NsdServiceInfoParser} for AirPlay devices
 */
public class AirPlayServiceInfoParser extends AbstractNsdServiceInfoParser<MdnsServiceInstance> {

  /**
   * TXT record keys; each is read only when present, so a missing key leaves the value the base
   * parser took from the service name.
   */
  public static final String KEY_MODEL = "model";
  public static final String KEY_DEVICE_ID = "deviceid";
  public static final String KEY_OS_VERSION = "osvers";

  @Override
  @NonNull
  public MdnsServiceInstance createServiceInstance() {
    MdnsServiceInstance serviceInstance = new MdnsServiceInstance();
    serviceInstance.mServiceType = ServiceType.AIRPLAY;
    serviceInstance.mDeviceServiceType = ServiceType.AIRPLAY.name();
    serviceInstance.mManufacturer = "Apple";
    return serviceInstance;
  }

  @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
  public void readAttributes(@NonNull Map<String, byte[]> attributesMap, @NonNull MdnsServiceInstance serviceInstance) {
    String deviceId;
    // A present deviceid value replaces the service name as device ID and unique ID and is also
    // stored as the MAC address.
    if (attributesMap.containsKey(KEY_DEVICE_ID)) {
      deviceId = readAttribute(KEY_DEVICE_ID, attributesMap);
      serviceInstance.mDeviceID = deviceId;
      serviceInstance.mMACAddress = deviceId;
      serviceInstance.mBelsarioUniqueID = deviceId;
    }

    String modelValue;
    if (attributesMap.containsKey(KEY_MODEL)) {
      // The same model string fills both model name and model number.
      modelValue = readAttribute(KEY_MODEL, attributesMap);
      serviceInstance.mModelName = modelValue;
      serviceInstance.mModelNumber = modelValue;
    }

    if (attributesMap.containsKey(KEY_OS_VERSION)) {
      serviceInstance.mDeviceVersion = readAttribute(KEY_OS_VERSION, attributesMap);
    }
  }
}
