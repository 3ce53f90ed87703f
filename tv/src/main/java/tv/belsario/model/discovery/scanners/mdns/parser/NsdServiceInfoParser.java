package tv.belsario.model.discovery.scanners.mdns.parser;

import android.net.nsd.NsdServiceInfo;

import androidx.annotation.NonNull;

import tv.belsario.model.types.services.ServiceInstance;

/**
 * Turns a resolved mDNS service into the ServiceInstance of its service type.
 */
public interface NsdServiceInfoParser {

    ServiceInstance parse(@NonNull NsdServiceInfo serviceInfo);
}
