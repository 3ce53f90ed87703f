/*
 * Finds devices on the local network by sending SSDP searches and then fetching each responder's
 * service description. startScan opens one SsdpSocket and starts three background tasks that share
 * it: a sender, a multicast receiver and a unicast receiver. Each task loops while its running
 * flag is true and the scanner's socket is still the one it captured, so stopScan ends them by
 * clearing the flags, cancelling the futures and dropping the socket. Every reply goes through
 * getServiceInfo, which either refreshes a known multicast entry or fetches the service URL and
 * updates or adds the entry in DeviceRegistry. Each send round first calls verifyStaleServices to
 * re-fetch entries that have not been seen recently.
 */
package tv.belsario.repackaged;

import android.content.Context;

import androidx.annotation.VisibleForTesting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Future;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.SDKMode;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * A scanner that broadcasts SSDP Search messages on multiple threads to see if devices are on
 * the network. A thread is dedicated to sending search messages. Multicast responses are
 * gathered by a different thread, and unicast responses are handled by yet another thread.
 * After receiving SSDP responses, the scanner requests device information from the service URL
 * given in the response.
 */
public class SsdpScanner extends ScannerBase {

    private static final String PERF_TAG = "SSDPPerformance";
    private static final String TAG = "rb";
    // Milliseconds between SSDP Broadcasts when in FAST mode
    private static final long FAST_SCAN_INTERVAL_MS = 2 * 1000;
    // Milliseconds between SSDP Broadcasts when in SLOW mode
    private static final long SLOW_SCAN_INTERVAL_MS = 60 * 1000;
    /**
     * The one shared scanner, created on the first call to getInstance.
     */
    public static SsdpScanner sInstance = null;
    /**
     * All three tasks read this socket. Each task captures it when it starts and stops once this
     * field holds a different socket or null.
     */
    SsdpSocket socket;

    /**
     * Set by the send task just before each round of searches. The receive tasks subtract it from
     * the arrival time to log how long a reply took. It is -1 until the first round.
     */
    private long scanStartTime = -1;
    /**
     * Each task sets its own flag to true when it starts. stopScan sets them all to false, and
     * startScan reads them to avoid starting a second copy of a running loop.
     */
    private boolean sendRunning = false;
    private boolean multicastRunning = false;
    private boolean unicastRunning = false;
    private boolean multicastEnabled = true;
    private Future<?> sendFuture, multicastFuture, unicastFuture;
    /**
     * buildSearchTargets always appends these targets to searchTargets. After resetDefaults, both
     * fields refer to the same list object.
     */
    private ArrayList<String> defaultSearchTargets = new ArrayList<>();
    private ArrayList<String> searchTargets = new ArrayList<>();
    private boolean acceptAllSearchTargets = false;
    /**
     * Source of the ids shown in getServiceInfo log lines. Each startScan resets it to 0, and each
     * getServiceInfo call increases it by one.
     */
    private long requestCounter = 0;

    private SsdpScanner() {
        super(ScanProtocol.SSDP);
    }

    /**
     * Returns the shared scanner and creates it on the first call.
     */
    public static SsdpScanner getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SsdpScanner();
        }
        return sInstance;
    }

    /**
     * Restores the four built-in targets. searchTargets is given the same list object, so a change
     * made through either field shows through the other until buildSearchTargets assigns a new
     * list.
     */
    @Override
    public void resetDefaults() {
        defaultSearchTargets = new ArrayList<>();
        defaultSearchTargets.add("urn:dial-multiscreen-org:service:dial:1"); // DIAL
        defaultSearchTargets.add("urn:lge-com:service:webos-second-screen:1"); // WEB OS - LG
        defaultSearchTargets.add("urn:schemas-sony-com:service:ScalarWebAPI:1"); // SONY
        defaultSearchTargets.add("urn:schemas-upnp-org:device:MediaRenderer:1"); // UPnP media renderer
        searchTargets = defaultSearchTargets;

        acceptAllSearchTargets = false;
    }

    /**
     * Rebuilds searchTargets from an empty list. Only in ACTIVE mode are the config-driven targets
     * added: WAN and WiFi each need their flag to read true, and ECP is read with an explicit
     * default of true. The default targets are always appended last. Example, after resetDefaults:
     * ACTIVE mode with the WAN and ECP flags true and the WiFi flag false gives WANDevice,
     * roku:ecp and the four defaults, six targets in all.
     */
    @Override
    public void buildSearchTargets() {
        // Cleared first, so in any mode other than ACTIVE the flag stays false.
        acceptAllSearchTargets = false;
        searchTargets = new ArrayList<String>();

        if (ConfigManager.getInstance().getSdkMode() == SDKMode.ACTIVE) {
            //-------------------------------------------------
            // Accept all search targets
            //-------------------------------------------------
            acceptAllSearchTargets = ConfigManager.getInstance().getFeatureBooleanConfig("discoveryModule.scanners.shouldAcceptAllSearchTargets");
            if (acceptAllSearchTargets) {
                Logger.i(TAG, "Setting YES to accepting all search targets");
            } else {
                Logger.i(TAG, "Setting NO to accepting all search targets");
            }

            //-------------------------------------------------
            // Internet Gateway Device search targets
            //-------------------------------------------------
            if (ConfigManager.getInstance().getFeatureBooleanConfig("discoveryModule.scanners.shouldSearchForWAN")) {
                Logger.i(TAG, "Adding WAN device search targets");
                searchTargets.add("urn:schemas-upnp-org:device:WANDevice:1");
            } else {
                Logger.i(TAG, "Skipping WAN device search targets");
            }

            // WiFi
            if (ConfigManager.getInstance().getFeatureBooleanConfig("discoveryModule.scanners.shouldSearchForWIFI")) {
                Logger.i(TAG, "Adding WIFI device search targets");
                searchTargets.add("urn:schemas-wifialliance-org:device:WFADevice:1");
            } else {
                Logger.i(TAG, "Skipping WIFI device search targets");
            }

            // ECP
            boolean canSearchForECP = ConfigManager.getInstance().getFeatureBooleanConfig("discoveryModule.scanners.ssdp.shouldSearchForECP", true);
            if (canSearchForECP) {
                Logger.i(TAG, "Adding ECP device search targets");
                searchTargets.add("roku:ecp");
            } else {
                Logger.i(TAG, "Skipping ECP device search targets");
            }
        }

        //-------------------------------------------------
        // Default SSDP
        //-------------------------------------------------
        searchTargets.addAll(defaultSearchTargets);
    }

    /**
     * Reuses an existing socket. If init fails, the new socket is closed and discarded and the
     * method returns without starting any task, so a later call tries again. Each task starts only
     * when its running flag is false.
     */
    @Override
    public void startScan() {
        Logger.d(TAG, "Starting scan");
        // Request ids restart at 0 for every scan.
        requestCounter = 0;
        // Check for socket
        if (socket == null) {
            socket = new SsdpSocket();
            try {
                socket.init();
            } catch (Exception e) {
                Logger.w(TAG, "Failed SSDPSocket init " + e.toString());
                socket.close();
                socket = null;
                return;
            }
        }

        // Check if multicast is running
        if (!multicastRunning && multicastEnabled) {
            // The multicast receiver starts only while multicast is enabled. The unicast receiver
            // and the sender start whenever they are not running.
            multicastFuture = AsyncManager.runInBackground(new MulticastRecvSsdpTask());
        }

        // Check if unicast is running
        if (!unicastRunning) {
            unicastFuture = AsyncManager.runInBackground(new UnicastRecvSsdpTask());
        }

        // Check if Send is running
        if (!sendRunning) {
            sendFuture = AsyncManager.runInBackground(new SendSsdpTask());
        }
    }

    @Override
    public void cleanup() {

    }

    /**
     * Flags are cleared before the futures are cancelled, so each loop exits at its next check.
     * cancel(true) interrupts a task that is running, which ends the send task's sleep through its
     * InterruptedException branch.
     */
    @Override
    public void stopScan() {
        Logger.d(TAG, "Stopping scan");
        sendRunning = false;
        multicastRunning = false;
        unicastRunning = false;

        if (sendFuture != null) {
            sendFuture.cancel(true);
        }
        if (multicastFuture != null) {
            multicastFuture.cancel(true);
        }
        if (unicastFuture != null) {
            unicastFuture.cancel(true);
        }

        // Setting socket to null also makes every task's ownSocket == socket test fail, including
        // a task that was never cancelled.
        if (socket != null) {
            socket.close();
            socket = null;
        }

    }

    /**
     * Re-fetches service info for every registered service whose type is active, unless it was
     * seen recently or already has a request pending. A service counts as fresh and is skipped
     * when its age is under maxAge, maxAge is not -1, and it is neither verifying nor pinned.
     * Verifying or pinned entries are therefore always checked again. Example: in fast mode maxAge
     * 2000 becomes 4000, so a device seen 3000 ms ago is skipped and one seen 5000 ms ago is
     * verified. In slow mode maxAge stays 60000.
     */
    @VisibleForTesting
    void verifyStaleServices(long maxAge) {
        // In fast mode, services get twice the scan interval before they are verified again
        if (maxAge == FAST_SCAN_INTERVAL_MS) {
            maxAge = FAST_SCAN_INTERVAL_MS * 2;
        }

        for (DeviceService service : DeviceRegistry.getInstance().devices.values()) {
            // Check to see if they are still online by requesting their XML video URL
            if (service.serviceType.isActive()) {
                // The cast requires that every active service in the registry is a DeviceInfo.
                DeviceInfo di = (DeviceInfo) service;
                long timeSinceSeen = di.getAgeMs();
                if (timeSinceSeen < maxAge && maxAge != -1 && !di.isVerifying() && !di.isPinned()) {
                    Logger.d(TAG, "NOT VERIFYING [STILL ACTIVE] : device="
                            + service.device
                            + " serviceType="
                            + service.serviceType.toString());
                    continue;
                }

                // Only this service is skipped while its request is pending for under 60 s. A
                // request pending for 60 s or more is sent again.
                if (di.isPending()) {
                    // Time of pending requests
                    long pendingTime = di.getPendingAgeMs();

                    // We time out anything pending for 60s
                    boolean wait = pendingTime < SLOW_SCAN_INTERVAL_MS;

                    if (wait) {
                        Logger.d(TAG, "NOT VERIFYING [PENDING REQUEST] : device="
                                + di.device
                                + " serviceType="
                                + di.serviceType.toString());
                        continue;
                    }
                }
                Logger.d(TAG, "VERIFYING: ["
                        + di.isPending()
                        + ", "
                        + di.getPendingAgeMs()
                        + "] device="
                        + di.device
                        + " serviceType="
                        + di.serviceType.toString()
                        + " XML="
                        + di.serviceUrl);
                // The registry entry is marked as being checked and its notifications are cleared.
                // A new DeviceInfo built from it is then fetched with force set to true, which
                // skips the multicast keepalive shortcut in getServiceInfo.
                di.markChecking();
                di.clearNotifications();
                getServiceInfo(true, new DeviceInfo(di));
            }
        }
    }

    /**
     * Try to get the info to verify that a service is Belsario-enabled.
     *
     * @param force forces the service info request if true
     * @param newDevice service to add
     */
    public void getServiceInfo(boolean force, final DeviceInfo newDevice) {
        // The id is copied into a final local before the counter moves on, so both callbacks log
        // the id of this call even after later calls have advanced requestCounter.
        final long requestId = requestCounter;
        requestCounter++;

        Logger.d(TAG, "[" + requestId + "] In GET SERVICE INFO: service= " + newDevice);
        // Unless forced, check for verified services to determine if we can request service info
        if (!force) {
            // Check by deviceId, then check by alternate id which is just a different form of the same
            DeviceInfo existingService = null;
            existingService = (DeviceInfo) DeviceRegistry.getInstance().devices.get(newDevice.deviceId);
            // The literal NONE marks an alternate id that is absent, so it is never used as a
            // registry key.
            String altId = newDevice.getAlternateId();
            if ((existingService == null) && !altId.equalsIgnoreCase("NONE")) {
                existingService = (DeviceInfo) DeviceRegistry.getInstance().devices.get(altId);
            }

            if (existingService != null) {
                // The fetch is skipped only when the new reply matches the stored multicast entry
                // and that entry is multicast; the entry is then just refreshed. A mismatch, a
                // non-multicast entry or no stored entry falls through to a fetch.
                if (newDevice.matchesMulticast(existingService)) {
                    if (existingService.isMulticast()) {
                        // If this is a multicast, we can just recycle the object as a keepalive
                        existingService.markMulticastOn();

                        Logger.d(TAG, "[" + requestId + "] VERIFIED ON->ON WITH MULTICAST: device="
                                + existingService.device
                                + " serviceType="
                                + existingService.serviceType);
                        return;
                    }
                } else {
                    Logger.v(TAG, "[" + requestId + "] Multicast mismatch! "
                            + newDevice.getSummary()
                            + " , "
                            + existingService.getSummary());
                }
            } else {
                Logger.v(TAG, "[" + requestId + "] Existing service is null: "
                        + newDevice.getSummary());
            }
        }

        // Request the service info from the service URL
        if (newDevice.serviceUrl.equalsIgnoreCase("NONE")) {
            Logger.v(PERF_TAG, "[" + requestId + "] Service URL is NONE "
                    + newDevice.getDump());
            return;
        }

        // startTime is used by both callbacks to compute how long the fetch took.
        final long startTime = System.currentTimeMillis();
        Logger.v(PERF_TAG, "---------- REQUEST Instance dump----------");
        Logger.v(PERF_TAG, "Timestamp = " + startTime);
        Logger.v(PERF_TAG, newDevice.getDump());
        Logger.v(PERF_TAG, "---------- REQUEST Instance dump----------");

        ServiceInfoFetcher serviceInfoFetcher = new ServiceInfoFetcher();
        serviceInfoFetcher.fetchServiceInfo(newDevice.serviceUrl, newDevice, new ICommandCallback<DeviceInfo>() {
            @Override
            public void onSuccess(DeviceInfo newDeviceWithServiceInfo) {
                newDeviceWithServiceInfo.markVerified();
                final long endTime = System.currentTimeMillis();
                Logger.v(PERF_TAG, "---------- SUCCESS Instance dump----------");
                Logger.v(PERF_TAG, "Timestamp = " + endTime);
                Logger.v(PERF_TAG, newDeviceWithServiceInfo.getDump());
                Logger.v(PERF_TAG, "----------SUCCESS Instance dump----------");
                final long totalProcessingTimeMs = endTime - startTime;
                // When updateExisting returns false, the device is treated as a new discovery and
                // listeners are notified.
                if (DeviceRegistry.getInstance().updateExisting(newDeviceWithServiceInfo)) {
                    Logger.d(TAG, "[" + requestId + "]VERIFIED ON->ON WITH XML in t="
                            + totalProcessingTimeMs
                            + " device="
                            + newDeviceWithServiceInfo.device
                            + " serviceType="
                            + newDeviceWithServiceInfo.serviceType);
                } else {
                    Logger.d(TAG, "[" + requestId + "]DISCOVERED ON WITH XML in t="
                            + totalProcessingTimeMs
                            + " device="
                            + newDeviceWithServiceInfo.device
                            + " serviceType="
                            + newDeviceWithServiceInfo.serviceType);
                    DiscoveryNotifier.notifyDiscovered(newDeviceWithServiceInfo);
                }
            }

            @Override
            public void onFailure(BelsarioError belsarioError) {
                // A null error is logged with an empty message.
                String errorMessage = (belsarioError == null) ? "" : belsarioError.getMessage();

                Logger.d(TAG, String.format("[%d] cmdGetServiceInfo failed for URL=%s error=%s", requestId, newDevice.serviceUrl, errorMessage));

                // On failure, only a device already registered under this deviceId is touched:
                // newDevice is marked failed and written through updateExisting, or reported as
                // discovered if that update returns false. Here the lookup uses only the deviceId,
                // not the alternate id. A device that is not registered is only logged.
                DeviceService existingService = DeviceRegistry.getInstance().devices.get(newDevice.deviceId);
                if (existingService != null) {
                    newDevice.markFailed();
                    final long endTime = System.currentTimeMillis();
                    Logger.v(PERF_TAG, "---------- FAILURE Instance dump----------");
                    Logger.v(PERF_TAG, "Timestamp = " + endTime);
                    Logger.v(PERF_TAG, newDevice.getDump());
                    Logger.v(PERF_TAG, "----------FAILURE Instance dump----------");
                    final long totalProcessingTimeMs = endTime - startTime;

                    if (DeviceRegistry.getInstance().updateExisting(newDevice)) {
                        Logger.d(TAG, "[" + requestId + "]VERIFIED OFF->OFF WITH NOXML in t="
                                + totalProcessingTimeMs
                                + " device="
                                + existingService.device
                                + " serviceType="
                                + existingService.serviceType);
                    } else {
                        Logger.d(TAG, "[" + requestId + "]DISCOVERED OFF WITH NOXML in t="
                                + totalProcessingTimeMs
                                + " device="
                                + existingService.device
                                + " serviceType="
                                + existingService.serviceType);

                        Logger.v(TAG, "old service =" + existingService.getDump());
                        Logger.v(TAG, "new service =" + newDevice.getDump());
                        DiscoveryNotifier.notifyDiscovered(newDevice);
                    }
                } else {
                    Logger.w(TAG, "[" + requestId + "]FAILED to get XML for new service");
                }
            }
        });
    }

    public boolean isSendRunning() {
        return sendRunning;
    }

    public void setSendRunning(boolean sendRunning) {
        this.sendRunning = sendRunning;
    }

    public boolean isMulticastRunning() {
        return multicastRunning;
    }

    public void setMulticastRunning(boolean multicastRunning) {
        this.multicastRunning = multicastRunning;
    }

    public boolean isUnicastRunning() {
        return unicastRunning;
    }

    public void setUnicastRunning(boolean unicastRunning) {
        this.unicastRunning = unicastRunning;
    }

    public boolean isMulticastEnabled() {
        return multicastEnabled;
    }

    /**
     * Read only by startScan, so turning this off does not stop a multicast task that is already
     * running.
     */
    public void setMulticastEnabled(boolean multicastEnabled) {
        this.multicastEnabled = multicastEnabled;
    }

    public Future<?> getSendFuture() {
        return sendFuture;
    }

    public void setSendFuture(Future<?> sendFuture) {
        this.sendFuture = sendFuture;
    }

    public Future<?> getMulticastFuture() {
        return multicastFuture;
    }

    public void setMulticastFuture(Future<?> multicastFuture) {
        this.multicastFuture = multicastFuture;
    }

    public Future<?> getUnicastFuture() {
        return unicastFuture;
    }

    public void setUnicastFuture(Future<?> unicastFuture) {
        this.unicastFuture = unicastFuture;
    }

    public ArrayList<String> getDefaultSearchTargets() {
        return defaultSearchTargets;
    }

    public void setDefaultSearchTargets(ArrayList<String> defaultSearchTargets) {
        this.defaultSearchTargets = defaultSearchTargets;
    }

    public ArrayList<String> getSearchTargets() {
        return searchTargets;
    }

    /**
     * The send task reads this field at the start of each round, so a new list takes effect from
     * the next round.
     */
    public void setSearchTargets(ArrayList<String> searchTargets) {
        this.searchTargets = searchTargets;
    }

    public boolean isAcceptAllSearchTargets() {
        return acceptAllSearchTargets;
    }

    public void setAcceptAllSearchTargets(boolean acceptAllSearchTargets) {
        this.acceptAllSearchTargets = acceptAllSearchTargets;
    }

    // TASK:  Send the SSDP discover Packet in a loop until told to exit
    class SendSsdpTask implements Runnable {
        /**
         * Each round chooses the interval from the scan mode, verifies stale services, records
         * scanStartTime, sends every search target and then sleeps. Example: fast mode sends every
         * 2 s and rechecks services older than 4 s; slow mode sends every 60 s.
         */
        @Override
        public void run() {
            sendRunning = true;
            // The socket captured at start. When stopScan or a later startScan replaces the socket
            // field, the loop ends.
            final SsdpSocket ownSocket = socket;
            int cycle = 0;
            while (sendRunning && ownSocket == socket) {
                try {
                    long waitIntervalMs = isFastScan() ? FAST_SCAN_INTERVAL_MS : SLOW_SCAN_INTERVAL_MS;
                    cycle++;
                    Logger.d(TAG, "----------------------------------");
                    Logger.d(TAG, "SSDP Scan Round = " + cycle + " : Verification");
                    Logger.d(TAG, "----------------------------------");
                    // Do this before we send out new requests
                    verifyStaleServices(waitIntervalMs);
                    Logger.d(TAG, "----------------------------------");
                    Logger.d(TAG, "SSDP Scan Round = " + cycle + " : Scan mode = " + scanMode);
                    Logger.d(TAG, "----------------------------------");

                    scanStartTime = System.currentTimeMillis();
                    for (String s : searchTargets) {
                        ownSocket.sendSearch(s);
                    }
                    // An interrupt during this sleep, such as one from stopScan's cancel, ends the
                    // loop. An IOException from sendSearch ends it too.
                    Thread.sleep(waitIntervalMs);
                } catch (InterruptedException e1) {
                    Logger.d(TAG, "SendSSDPTask sleep failed");
                    break;
                } catch (IOException e1) {
                    Logger.d(TAG, "SendSSDPTask IOException");
                    break;
                }
            }
            // The flag is cleared only if no newer socket has taken over, so a task started for
            // that newer socket keeps its flag set to true.
            if (ownSocket == socket) {
                sendRunning = false;
            }
        }
    }

    // TASK:  read ssdp multicast receiver while operation is active
    class MulticastRecvSsdpTask implements Runnable {
        @Override
        public void run() {
            multicastRunning = true;
            final SsdpSocket ownSocket = socket;
            while (multicastRunning && ownSocket == socket) {
                DeviceInfo ds;
                try {
                    ds = ownSocket.receiveMulticast();
                    if (ds != null) {
                        long now = System.currentTimeMillis();
                        // The time is measured from the most recent send round. Before the first
                        // round, scanStartTime is -1.
                        long responseTime = now - scanStartTime;
                        Logger.v(TAG, "SSDP multicast response time=" +
                                Long.toString(responseTime) + " for videoURL=" + ds.serviceUrl);

                        // The received object is passed as it is with force set to false, so a
                        // matching known multicast entry is only refreshed.
                        getServiceInfo(false, ds);
                    }
                } catch (IOException e) {
                    Logger.d(TAG, "MulticastRecvSSDPTask IOException");
                    break;
                }
            }
            if (ownSocket == socket) {
                multicastRunning = false;
            }
        }
    }

    // TASK:  read ssdp unicast receiver while operation is active
    class UnicastRecvSsdpTask implements Runnable {
        @Override
        public void run() {
            unicastRunning = true;
            final SsdpSocket ownSocket = socket;
            while (unicastRunning && ownSocket == socket) {
                DeviceInfo ds;
                try {
                    ds = ownSocket.receiveUnicast();
                    if (ds != null) {
                        long now = System.currentTimeMillis();
                        long responseTime = now - scanStartTime;
                        Logger.v(TAG, "SSDP unicast response time=" +
                                Long.toString(responseTime) + " for videoURL=" + ds.serviceUrl);
                        // Unlike the multicast task, this task wraps the reply in a new DeviceInfo
                        // before the lookup and fetch.
                        getServiceInfo(false, new DeviceInfo(ds));
                    }
                } catch (IOException e) {
                    Logger.d(TAG, "UnicastRecvSSDPTask IOException");
                    break;
                }
            }
            if (ownSocket == socket) {
                unicastRunning = false;
            }
        }
    }
}
