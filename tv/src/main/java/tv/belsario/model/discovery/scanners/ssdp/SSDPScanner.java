/*
 * Discovers devices on the local network with SSDP by sending M-SEARCH requests and fetching the
 * description XML of each device that answers. startScan opens one shared socket and starts three
 * background tasks. The sender rechecks cached services through verify each round and then sends
 * one packet per search target, while the two receivers pass every multicast or unicast response
 * to getServiceInfo. getServiceInfo either refreshes a matching cached service without a fetch, or
 * asks a controller for the XML and records the result in the device cache or discovery queue as
 * on or off. Each task stops when its running flag is cleared or when the shared socket field no
 * longer holds the socket it started with.
 */
package tv.belsario.model.discovery.scanners.ssdp;

import android.content.Context;

import androidx.annotation.VisibleForTesting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Future;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.SDKMode;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.discovery.manager.ServiceDiscoveryQueue;
import tv.belsario.model.discovery.scanners.Scanner;
import tv.belsario.model.discovery.scanners.ScannerType;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.model.types.services.ServiceInstance;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * SSDPScanner is used to scan the network for devices
 * implementing SSDP protocol. It consists of these main components:
 *
 * 1) SSDPSocket to send/receive all M-SEARCH packets.
 * 2) SendSSDPTask to periodically verify known services and send M-SEARCH
 *    packets.
 * 3) MulticastRecvSSDPTask and UnicastRecvSSDPTask to listen for response packets
 *    and fetch the service XML of the responding devices.
 */
public class SSDPScanner extends Scanner {

    public static final String LOG_TAG = "SSDPScanner";
    public static final String SSDP_PERF_LOG_TAG = "SSDPPerformance";
    // An M-SEARCH packet is sent every X seconds over multicast
    public static final long SSDP_ACTIVE_MODE_SEND_INTERVAL_MS = 2000;
    /**
     * Sleep between rounds when Scanner.isActiveMode() is false. The 2000 ms active interval also
     * matters to verify, which widens that exact value into a 4000 ms activity threshold.
     */
    public static final long SSDP_PASSIVE_MODE_SEND_INTERVAL_MS = 60000;
    /**
     * Single shared instance, created on the first getInstance call.
     */
    public static SSDPScanner sInstance = null;
    // SSDP SEARCHING TARGETS
    public ArrayList<String> mDefaultSearchTargets = new ArrayList<>();
    /**
     * The list the send task walks on every round. It stays empty, so no packets go out, until one
     * of the config methods fills it.
     */
    public ArrayList<String> mSearchTargets = new ArrayList<>();
    /**
     * Futures kept so stopScan can cancel each task with interruption. A cancelled sender leaves
     * its sleep through InterruptedException.
     */
    public Future<?> mSendTaskFuture;
    public Future<?> mMulticastRecvTaskFuture;
    public Future<?> mUnicastRecvTaskFuture;
    /**
     * Null until startScan initialises it, and again after stopScan or a failed init. Each task
     * captures this reference at start and stops once the field holds a different object, so
     * replacing or closing the socket ends the old tasks.
     */
    public SSDPSocket mSSDPSocket;
    // Time when an M-SEARCH packet was sent
    public long mSendTime = -1;
    /**
     * Set true by the send task itself when it starts running, not by startScan. It is cleared by
     * stopScan or by the task on exit, and startScan checks it so it does not launch a second
     * sender.
     */
    public boolean mSending = false;
    // Should SSDP scanner be "listening" on multicast
    public boolean mMulticastReceiving = false;
    public boolean mUnicastReceiving = false;

    /**
     * When false, startScan skips the multicast receive task. Unicast responses are still
     * received.
     */
    public boolean mShouldListenOnMulticast = true;
    /**
     * Reset to false by both config methods. Only initScanPostConfig in SDK mode ACTIVE can turn
     * it on from configuration.
     */
    public boolean mShouldAcceptAllSearchTargets = false;
    /**
     * Per-scan counter that gives each getServiceInfo call a transaction ID, so its request,
     * success and failure logs can be matched. startScan resets it to 0.
     */
    public long getServiceXMLTXID = 0;

    public SSDPScanner() {
        super(ScannerType.SSDP);
    }

    /**
     * The context argument is not used. The instance is created lazily and then reused.
     */
    public static SSDPScanner getInstance(Context context) {
        if (sInstance == null)
            sInstance = new SSDPScanner();
        return sInstance;
    }

    @Override
    public void initScanPreConfig() {
        // Builds a fresh list of the four default targets. At this stage mSearchTargets refers to
        // this same list object.
        mDefaultSearchTargets = new ArrayList<>();
        mDefaultSearchTargets.add("urn:dial-multiscreen-org:service:dial:1");
        mDefaultSearchTargets.add("urn:lge-com:service:webos-second-screen:1");
        mDefaultSearchTargets.add("urn:schemas-sony-com:service:ScalarWebAPI:1");
        mDefaultSearchTargets.add("urn:schemas-upnp-org:device:MediaRenderer:1");
        mSearchTargets = mDefaultSearchTargets;
        mShouldAcceptAllSearchTargets = false;
    }

    @Override
    public void initScanPostConfig() {
        mShouldAcceptAllSearchTargets = false;
        // Starts a new list, so targets chosen by configuration come first and the defaults are
        // appended once at the end.
        mSearchTargets = new ArrayList<>();
        // Outside ACTIVE mode no configuration is read, and the list ends up holding only the four
        // defaults.
        if (ConfigManager.getInstance().getSdkMode() == SDKMode.ACTIVE) {
            mShouldAcceptAllSearchTargets = ConfigManager.getInstance().getFeatureBooleanConfig("discoveryModule.scanners.shouldAcceptAllSearchTargets");
            if (mShouldAcceptAllSearchTargets) {
                Logger.i(LOG_TAG, "Setting YES to accepting all search targets");
            } else {
                Logger.i(LOG_TAG, "Setting NO to accepting all search targets");
            }
            if (ConfigManager.getInstance().getFeatureBooleanConfig("discoveryModule.scanners.shouldSearchForWAN")) {
                Logger.i(LOG_TAG, "Adding WAN device search targets");
                mSearchTargets.add("urn:schemas-upnp-org:device:WANDevice:1");
            } else {
                Logger.i(LOG_TAG, "Skipping WAN device search targets");
            }
            if (ConfigManager.getInstance().getFeatureBooleanConfig("discoveryModule.scanners.shouldSearchForWIFI")) {
                Logger.i(LOG_TAG, "Adding WIFI device search targets");
                mSearchTargets.add("urn:schemas-wifialliance-org:device:WFADevice:1");
            } else {
                Logger.i(LOG_TAG, "Skipping WIFI device search targets");
            }
            // This flag uses true when the key is absent, unlike the two above. For example, in
            // ACTIVE mode with only this flag on, the list holds the ECP target followed by the
            // four defaults, five targets in all.
            if (ConfigManager.getInstance().getFeatureBooleanConfig("discoveryModule.scanners.ssdp.shouldSearchForECP", true)) {
                Logger.i(LOG_TAG, "Adding ECP device search targets");
                mSearchTargets.add("roku:ecp");
            } else {
                Logger.i(LOG_TAG, "Skipping ECP device search targets");
            }
        }

        // Always add default search targets
        mSearchTargets.addAll(mDefaultSearchTargets);
    }

    /**
     * Starts scan for SSDP services by initiating socket send/recv tasks.
     */
    @Override
    public void startScan() {
        Logger.d(LOG_TAG, "Starting scan");
        // Transaction IDs restart at 0 for every scan.
        getServiceXMLTXID = 0;
        // An existing socket is reused, so a second startScan without stopScan only starts tasks
        // that are not already running.
        if (mSSDPSocket == null) {
            mSSDPSocket = new SSDPSocket();
            try {
                mSSDPSocket.init();
            } catch (Exception e) {
                Logger.w(LOG_TAG, "Failed SSDPSocket init " + e.toString());
                mSSDPSocket.close();
                mSSDPSocket = null;
                return;
            }
        }
        // The multicast listener needs listening enabled and a multicast socket that init actually
        // created.
        if (!mMulticastReceiving && mShouldListenOnMulticast && mSSDPSocket.mMulticastSocket != null) {
            mMulticastRecvTaskFuture = AsyncManager.runInBackground(new MulticastRecvSSDPTask());
        }
        // The running flags are set inside the tasks, so these checks only skip a task whose loop
        // has already begun.
        if (!mUnicastReceiving) {
            mUnicastRecvTaskFuture = AsyncManager.runInBackground(new UnicastRecvSSDPTask());
        }
        if (!mSending)
            mSendTaskFuture = AsyncManager.runInBackground(new SendSSDPTask());
    }

    @Override
    public void startPassiveScan() {
        // SSDP passive scanning not required.
    }

    /**
     * Stops a previously started scan
     */
    @Override
    public void stopScan() {
        Logger.d(LOG_TAG, "Stopping scan");

        // Clearing the flags makes each loop exit at its next condition check, even if
        // cancellation does not reach a blocked call.
        mSending = false;
        mMulticastReceiving = false;
        mUnicastReceiving = false;
        if (mSendTaskFuture != null)
            mSendTaskFuture.cancel(true);
        if (mMulticastRecvTaskFuture != null)
            mMulticastRecvTaskFuture.cancel(true);
        if (mUnicastRecvTaskFuture != null)
            mUnicastRecvTaskFuture.cancel(true);
        if (mSSDPSocket != null) {
            mSSDPSocket.close();
            // Nulling the field also ends every task, since each loop requires its captured socket
            // to equal this field. It also makes the next startScan build a new socket.
            mSSDPSocket = null;
        }
    }

    /**
     * checks if services discovered are still active
     *
     * @param timeToLive: If last activity from service is older than timeToLive, then do a GETXML
     *                    Setting this to -1 forces a GETXML for every service
     */

    @VisibleForTesting
    public void verify(long timeToLive) {
        // Widens the active-mode threshold from 2000 to 4000 ms, so a service seen within the last
        // two rounds is not refetched. Other values, including -1, pass through unchanged.
        if (timeToLive == SSDP_ACTIVE_MODE_SEND_INTERVAL_MS) {
            timeToLive += 2000;
        }
        for (ServiceInstance service : DeviceCache.getInstance().mFoundServices.values()) {
            // Only services whose type has an SSDP scanner are examined, and they are cast to the
            // SSDP instance type.
            if (service.mServiceType.hasSSDPScanner()) {
                SSDPServiceInstance ssdpService = (SSDPServiceInstance) service;
                // Skips a service that was active recently and is neither off nor being verified.
                // For example, with a threshold of 4000 ms, activity 3000 ms ago is skipped, while
                // activity 5000 ms ago falls through. A threshold of -1 always falls through.
                if ((ssdpService.timeSinceLastActivity() < timeToLive) && (timeToLive != -1) && !ssdpService.isOff() && !ssdpService.isVerifying()) {
                    Logger.d(LOG_TAG, "NOT VERIFYING [STILL ACTIVE] : device=" + service.mFriendlyName + " serviceType=" + service.mServiceType.toString());
                } else if (ssdpService.isVerificationInProgress() && (ssdpService.timeSinceLastVerification() < 60000)) {
                    // TODO : Handle the case where VERIFICATION does not complete
                    Logger.d(LOG_TAG, "NOT VERIFYING [PENDING REQUEST] : device=" + ssdpService.mFriendlyName + " serviceType=" + ssdpService.mServiceType.toString());
                    // Only this service is skipped. Services later in the iteration are still
                    // examined this round.
                    continue;
                } else {
                    // Otherwise the service is marked in progress and its verification time is
                    // stamped before the fetch. The 60000 ms check above then holds off repeats,
                    // and skipMulticastFilter true forces an XML request on a copy of the cached
                    // instance.
                    Logger.d(LOG_TAG, "VERIFYING: [" + ssdpService.isVerificationInProgress() + ", " + ssdpService.timeSinceLastVerification() + "] device=" + ssdpService.mFriendlyName + " serviceType=" + ssdpService.mServiceType.toString() + " XML=" + ssdpService.mXMLURL);
                    ssdpService.setVerificationInProgress();
                    ssdpService.updateLastVerificationTime();
                    getServiceInfo(true, new SSDPServiceInstance(ssdpService));
                }
            }
        }
    }


    /**
     * Issues a request to fetch service information from the specified URL.
     *
     * @param ssdpService SSDPService instance whose info we wish to get
     */

    public void getServiceInfo(boolean skipMulticastFilter, SSDPServiceInstance ssdpService) {
        // Post-increment, so the first call after startScan logs ID 0.
        final long TXID = getServiceXMLTXID++;

        Logger.d(LOG_TAG, "[" + TXID + "] In GET SERVICE INFO: service= " + ssdpService);
        // Skip the XML fetch if a known service matches this multicast response and is still on
        if (!skipMulticastFilter) {
            // Looks up the cache by the unique ID first. If that misses, it tries the short USN,
            // unless the short USN is the literal NONE.
            SSDPServiceInstance existingService = (SSDPServiceInstance) DeviceCache.getInstance().mFoundServices.get(ssdpService.mBelsarioUniqueID);
            if (existingService == null) {
                String shortUSNString = ssdpService.getShortUSN();
                if (!shortUSNString.equalsIgnoreCase("NONE")) {
                    existingService = (SSDPServiceInstance) DeviceCache.getInstance().mFoundServices.get(shortUSNString);
                }
            }

            if (existingService != null) {
                // A match on the multicast response only saves the fetch when the cached service
                // is on. A cached service that is off, or any mismatch, goes on to the XML
                // request.
                if (ssdpService.isSameBasedOnMulticastResponse(existingService)) {
                    if (existingService.isOn()) {
                        existingService.updateLastActiveTime();
                        Logger.d(LOG_TAG, "[" + TXID + "] VERIFIED ON->ON WITH MULTICAST: device=" + existingService.mFriendlyName + " serviceType=" + existingService.mServiceType);
                        return;
                    }
                } else {
                    Logger.v(LOG_TAG, "[" + TXID + "] Multicast mismatch! " + ssdpService.toShortInlineString() + " , " + existingService.toShortInlineString());
                }
            } else {
                Logger.v(LOG_TAG, "[" + TXID + "] Existing service is null: " + ssdpService.toShortInlineString());
            }
        }

        // Without an XML URL there is nothing to fetch, so the response is dropped and the cache
        // is left untouched.
        if (ssdpService.mXMLURL.equalsIgnoreCase("NONE")) {
            Logger.v(SSDP_PERF_LOG_TAG, "[" + TXID + "] Service URL is NONE " + ssdpService.toShortString());
            return;
        }

        // Kept for the callbacks, which log the fetch duration as response time minus this value.
        final long requestTime = System.currentTimeMillis();

        Logger.v(SSDP_PERF_LOG_TAG, "---------- REQUEST Instance dump----------");
        Logger.v(SSDP_PERF_LOG_TAG, "Timestamp = " + requestTime);
        Logger.v(SSDP_PERF_LOG_TAG, ssdpService.toShortString());
        Logger.v(SSDP_PERF_LOG_TAG, "---------- REQUEST Instance dump----------");

        SSDPController ssdpController = new SSDPController();
        ssdpController.cmdGetServiceInfo(ssdpService.mXMLURL, ssdpService, new ICommandCallback<SSDPServiceInstance>() {
            @Override
            public void onSuccess(final SSDPServiceInstance newService) {
                // The fetched instance is marked on before the cache check. A true result from
                // quickCheckAndUpdateService is logged as a known service still on, and a false
                // result sends the service to the discovery queue as newly found.
                newService.setOn();
                final long responseTime = System.currentTimeMillis();
                Logger.v(SSDP_PERF_LOG_TAG, "---------- SUCCESS Instance dump----------");
                Logger.v(SSDP_PERF_LOG_TAG, "Timestamp = " + responseTime);
                Logger.v(SSDP_PERF_LOG_TAG, newService.toShortString());
                Logger.v(SSDP_PERF_LOG_TAG, "----------SUCCESS Instance dump----------");
                long timeToGetXML = responseTime - requestTime;
                if (DeviceCache.getInstance().quickCheckAndUpdateService(newService)) {
                    Logger.d(LOG_TAG, "[" + TXID + "]" + "VERIFIED ON->ON WITH XML in t=" + timeToGetXML + " device=" + newService.mFriendlyName + " serviceType=" + newService.mServiceType);
                } else {
                    Logger.d(LOG_TAG, "[" + TXID + "]" + "DISCOVERED ON WITH XML in t=" + timeToGetXML + " device=" + newService.mFriendlyName + " serviceType=" + newService.mServiceType);
                    ServiceDiscoveryQueue.updateService(newService);
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                // A null error is logged with an empty message instead of being dereferenced.
                String errorStr = "";
                if (error != null) {
                    errorStr = error.getMessage();
                }
                Logger.d(LOG_TAG, String.format("[%d] cmdGetServiceInfo failed for URL=%s error=%s", TXID, ssdpService.mXMLURL, errorStr));
                // See if this service already exists in the cache
                final ServiceInstance existingService = DeviceCache.getInstance().mFoundServices.get(ssdpService.mBelsarioUniqueID);
                if (existingService != null) {
                    ssdpService.setOff();
                    final long responseTime = System.currentTimeMillis();
                    Logger.v(SSDP_PERF_LOG_TAG, "---------- FAILURE Instance dump----------");
                    Logger.v(SSDP_PERF_LOG_TAG, "Timestamp = " + responseTime);
                    Logger.v(SSDP_PERF_LOG_TAG, ssdpService.toShortString());
                    Logger.v(SSDP_PERF_LOG_TAG, "----------FAILURE Instance dump----------");
                    long timeToGetXML = responseTime - requestTime;
                    if (DeviceCache.getInstance().quickCheckAndUpdateService(ssdpService)) {
                        Logger.d(LOG_TAG, "[" + TXID + "]" + "VERIFIED OFF->OFF WITH NOXML in t=" + timeToGetXML + " device=" + existingService.mFriendlyName + " serviceType=" + existingService.mServiceType);
                    } else {
                        Logger.d(LOG_TAG, "[" + TXID + "]" + "DISCOVERED OFF WITH NOXML in t=" + timeToGetXML + " device=" + existingService.mFriendlyName + " serviceType=" + existingService.mServiceType);
                        Logger.v(LOG_TAG, "old service =" + existingService.toShortString());
                        Logger.v(LOG_TAG, "new service =" + ssdpService.toShortString());
                        ServiceDiscoveryQueue.updateService(ssdpService);
                    }
                } else {
                    Logger.w(LOG_TAG, "[" + TXID + "]" + "FAILED to get XML for new service");
                }
            }
        });
    }

    /* Accessors */

    public boolean isSending() {
        return mSending;
    }

    /**
     * Setting a running flag to false ends that task's loop at its next condition check. For the
     * sender, that can be up to one full sleep interval later.
     */
    public void setSending(boolean sending) {
        mSending = sending;
    }

    public boolean isMulticastReceiving() {
        return mMulticastReceiving;
    }

    public void setMulticastReceiving(boolean multicastReceiving) {
        mMulticastReceiving = multicastReceiving;
    }

    public boolean isUnicastReceiving() {
        return mUnicastReceiving;
    }

    public void setUnicastReceiving(boolean unicastReceiving) {
        mUnicastReceiving = unicastReceiving;
    }

    public boolean isShouldListenOnMulticast() {
        return mShouldListenOnMulticast;
    }

    /**
     * startScan reads this flag only when it starts a receiver, so a change affects the next
     * startScan and not a multicast task already running.
     */
    public void setShouldListenOnMulticast(boolean shouldListenOnMulticast) {
        this.mShouldListenOnMulticast = shouldListenOnMulticast;
    }

    public Future<?> getSendTaskFuture() {
        return mSendTaskFuture;
    }

    public void setSendTaskFuture(Future<?> sendTaskFuture) {
        this.mSendTaskFuture = sendTaskFuture;
    }

    public Future<?> getMulticastRecvTaskFuture() {
        return mMulticastRecvTaskFuture;
    }

    public void setMulticastRecvTaskFuture(Future<?> multicastRecvTaskFuture) {
        mMulticastRecvTaskFuture = multicastRecvTaskFuture;
    }

    public Future<?> getUnicastRecvTaskFuture() {
        return mUnicastRecvTaskFuture;
    }

    public void setUnicastRecvTaskFuture(Future<?> unicastRecvTaskFuture) {
        this.mUnicastRecvTaskFuture = unicastRecvTaskFuture;
    }

    public ArrayList<String> getDefaultSearchTargets() {
        return mDefaultSearchTargets;
    }

    public void setDefaultSearchTargets(ArrayList<String> defaultSearchTargets) {
        this.mDefaultSearchTargets = defaultSearchTargets;
    }

    public ArrayList<String> getSearchTargets() {
        return mSearchTargets;
    }

    /**
     * The sender reads this field at the start of each round's loop, so a replaced list is used
     * from the next round.
     */
    public void setSearchTargets(ArrayList<String> searchTargets) {
        this.mSearchTargets = searchTargets;
    }

    public boolean shouldAcceptAllSearchTargets() {
        return mShouldAcceptAllSearchTargets;
    }

    public void setShouldAcceptAllSearchTargets(boolean shouldAcceptAllSearchTargets) {
        this.mShouldAcceptAllSearchTargets = shouldAcceptAllSearchTargets;
    }

    /**
     * Responsible for constructing SSDP M-SEARCH packet string
     * and sending it periodically over multicast socket.
     * <p/>
     * Runs until sending is stopped or an error occurs.
     */
    public class SendSSDPTask implements Runnable {
        @Override
        public void run() {
            long burstDelayMS;
            int i = 0;
            // The task sets its own flag, so the flag shows that a loop is actually running.
            mSending = true;
            // Captures the socket so that a later stopScan or restart, which changes the field,
            // ends this loop.
            final SSDPSocket socket = mSSDPSocket;
            while (mSending && socket == mSSDPSocket) {
                try {
                    // The interval is chosen again each round, so a change of mode takes effect
                    // after the current sleep.
                    if (Scanner.isActiveMode()) {
                        burstDelayMS = SSDP_ACTIVE_MODE_SEND_INTERVAL_MS;
                    } else {
                        burstDelayMS = SSDP_PASSIVE_MODE_SEND_INTERVAL_MS;
                    }
                    ++i;
                    // Periodically check for verification of all previously found devices
                    Logger.d(LOG_TAG, "----------------------------------");
                    Logger.d(LOG_TAG, "SSDP Scan Round = " + i + " : Verification");
                    Logger.d(LOG_TAG, "----------------------------------");
                    // Verification runs before the packets go out, using this round's interval as
                    // the activity threshold.
                    verify(burstDelayMS);

                    // Send packet
                    Logger.d(LOG_TAG, "----------------------------------");
                    Logger.d(LOG_TAG, "SSDP Scan Round = " + i + " : Scan mode = " + mScanMode);
                    Logger.d(LOG_TAG, "----------------------------------");
                    // The receive tasks subtract this time from each response's arrival time to
                    // log the response time.
                    mSendTime = System.currentTimeMillis();
                    for (String searchTarget : mSearchTargets) {
                        // One M-SEARCH is sent per target. An IOException from any send ends the
                        // whole task.
                        socket.send(searchTarget);
                    }
                    // Sleep before sending the next M-SEARCH packet
                    Thread.sleep(burstDelayMS);
                } catch (InterruptedException e) {
                    // Reached when cancel(true) interrupts the sleep or a send.
                    Logger.d(LOG_TAG, "SendSSDPTask sleep failed");
                    break;
                } catch (IOException e) {
                    Logger.d(LOG_TAG, "SendSSDPTask IOException");
                    break;
                }
            }
            // The flag is cleared on every exit path, unless a newer scan's socket owns it, so a
            // later startScan can start a new send task.
            if (socket == mSSDPSocket) {
                mSending = false;
            }
        }
    }

    /**
     * Responsible for listening for M-SEARCH responses from client devices
     * that are on the network.
     * <p/>
     * Runs until receiving is stopped or an error occurs.
     */
    public class MulticastRecvSSDPTask implements Runnable {
        @Override
        public void run() {
            SSDPServiceInstance ssdpServiceInstance;
            mMulticastReceiving = true;
            final SSDPSocket socket = mSSDPSocket;
            while (mMulticastReceiving && socket == mSSDPSocket) {
                try {
                    ssdpServiceInstance = socket.multicastRecv();
                    if (ssdpServiceInstance != null) {
                        // The time is measured from the most recent send, so before the first send
                        // it is counted from the initial value of -1.
                        long duration_ms = System.currentTimeMillis() - mSendTime;
                        Logger.v(LOG_TAG, "SSDP multicast response time=" + Long.toString(duration_ms) +
                                " for videoURL=" + ssdpServiceInstance.mXMLURL);
                        // Passing false lets a response that matches a cached service which is on
                        // just refresh its activity time, with no HTTP fetch.
                        getServiceInfo(false, ssdpServiceInstance);
                    }
                } catch (IOException e) {
                    Logger.d(LOG_TAG, "MulticastRecvSSDPTask IOException");
                    break;
                }
            }
            // The flag is cleared only while the socket is unchanged, so a task from an older scan
            // cannot clear the flag of a newer listener.
            if (socket == mSSDPSocket) {
                mMulticastReceiving = false;
            }
        }
    }

    /**
     * Listens on the socket's unicast path and hands each response to getServiceInfo. Like the
     * multicast task, it runs until its flag is cleared, the socket field changes, or a receive
     * throws IOException.
     */
    public class UnicastRecvSSDPTask implements Runnable {
        @Override
        public void run() {
            SSDPServiceInstance ssdpServiceInstance;
            mUnicastReceiving = true;
            final SSDPSocket socket = mSSDPSocket;
            while (mUnicastReceiving && socket == mSSDPSocket) {
                try {
                    ssdpServiceInstance = socket.unicastRecv();
                    if (ssdpServiceInstance != null) {
                        long duration_ms = System.currentTimeMillis() - mSendTime;
                        Logger.v(LOG_TAG, "SSDP unicast response time=" + Long.toString(duration_ms) +
                                " for videoURL=" + ssdpServiceInstance.mXMLURL);

                        // Here a copy made by the copy constructor is passed on, where the
                        // multicast task passes the received object itself.
                        SSDPServiceInstance service = new SSDPServiceInstance(ssdpServiceInstance);
                        getServiceInfo(false, service);
                    }
                } catch (IOException e) {
                    Logger.d(LOG_TAG, "UnicastRecvSSDPTask IOException");
                    break;
                }
            }
            // As in the other tasks, only the task that still owns the current socket clears the
            // running flag.
            if (socket == mSSDPSocket) {
                mUnicastReceiving = false;
            }
        }
    }
}
