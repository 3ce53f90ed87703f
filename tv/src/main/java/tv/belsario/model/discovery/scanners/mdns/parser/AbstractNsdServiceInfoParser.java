package tv.belsario.model.discovery.scanners.mdns.parser;

import android.net.nsd.NsdServiceInfo;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import tv.belsario.model.types.services.ServiceInstance;

/**
 * Base class for concrete {@link NsdServiceInfoParser} implementations
 */
public abstract class AbstractNsdServiceInfoParser<T extends ServiceInstance> implements NsdServiceInfoParser {

  @Override
  @NonNull
  public T parse(@NonNull NsdServiceInfo serviceInfo) {
    // A fresh instance per call keeps parsers free of per-service state, so the factory can share
    // one parser per type.
    T serviceInstance = createServiceInstance();

    // Base attributes
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      // Identifier attributes are set first, so readAttributes can overwrite them. For example, an
      // AirPlay deviceid replaces the service name as mDeviceID.
      updateIdentifierAttributes(serviceInstance, serviceInfo);
    }

    // Device specific attributes
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // TXT attributes are read only from LOLLIPOP on. Below that, only the identifier fields are
      // filled.
      Map<String, byte[]> attributesMap = serviceInfo.getAttributes();
      if (attributesMap != null) {
        readAttributes(attributesMap, serviceInstance);
      }
    }

    return serviceInstance;
  }

  /**
   * Creates a {@link T} instance, which is used as the start point for parsing
   * the {@link NsdServiceInfo} using {@link #parse(NsdServiceInfo)}.
   *
   * @return a concrete implementation of {@link T}
   */
  @NonNull
  public abstract T createServiceInstance();

  /**
   * Sets some base values on the {@link ServiceInstance} based on values from the
   * {@link NsdServiceInfo}. This should not include any device specific attributes.
   *
   * @param serviceInstance the {@link ServiceInstance} instance to update
   * @param serviceInfo the {@link NsdServiceInfo} instance used as the info source
   */
  @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
  public void updateIdentifierAttributes(@NonNull ServiceInstance serviceInstance, @NonNull NsdServiceInfo serviceInfo) {
    // setIPAsDeviceMapID must follow this assignment; the VizioCast parser calls it again after
    // rewriting mInternalIP.
    serviceInstance.mInternalIP = serviceInfo.getHost().getHostAddress();
    serviceInstance.setIPAsDeviceMapID();
    // The service name is the default ID, friendly name and unique ID, until TXT values override
    // them.
    serviceInstance.mDeviceID = serviceInfo.getServiceName();
    serviceInstance.mFriendlyName = serviceInfo.getServiceName();
    serviceInstance.mBelsarioUniqueID = serviceInfo.getServiceName();
  }

  /**
   * Read all the needed attributes and extract the needed values from it, and update
   * the {@link ServiceInstance} instance
   *
   * @param attributesMap the {@link Map} that holds all the TXT record values
   * @param serviceInstance the {@link ServiceInstance} instance associated with the resolved {@link NsdServiceInfo}
   */
  @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
  public abstract void readAttributes(@NonNull Map<String, byte[]> attributesMap, @NonNull T serviceInstance);

  /**
   * Convert the attribute value (byte array) to a string value.
   * It uses {@link StandardCharsets#UTF_8} as the default Character
   * set for converting the byte array into a String.
   * In case of any exception in doing the conversion "UNKNOWN"
   * is returned as the result.
   *
   * @param attributeName the name of the TXT record to read the value from
   * @param attributes the map to read the values from, with the key being the TXT record name
   * @return a String value of the given attribute name
   */
  @NonNull
  @RequiresApi(api = Build.VERSION_CODES.KITKAT)
  public String readAttribute(@NonNull String attributeName, @NonNull Map<String, byte[]> attributes) {
    String attributeValue;
    try {
      // A missing key, or a key with no value, makes get return null. The String constructor then
      // throws, so the result is "UNKNOWN".
      attributeValue = new String(attributes.get(attributeName), StandardCharsets.UTF_8);
    } catch (Exception e) {
      attributeValue = "UNKNOWN";
    }

    return attributeValue;
  }

}
