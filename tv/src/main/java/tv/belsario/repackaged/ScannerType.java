/*
 * Kinds of device discovery scanner, plus TEST and ANY values.
 */
package tv.belsario.repackaged;

public enum ScannerType {
    SSDP,
    GCAST,      // Google Cast scanner
    MDNS,
    MSF,
    WPLAY,
    MATTER,
    TEST,
    ANY
}
