package tv.belsario.model.discovery.scanners;

/**
 * Base for all discovery scanners. The scan mode is static, so every scanner reads and writes the
 * same one mode.
 */
public abstract class Scanner {

    // ----
    // Static
    // ----

    public enum ScanMode
    {
        ACTIVE,
        PASSIVE,
        STOPPED
    }

    public static final String LOG_TAG = Scanner.class.getName();
    /**
     * This one value is shared by all scanners. It stays STOPPED until setScanMode is called.
     */
    public static ScanMode mScanMode = ScanMode.STOPPED;

    // ----
    // Static
    // ----

    public static void setScanMode(ScanMode mode) {
        mScanMode = mode;
    }

    public static boolean isActiveMode() {
        return mScanMode == ScanMode.ACTIVE;
    }

    public static boolean isPassiveMode() {
        return mScanMode == ScanMode.PASSIVE;
    }

    public static String getScanModeString() {
        switch (mScanMode) {
            case ACTIVE:
                return "ACTIVE";
            case PASSIVE:
                return "PASSIVE";
            case STOPPED:
                return "STOPPED";
            // Only reached if a constant is added to ScanMode without a case here.
            default:
                return "UNKNOWN";
        }
    }

    // ----
    // Instance
    // ----

    public ScannerType mScannerType;

    public Scanner(ScannerType scannerType) {
        mScannerType = scannerType;
    }

    /**
     * The three hooks below do nothing by default, so a subclass only overrides the ones it needs.
     */
    public void initScanPreConfig() {
    }

    public void initScanPostConfig() {
    }

    public void uninitScan() {
    }

    // Child classes must implement method to start scan in ACTIVE mode.
    public abstract void startScan();

    // Child classes must implement method to start scan in PASSIVE mode.
    public abstract void startPassiveScan();

    // Child classes must implement method to stop scan.
    public abstract void stopScan();
}
