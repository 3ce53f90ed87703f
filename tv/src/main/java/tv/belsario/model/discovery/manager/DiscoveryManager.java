/*
 * Coordinates network device discovery by holding a map of scanners keyed by type and driving them
 * through two setup phases and one shared scan mode. Wi-Fi and config signals call
 * initScanPreConfig, initScanPostConfig and uninitScan; the pre-config phase must finish first,
 * and initScanPostConfig runs it itself if needed. App foreground and background signals and UI
 * visibility signals move the static Scanner.mScanMode between ACTIVE, PASSIVE and STOPPED through
 * changeScanMode, which forwards each real change to every registered scanner. Setup and teardown
 * also enqueue INIT and UNINIT requests on ServiceDiscoveryQueue, so device cache work happens on
 * the ServiceHandler thread in order.
 */
package tv.belsario.model.discovery.manager;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.VisibleForTesting;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import tv.belsario.api.BelsarioContext;
import tv.belsario.config.api.ConfigDBException;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.model.discovery.scanners.Scanner;
import tv.belsario.model.discovery.scanners.Scanner.ScanMode;
import tv.belsario.model.discovery.scanners.ScannerType;
import tv.belsario.model.discovery.scanners.TestScanner;
import tv.belsario.model.discovery.scanners.googlecast.GoogleCastScanner;
import tv.belsario.model.discovery.scanners.mdns.MdnsScanner;
import tv.belsario.model.discovery.scanners.samsungmsf.MSFScanner;
import tv.belsario.model.discovery.scanners.ssdp.SSDPScanner;
import tv.belsario.repackaged.MatterScanner;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.utils.JSONReader;
import tv.belsario.utils.Logger;
import tv.belsario.utils.appstatemonitor.AppStateListener;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

public class DiscoveryManager implements AppStateListener {

    // ----------------------------------------------------------------
    // Constants
    // ----------------------------------------------------------------

    public static final String LOG_TAG = "VZBDiscoveryManager";

    /**
     * Dot-separated path into the config JSON, read with JSONReader, for the lowest Android API
     * level at which the MDNS scanner is added.
     */
    public final static String CONFIG_ABS_KEYPATH_data_items0_discoveryModule_scanners_mdns_androidMinSupportedVersion = "data.items.discoveryModule.scanners.mdns.androidMinSupportedVersion";

    // ----------------------------------------------------------------
    // Members
    // ----------------------------------------------------------------

    // Android Members
    public Context mContext;

    // Singleton instance
    public static DiscoveryManager sInstance = null;

    // Singleton accessor
    public static DiscoveryManager getInstance() {
        // Created lazily on first call; the constructor builds a Handler, which needs a Looper on
        // the calling thread.
        if (sInstance == null)
            sInstance = new DiscoveryManager();
        return sInstance;
    }

    // Model members
    public Map<ScannerType, Scanner> mAllScanners;

    /**
     * Used only to post and cancel the delayed switch to PASSIVE; it is bound to the Looper of the
     * thread that built this manager, so that switch runs on that thread.
     */
    public Handler mHandler;

    // Instance variables
    public long scannersStartDate; // The time when we started scanning

    // ----------------------------------------------------------------
    // Constructor
    // ----------------------------------------------------------------

    public DiscoveryManager() {

        // A ConcurrentHashMap lets the loops over values() run without
        // ConcurrentModificationException if scanners are added or cleared meanwhile; put on an
        // existing type replaces that scanner.
        mAllScanners = new ConcurrentHashMap<ScannerType, Scanner>();

        mHandler = new Handler();
    }

    // ----------------------------------------------------------------
    // Initialization
    // ----------------------------------------------------------------

    public void start(Application app){
        // Scanner factories in addPreConfigScanners and the post-config adders receive this
        // context, so start must run before any init call.
        mContext = app.getApplicationContext();

        // Registers for the onForeground and onBackground callbacks, which drive changeScanMode.
        AppStateMonitor.getInstance().addListener(this);
    }

    public Long timeSinceScannersStartedInSeconds() {
        // Zero means startScan has never run.
        if (scannersStartDate == 0)
            return 0l;
        // Elapsed milliseconds divided by 1000, truncated to int and made non-negative: a start
        // 90,500 ms ago gives 90.
        return (long) Math.abs((int) ((new Date().getTime() - scannersStartDate) / 1000L));
    }

    // ----------------------------------------------------------------
    // Init/Uninit Lifecycle
    // ----------------------------------------------------------------

    public boolean didInitScan(){
        // True once either phase has run; changeScanMode refuses to act while this is false.
        return didInitScanPreConfig || didInitScanPostConfig;
    }

    public void initScanPreConfig(){
        // This guard makes repeated Wi-Fi connects no-ops until uninitScan resets the flag.
        if(!didInitScanPreConfig) {
            Logger.d(LOG_TAG, "Initializing scan pre config");

            // Set before the changeScanMode call below, which returns early unless didInitScan is
            // true.
            didInitScanPreConfig = true;

            // Queues INIT ahead of any service updates the new scanners queue, so the handler
            // thread resets the device cache first.
            ServiceDiscoveryQueue.init();
            addPreConfigScanners();

            for(Scanner scanner: mAllScanners.values()){
                scanner.initScanPreConfig();
            }

            // Starts the scanners in ACTIVE mode and arms the 30-second fallback to PASSIVE.
            changeScanMode(ScanMode.ACTIVE, true);
        }
    }

    public void initScanPostConfig(){
        // first, init the pre-config case
        initScanPreConfig();

        // Runs once per init cycle; later config successes only repeat the pre-config call, which
        // is guarded too.
        if(!didInitScanPostConfig){
            Logger.d(LOG_TAG, "Initializing scan post config");

            didInitScanPostConfig = true;

            addPostConfigScanners();

            for(Scanner scanner: mAllScanners.values()){
                // Post-config init reaches every registered scanner, the pre-config ones included.
                scanner.initScanPostConfig();
            }

            // Only the two scanners added in this phase are started here, as the pre-config
            // scanners were handled by the mode change in initScanPreConfig; nothing starts while
            // the mode is STOPPED, for example with the app in background.
            if(Scanner.mScanMode != ScanMode.STOPPED){
                Scanner gcastScanner = mAllScanners.get(ScannerType.GCAST);
                if (gcastScanner != null) {
                    Logger.d(LOG_TAG, "Starting scan (post config scanners)");

                    gcastScanner.startScan();
                }
            }

            if(Scanner.mScanMode != ScanMode.STOPPED){
                Scanner mdnsScanner = mAllScanners.get(ScannerType.MDNS);
                if (mdnsScanner != null) {
                    Logger.d(LOG_TAG, "Starting scan (post config scanners)");

                    mdnsScanner.startScan();
                }
            }

        }

    }

    public void uninitScan(){
        // Does nothing unless a phase was initialized.
        if(didInitScan()) {
            // Stops scanning first, while didInitScan is still true; once the flags are cleared,
            // changeScanMode would refuse the change.
            changeScanMode(ScanMode.STOPPED);

            for (Scanner scanner : mAllScanners.values()) {
                scanner.uninitScan();
            }

            // With the map cleared, the next init re-adds scanners from their factories and reads
            // config again.
            removePreAndPostConfigScanners();

            // Queued behind any pending requests, so the device cache is uninitialized on the
            // handler thread after earlier updates.
            ServiceDiscoveryQueue.uninit();

            Logger.d(LOG_TAG, "Uninitializing scan");

            // Resetting both flags lets a later Wi-Fi connect or config success run the full setup
            // again.
            didInitScanPreConfig = false;
            didInitScanPostConfig = false;
        }
    }

    // ----------------------------------------------------------------
    // External signal
    // ----------------------------------------------------------------

    public void onWifiConnected() {
        Logger.i(LOG_TAG, "External signal - onWifiConnected");

        // Only the pre-config phase runs here; post-config scanners wait for onConfigFetchSuccess.
        initScanPreConfig();
    }

    public void onWifiDisconnected() {
        Logger.i(LOG_TAG, "External signal - onWifiDisconnected");

        uninitScan();
    }

    public void onConfigFetchSuccess() {
        Logger.i(LOG_TAG, "External signal - onConfigFetchSuccess");

        // Also runs the pre-config phase if Wi-Fi setup has not done so yet.
        initScanPostConfig();

        MetricsAdapter.deviceDiscoveryStarted();

        // Queued after INIT, so the handler thread moves devices found before config arrived into
        // the allowed list once the cache is initialized.
        ServiceDiscoveryQueue.pushEarlyDetectedDevices();
    }

    public void onConfigFetchFailure() {
        Logger.i(LOG_TAG, "External signal - onConfigFetchFailure");

        // Without config, all discovery is torn down, including the pre-config scanners.
        uninitScan();
    }

    @Override
    public void onForeground() {
        Logger.i(LOG_TAG, "External signal - onAppForeground");

        // Coming to foreground restarts ACTIVE scanning with the 30-second fallback to PASSIVE.
        changeScanMode(ScanMode.ACTIVE, true);
    }

    @Override
    public void onBackground() {
        Logger.i(LOG_TAG, "External signal - onAppBackground");

        // STOPPED also cancels any pending passive switch, so nothing restarts while in
        // background.
        changeScanMode(ScanMode.STOPPED);
    }

    public void onBelsarioUIShown() {
        Logger.i(LOG_TAG, "External signal - onBelsarioUIShown");

        // No timeout here: passing false cancels a pending switch to PASSIVE, so scanning stays
        // ACTIVE while the UI is visible.
        changeScanMode(ScanMode.ACTIVE);
    }

    public void onBelsarioUIHidden() {
        Logger.i(LOG_TAG, "External signal - onBelsarioUIHidden");
        // Switches to PASSIVE only if the mode is ACTIVE; from STOPPED the mode is left alone.
        changeScanMode(ScanMode.PASSIVE);
    }

    /**
     * Delay in milliseconds before the ACTIVE-to-PASSIVE switch; 30000 ms is 30 seconds.
     */
    private static final long COALESCE_PASSIVE_SCAN_TIME = 30000;
    /**
     * True while mChangeToPassiveModeRunnable is posted and has not yet run or been cancelled.
     */
    public boolean mPassiveRunnable = false;

    /**
     * Synchronized, as it is reached from app-state callbacks, external signals and the Handler
     * runnable; scanners are called only when the shared mode really changes, and the state is
     * logged at the end unless init has not run.
     */
    @VisibleForTesting
    public synchronized void changeScanMode(ScanMode desiredScanMode, boolean changeToPassiveAfter30Seconds) {
        // Before any init phase there are no scanners to drive, so the request is dropped and not
        // remembered.
        if(!didInitScan()){
            Logger.e(LOG_TAG, "Called change scan mode when didInitScan is false");
            return;
        }

        switch (desiredScanMode) {
            case PASSIVE:
                // PASSIVE is reached only from ACTIVE; a call while STOPPED leaves scanning off.
                if (Scanner.mScanMode == ScanMode.ACTIVE) {
                    Logger.i(LOG_TAG, "Changing mode - PASSIVE");
                    Scanner.setScanMode(ScanMode.PASSIVE);
                    startPassiveScan();
                }
                // Any pending timeout is cancelled, since the switch has happened or does not
                // apply.
                mHandler.removeCallbacks(mChangeToPassiveModeRunnable);
                mPassiveRunnable = false;
                break;

            case ACTIVE:

                // Scanners start only on a real change, so repeated ACTIVE requests do not restart
                // them.
                if (Scanner.mScanMode != ScanMode.ACTIVE) {
                    Logger.i(LOG_TAG, "Changing mode - ACTIVE");
                    Scanner.setScanMode(ScanMode.ACTIVE);
                    startScan();
                }
                // The timer changes only when the request differs from the pending state: ACTIVE
                // with true while none is pending posts it for 30000 ms; ACTIVE with false while
                // one is pending cancels it; a second true keeps the first countdown running and
                // does not restart it.
                if (changeToPassiveAfter30Seconds != mPassiveRunnable) {
                    if (changeToPassiveAfter30Seconds) {
                        // Removing first keeps at most one copy of the runnable queued.
                        mHandler.removeCallbacks(mChangeToPassiveModeRunnable);
                        mHandler.postDelayed(mChangeToPassiveModeRunnable, COALESCE_PASSIVE_SCAN_TIME);
                        mPassiveRunnable = true;
                        Logger.v(LOG_TAG, "Set 30 secs timeout to go to passive state");
                    } else {
                        mHandler.removeCallbacks(mChangeToPassiveModeRunnable);
                        mPassiveRunnable = false;
                    }
                }
                break;

            case STOPPED:
                // stopScan reaches the scanners only on a real change; the timer is cancelled in
                // every case.
                if (Scanner.mScanMode != ScanMode.STOPPED) {
                    Logger.i(LOG_TAG, "Changing mode - STOPPED");
                    Scanner.setScanMode(ScanMode.STOPPED);
                    stopScan();
                }
                mHandler.removeCallbacks(mChangeToPassiveModeRunnable);
                mPassiveRunnable = false;
                break;

            // Any other ScanMode value is logged and ignored.
            default:
                Logger.e(LOG_TAG, "Unexpected scan mode!");
                break;
        }

        logState();
    }

    /**
     * Start regular scan for all scanners registered
     */
    public final void startScan() {
        // Initialize the start date of all scanners
        scannersStartDate = new Date().getTime();

        Logger.d(LOG_TAG, "Starting scan");
        // The ConcurrentHashMap view is weakly consistent, so a scanner added during this loop may
        // or may not be started.
        for (Scanner scanner : mAllScanners.values()) {
            scanner.startScan();
        }
    }

    /**
     * Start passive scans for the active registered scanners
     */
    public final void startPassiveScan() {
        Logger.d(LOG_TAG, "Starting passive scan");
        for (Scanner scanner : mAllScanners.values()) {
            scanner.startPassiveScan();
        }
    }

    /**
     * Stop all scans
     */
    public final void stopScan() {
        Logger.d(LOG_TAG, "Stopping scan");
        for (Scanner scanner : mAllScanners.values()) {
            scanner.stopScan();
        }
    }

    /**
     * Exposed for tests; reset only by uninitScan.
     */
    @VisibleForTesting
    public boolean didInitScanPreConfig = false;
    @VisibleForTesting
    public boolean didInitScanPostConfig = false;

    public final void addPreConfigScanners() {
        // In test mode only the TEST scanner is registered and the network scanners are left out.
        if(BelsarioContext.getInstance().isInTestMode()){
            Logger.i(LOG_TAG,"Adding TEST scanner");

            mAllScanners.put(ScannerType.TEST, TestScanner.getInstance());
        }
        else {
            //@formatter:off

            Logger.d(LOG_TAG, "Adding SSDP scanner");
            // Keyed by type, so a repeated add replaces the entry rather than duplicating it.
            mAllScanners.put(ScannerType.SSDP, SSDPScanner.getInstance(mContext));

            Logger.d(LOG_TAG, "Adding MSF scanner");
            mAllScanners.put(ScannerType.MSF, MSFScanner.getInstance(mContext));

            Logger.d(LOG_TAG, "Adding MATTER scanner");
            mAllScanners.put(ScannerType.MATTER, MatterScanner.Companion.getInstance(mContext));

            //@formatter:on
        }

    }

    public final void addPostConfigScanners() {
        // Each adder checks its own config and skips a type that is already registered, so this
        // can run more than once.
        addPostConfigGooglecastScanner();
        addPostConfigMdnsScanner();
    }

    public final void addPostConfigGooglecastScanner() {
        if (mAllScanners.containsKey(ScannerType.GCAST)) {
            Logger.w(LOG_TAG,
                    "initGooglecastScanner_postConfig - IGNORING as googlecast has already been added.");
            return;
        }

        try {
            // Google Cast scanning is added if config allows either Chromecast or Sony Android TV;
            // a config read error skips it as well.
            if (ConfigManager.getInstance().getScreenDeviceConfig(DeviceType.CHROMECAST.mConfigName) == null &&
                    ConfigManager.getInstance().getScreenDeviceConfig(DeviceType.SONY_ANDROID_TV.mConfigName) == null) {
                Logger.d(LOG_TAG,
                        "initGooglecastScanner_postConfig - NOT ADDING googlecast as neither Chromecast nor Sony Android TV are allowed");
                return;
            }
        } catch (ConfigDBException e) {
            Logger.e(LOG_TAG, "initGoogleCastScanner_postConfig - FAILED to fetch ScreenDeviceConfig " + e);
            return;
        }

        // The app id used to create the scanner comes from the Chromecast device config; an empty
        // or null id skips the scanner even when config allows the device.
        String gcastAppId = DeviceType.CHROMECAST.getDeviceConfig().mAppStoreId;
        if (!TextUtils.isEmpty(gcastAppId)) {
            Logger.d(LOG_TAG, "Adding GCAST scanner");

            GoogleCastScanner gcastScanner = GoogleCastScanner
                    .create(mContext, gcastAppId);
            mAllScanners.put(ScannerType.GCAST, gcastScanner);
        }

        logState();

    }

    public final void addPostConfigMdnsScanner() {
        if (mAllScanners.containsKey(ScannerType.MDNS)) {
            Logger.w(LOG_TAG, "initMdnsScanner_postConfig - IGNORING as mdns has already been added.");
            return;
        }

        try {
            // MDNS needs the VIZIO_SMARTCAST device to be present in config.
            if (ConfigManager.getInstance().getScreenDeviceConfig(DeviceType.VIZIO_SMARTCAST.mConfigName) == null) {
                Logger.d(LOG_TAG,
                        "initMdnscanner_postConfig - NOT ADDING mdns as VIZIO_SMARTCAST is not an allowed device");
                return;
            }
        } catch (ConfigDBException e) {
            // Unlike the Google Cast adder, this failure is only logged, and the code goes on to
            // the API level check.
            Logger.e(LOG_TAG, "initMdnsScanner_postConfig - FAILED to fetch ScreenDeviceConfig " + e);
        }

        // Minimum Android API level for mdns comes from config, defaulting to 21
        int minSupportedVersion = JSONReader.getInteger(ConfigManager.getInstance().getJson(), CONFIG_ABS_KEYPATH_data_items0_discoveryModule_scanners_mdns_androidMinSupportedVersion, 21);
        int currentOSVersion = Build.VERSION.SDK_INT;
        // Example: SDK 30 against the default 21 adds the scanner; SDK 19 logs and skips it.
        if (currentOSVersion >= minSupportedVersion) {
            Logger.d(LOG_TAG, "Adding MDNS scanner");

            MdnsScanner mdnsScanner = MdnsScanner.getInstance(mContext);
            mAllScanners.put(ScannerType.MDNS, mdnsScanner);
        } else {
            Logger.d(LOG_TAG, "NOT initializing MDNS scanner as version " + currentOSVersion
                    + " is less than " + minSupportedVersion);
        }

        logState();
    }

    public final void removePreAndPostConfigScanners() {
        Logger.d(LOG_TAG, "Removing all scanners");
        // Only drops the references; uninitScan calls uninitScan on each scanner before this.
        mAllScanners.clear();

        logState();
    }

    public final void changeScanMode(ScanMode desiredScanMode) {
        changeScanMode(desiredScanMode, false);
    }

    public final String scannerList() {
        StringBuilder list = new StringBuilder();
        // The order follows the map's iteration, which ConcurrentHashMap does not fix; two
        // scanners print as, for example, [SSDP MSF].
        for (ScannerType type : mAllScanners.keySet()) {
            // The first type starts the builder and later ones get a leading space; an empty map
            // gives [].
            if (list.toString().equals("")) {
                list = new StringBuilder(type.toString());
            } else {
                list.append(" ").append(type.toString());
            }
        }
        return "[" + list + "]";
    }

    /**
     * Posted on mHandler; when it fires it moves ACTIVE to PASSIVE through the synchronized
     * changeScanMode, which already clears mPassiveRunnable.
     */
    public final Runnable mChangeToPassiveModeRunnable = new Runnable() {
        @Override
        public void run() {
            changeScanMode(ScanMode.PASSIVE);
            mPassiveRunnable = false;
        }
    };

    /**
     * Verbose snapshot of the registered scanners, the shared mode and whether the passive timer
     * is pending.
     */
    public final void logState() {
        Logger.v(LOG_TAG,
                "Scanners=" + scannerList() +
                        " mode=" + Scanner.mScanMode.toString() +
                        " passiveRunnable=" + mPassiveRunnable);
    }
}
