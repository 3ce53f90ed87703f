package tv.belsario.environment.net.handler.implementations.reachability;

import androidx.annotation.Nullable;

/**
 * Gives the address of a device known on the local network, so that the network manager can tell
 * whether that network is reachable when the phone is on neither Wi-Fi nor Ethernet.
 */
public interface LocalReachabilityIpProvider {

    /** Null when no device is known. */
    @Nullable
    String getInternalIp();
}
