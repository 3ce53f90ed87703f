/*
 * Enumerates the kinds of discovery scanner, plus TEST and ANY values.
 */
package tv.belsario.model.discovery.scanners;

public enum ScannerType
{
    SSDP,
    GCAST,
    MDNS,
    MSF,
    WPLAY,
    MATTER,
    TEST,
    ANY
}
