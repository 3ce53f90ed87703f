/*
 * Builds an MdnsServiceInstance for services found under the TIVO search target, with fixed type
 * and manufacturer from createServiceInstance, base identifiers from the shared parser, and TXT
 * record values applied on top by readAttributes.
 */
package tv.belsario.model.discovery.scanners.mdns.parser;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.util.Map;

import tv.belsario.model.types.services.MdnsServiceInstance;
import tv.belsario.model.types.services.ServiceType;

/**
 * Concrete implementation of {@link NsdServiceInfoParser} for TiVo devices
 */
public class TivoServiceInfoParser extends AbstractNsdServiceInfoParser<MdnsServiceInstance> {

  /**
   * Key names are case-sensitive map lookups, so a record sent under another case is not read.
   */
  public static final String KEY_TSN  = "TSN";
  public static final String KEY_PLATFORM = "platformName";

  @Override
  @NonNull
  public MdnsServiceInstance createServiceInstance() {
    MdnsServiceInstance serviceInstance = new MdnsServiceInstance();
    serviceInstance.mServiceType = ServiceType.TIVO;
    serviceInstance.mDeviceServiceType = ServiceType.TIVO.name();
    serviceInstance.mManufacturer = "Tivo";
    return serviceInstance;
  }

  @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
  public void readAttributes(@NonNull Map<String, byte[]> attributesMap, @NonNull MdnsServiceInstance serviceInstance) {
    String tsnValue;
    // When present, the TSN value replaces the service name as device ID and unique ID and also
    // becomes the serial number.
    if (attributesMap.containsKey(KEY_TSN)) {
      tsnValue = readAttribute(KEY_TSN, attributesMap);
      serviceInstance.mDeviceID = tsnValue;
      serviceInstance.mSerialNumber = tsnValue;
      serviceInstance.mBelsarioUniqueID = tsnValue;
    }

    if (attributesMap.containsKey(KEY_PLATFORM)) {
      // Only the model name is set; the model number keeps whatever value the instance started
      // with.
      serviceInstance.mModelName = readAttribute(KEY_PLATFORM, attributesMap);
    }
  }
}
