package tv.belsario.model.types.services;

import androidx.annotation.NonNull;

import tv.belsario.model.discovery.scanners.ScannerType;

/**
 * Service types
 *
 */

public enum ServiceType {

    UPNP_ROOT (ScannerType.SSDP),

    // WAN Services
    WAN_DEVICE (ScannerType.SSDP),
    WIFI_DEVICE (ScannerType.SSDP),

    // SSDP Services
    AV_TRANSPORT (ScannerType.SSDP),
    MEDIA_RENDERER(ScannerType.SSDP),
    CONNECTION_MANAGER(ScannerType.SSDP),
    RENDERING_CONTROL(ScannerType.SSDP),

    // DIAL
    DIAL(ScannerType.SSDP),

    // ECP
    ECP(ScannerType.SSDP),

    // UDAP
    UDAP (ScannerType.SSDP),

    // LG WebOS
    LG_WEBOS (ScannerType.SSDP),

    // Sony IRCC
    SONY_IRCC (ScannerType.SSDP),

    // Sony Scalar Web API
    SONY_SCALAR_WEB_API (ScannerType.SSDP),

    // SAMSUNG MSF
    SAMSUNG_MSF (ScannerType.MSF),

    // WhisperPlay
    WHISPERPLAY (ScannerType.MDNS),

    // GOOGLE CAST
    GOOGLECAST (ScannerType.GCAST),

    // AIRPLAY
    AIRPLAY (ScannerType.MDNS, "_airplay._tcp."),

    // MATTER
    MATTER(ScannerType.MATTER),

    // TEST
    TEST(ScannerType.TEST),
    
    // TIVO
    TIVO (ScannerType.MDNS, "_tivo-device._tcp."),

    // VIZIOCAST
    VIZIOCAST (ScannerType.MDNS, "_viziocast._tcp."),

    // UNKNOWN
    UNKNOWN(ScannerType.ANY);



    // the scanner type
    public final ScannerType scannerType;
    // search target, e.g. the mDNS service name; empty when not set
    public final String searchTarget;

    /**
     * Services found without a named search target get an empty string, never null.
     */
    ServiceType(ScannerType scannerType) {
        this(scannerType, "");
    }

    ServiceType(@NonNull ScannerType scannerType, @NonNull String searchTarget) {
        this.scannerType = scannerType;
        this.searchTarget = searchTarget;
    }

    public boolean hasSSDPScanner() {
        if (scannerType == ScannerType.SSDP) {
            return true;
        }
        return false;
    }

    /**
     * True for SSDP- and MSF-scanned services, for example DIAL and SAMSUNG_MSF. GOOGLECAST, the
     * mDNS services, TEST and UNKNOWN give false.
     */
    public boolean supportsFastON() {
        if (scannerType == ScannerType.SSDP ||
                scannerType == ScannerType.MSF) {
            return true;
        }
        return false;
    }

}
