package tv.belsario.environment;

import tv.belsario.model.discovery.scanners.samsungmsf.MSFSocket;
import tv.belsario.model.discovery.scanners.ssdp.SSDPSocket;

/**
 * Where the library reaches its cloud services, and where Wake-on-LAN packets and discovery searches
 * go. Each is a setting: the Java system property named beside it, read on every use, so a host or a
 * test can point it at another address (e.g. the stand-ins on this machine) before starting the
 * library.
 */
public final class ServiceAddresses {

    public static final String CONFIG_SERVICE = "tv.belsario.configServiceUrl";
    public static final String METRICS_SERVICE = "tv.belsario.metricsServiceUrl";
    public static final String SYNC_SERVICE = "tv.belsario.syncServiceUrl";
    public static final String RSVP_SERVICE = "tv.belsario.rsvpServiceUrl";
    public static final String WAKE_ON_LAN = "tv.belsario.wakeOnLanAddress";
    public static final String SSDP_ADDRESS = "tv.belsario.ssdpAddress";
    public static final String MSF_ADDRESS = "tv.belsario.msfAddress";

    private ServiceAddresses() {
    }

    /** Base URL of the config service, which serves each app's config document by app id. */
    public static String configService() {
        return System.getProperty(CONFIG_SERVICE, "https://config.belsario.tv");
    }

    /** Base URL of the metrics service, which receives the SDK's events. */
    public static String metricsService() {
        return System.getProperty(METRICS_SERVICE, "https://metrics.belsario.tv");
    }

    /** Base WebSocket URL of the sync service, which relays messages by channel id. */
    public static String syncService() {
        return System.getProperty(SYNC_SERVICE, "wss://sync.belsario.tv");
    }

    /** Base URL of the rendezvous service, told of a web-app launch before it happens. */
    public static String rsvpService() {
        return System.getProperty(RSVP_SERVICE, "https://rsvp.belsario.tv");
    }

    /** Address that Wake-on-LAN magic packets are sent to. */
    public static String wakeOnLanAddress() {
        return System.getProperty(WAKE_ON_LAN, "255.255.255.255");
    }

    /**
     * Where SSDP searches go (port 1900): the SSDP multicast group, or a plain address (e.g. the
     * stand-ins' responder on 127.0.0.1), which is searched by unicast without joining a group.
     */
    public static String ssdpAddress() {
        return System.getProperty(SSDP_ADDRESS, SSDPSocket.SSDP_ADDR);
    }

    /** Where Samsung MSF discover requests go (port 8001): the MSF group, or a plain address. */
    public static String msfAddress() {
        return System.getProperty(MSF_ADDRESS, MSFSocket.MSF_ADDR);
    }
}
