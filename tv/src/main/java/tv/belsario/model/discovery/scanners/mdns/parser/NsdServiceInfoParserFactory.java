/*
 * Chooses a parser by the NsdServiceInfo's service type string and returns what it parses, or null
 * when the type matches none of the AIRPLAY, TIVO or VIZIOCAST search targets. Parsers are built
 * on first use and cached in parserMap under their type, so later services of that type reuse the
 * same parser instance.
 */
package tv.belsario.model.discovery.scanners.mdns.parser;

import android.net.nsd.NsdServiceInfo;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.VisibleForTesting;

import java.util.HashMap;
import java.util.Map;

import tv.belsario.model.types.services.ServiceInstance;
import tv.belsario.model.types.services.ServiceType;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
public class NsdServiceInfoParserFactory {

  /**
   * Keyed by the exact service type string; reached through the synchronized getParser and
   * storeParser.
   */
  @VisibleForTesting
  public static final Map<String, NsdServiceInfoParser> parserMap = new HashMap<>();

  @Nullable
  public static ServiceInstance parse(@NonNull NsdServiceInfo serviceInfo) {
    ServiceInstance serviceInstance = null;

    String serviceType = serviceInfo.getServiceType();
    NsdServiceInfoParser parser = getParser(serviceType);

    if (parser != null) {
      serviceInstance = parser.parse(serviceInfo);
    } else {
      // Unknown types yield no parser and are not cached, so createParser runs again for every
      // such service.
      parser = createParser(serviceType);
      if (parser != null) {
        storeParser(serviceType, parser);
        serviceInstance = parser.parse(serviceInfo);
      }
    }

    return serviceInstance;
  }

  @Nullable
  public static synchronized NsdServiceInfoParser getParser(@NonNull String serviceType) {
    return parserMap.get(serviceType);
  }

  public static synchronized void storeParser(@NonNull String serviceType, @NonNull NsdServiceInfoParser parser) {
    parserMap.put(serviceType, parser);
  }

  @Nullable
  @VisibleForTesting
  public static NsdServiceInfoParser createParser(@NonNull String serviceType) {
    NsdServiceInfoParser parser = null;

    // Exact string equality, which is why the scanner resets the resolved service type to the
    // requested one before parsing.
    if (ServiceType.AIRPLAY.searchTarget.equals(serviceType)) {
      parser = new AirPlayServiceInfoParser();
    } else if (ServiceType.TIVO.searchTarget.equals(serviceType)) {
      parser = new TivoServiceInfoParser();
    } else if (ServiceType.VIZIOCAST.searchTarget.equals(serviceType)) {
      parser = new VizioCastServiceInfoParser();
    }

    return parser;
  }
}
