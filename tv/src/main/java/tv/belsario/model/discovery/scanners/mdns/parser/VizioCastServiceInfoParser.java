/*
 * Builds an MdnsServiceInstance for services found under the VIZIOCAST search target.
 * updateIdentifierAttributes extends the base identifiers by suffixing the internal IP, and
 * readAttributes maps TXT record keys onto device ID, MAC, serial number, model and version. Each
 * key is applied only when present, leaving earlier values otherwise.
 */
package tv.belsario.model.discovery.scanners.mdns.parser;

import android.net.nsd.NsdServiceInfo;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.util.Map;

import tv.belsario.model.types.services.MdnsServiceInstance;
import tv.belsario.model.types.services.ServiceInstance;
import tv.belsario.model.types.services.ServiceType;

/**
 * Concrete implementation of {@link NsdServiceInfoParser} for VizioCast devices
 */
public class VizioCastServiceInfoParser extends AbstractNsdServiceInfoParser<MdnsServiceInstance> {

  /**
   * TXT record keys; eth and wifi go to different fields, MAC address and serial number
   * respectively.
   */
  public static final String KEY_CID = "cid";
  public static final String KEY_ETHERNET_MAC = "eth";
  public static final String KEY_WIFI_MAC = "wifi";
  public static final String KEY_MODEL = "mdl";
  public static final String KEY_MODEL_VERSION = "mver";

  @Override
  @NonNull
  public MdnsServiceInstance createServiceInstance() {
    MdnsServiceInstance serviceInstance = new MdnsServiceInstance();
    serviceInstance.mServiceType = ServiceType.VIZIOCAST;
    serviceInstance.mDeviceServiceType = ServiceType.VIZIOCAST.name();
    serviceInstance.mManufacturer = "Vizio";
    return serviceInstance;
  }

  @Override
  @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
  public void updateIdentifierAttributes(@NonNull ServiceInstance serviceInstance, @NonNull NsdServiceInfo serviceInfo) {
    // The base call sets mInternalIP from the host address and derives the device map ID from it
    // before the suffix is added.
    super.updateIdentifierAttributes(serviceInstance, serviceInfo);

    String mdnsInternalIP = serviceInstance.mInternalIP;
    // Example: host address A becomes "A-VIZIO_SMARTCAST", keeping this entry distinct from others
    // that use the bare address.
    serviceInstance.mInternalIP = mdnsInternalIP + "-VIZIO_SMARTCAST";
    // Called again because the base call derived the map ID from the unsuffixed address.
    serviceInstance.setIPAsDeviceMapID();
  }

  @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
  public void readAttributes(@NonNull Map<String, byte[]> attributesMap, @NonNull MdnsServiceInstance serviceInstance) {
    String cidValue;
    if (attributesMap.containsKey(KEY_CID)) {
      // Prefixed with "mdns:", so a cid of "42" gives "mdns:42"; a key with no value makes
      // readAttribute fall back to "UNKNOWN", giving "mdns:UNKNOWN".
      cidValue = "mdns:" + readAttribute(KEY_CID, attributesMap);
      serviceInstance.mDeviceID = cidValue;
      serviceInstance.mBelsarioUniqueID = cidValue;
    }

    if (attributesMap.containsKey(KEY_ETHERNET_MAC)) {
      serviceInstance.mMACAddress = readAttribute(KEY_ETHERNET_MAC, attributesMap);
    }

    if (attributesMap.containsKey(KEY_WIFI_MAC)) {
      // The wifi value is stored as the serial number, not as a second MAC address.
      serviceInstance.mSerialNumber = readAttribute(KEY_WIFI_MAC, attributesMap);
    }

    if (attributesMap.containsKey(KEY_MODEL)) {
      serviceInstance.mModelName = readAttribute(KEY_MODEL, attributesMap);
    }

    if (attributesMap.containsKey(KEY_MODEL_VERSION)) {
      // Fills the device version; model number is left as it was.
      serviceInstance.mDeviceVersion = readAttribute(KEY_MODEL_VERSION, attributesMap);
    }
  }
}
