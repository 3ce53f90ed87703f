/*
 * Runs Samsung MSF discovery. startScan takes a Wi-Fi multicast lock, opens one MSFSocket and
 * starts two background loops that share it: one periodically runs verify and sends a discover
 * query, the other turns each received alive message into a service instance. Every candidate goes
 * through getServiceInfo. It may accept a matching multicast reply for a device already known to
 * be on; otherwise it fetches the JSON description with MSFFetcher and records the device in
 * DeviceCache or ServiceDiscoveryQueue as on, or as off when the fetch fails for a known device.
 * stopScan clears both loop flags, cancels the futures, closes and drops the socket, and releases
 * the lock. The loops treat the mMSFSocket reference as a generation marker, so tasks from an
 * earlier scan stop and leave the flags alone.
 */
package tv.belsario.model.discovery.scanners.samsungmsf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.Future;

import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.discovery.manager.ServiceDiscoveryQueue;
import tv.belsario.model.discovery.scanners.Scanner;
import tv.belsario.model.discovery.scanners.ScannerType;
import tv.belsario.model.types.services.MSFServiceInstance;
import tv.belsario.model.types.services.ServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Listener for Samsung MSF discovery
 *
 */
public class MSFScanner extends Scanner {

    public static final String LOG_TAG = "MSFScanner";

    /**
     * Sleep between discover queries in passive mode; verify also uses it as the age after which a
     * pending verification is started again.
     */
    public static final int MSF_PASSIVE_MODE_SEND_INTERVAL_MS = 60000;
    /**
     * Sleep between discover queries while isActiveMode() is true.
     */
    public static final int MSF_ACTIVE_MODE_SEND_INTERVAL_MS = 2000;

    /**
     * Created on the first getInstance call and returned by every later call.
     */
    public static MSFScanner sInstance;

    /**
     * Each loop task sets its flag true when it starts and clears it when it stops, and stopScan
     * clears both; startScan checks them so it does not start a second loop.
     */
    public boolean mSending = false;
    public boolean mReceiving = false;
    /**
     * Wall-clock time of the latest discover query, written just before each send.
     */
    public long mSendTime = -1;

    public Future<?> mSendTaskFuture;
    public Future<?> mRecvTaskFuture;

    public MSFSocket mMSFSocket;

    public Context applicationContext;
    public WifiManager.MulticastLock mMulticastLock;

    //////////////////////////////////////////////////////////////////////////////////////
    // Initialization
    //////////////////////////////////////////////////////////////////////////////////////

    public static MSFScanner getInstance(@NonNull Context context) {
        // The context is used only on the first call; later calls return the existing instance
        // whatever context they pass.
        if (sInstance == null) {
            sInstance = new MSFScanner(context);
        }

        return sInstance;
    }

    public MSFScanner(Context context) {
        super(ScannerType.MSF);
        // Kept so the WifiManager can be looked up when the multicast lock is first created.
        this.applicationContext = context;
    }
    
    //////////////////////////////////////////////////////////////////////////////////////
    // Scanning for MSF
    //////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void startScan() {

        Logger.d(LOG_TAG, "Starting scan");

        // Needed to receive multicast discovery messages on the network
        acquireMulticastLock();

        // A socket that is already open is reused, so a repeated startScan does not reset it; if
        // init throws, the scan ends here before any loop starts.
        if (mMSFSocket == null) {
            mMSFSocket = new MSFSocket();
            try{
                mMSFSocket.init();
            }
            catch(Exception e) {
                Logger.w(LOG_TAG, "Failed MSFSocket init " + e.toString());
                return;
            }
        }

        if (!mReceiving) {
            mRecvTaskFuture = AsyncManager.runInBackground(new RecvMSFTask());
        }

        if (!mSending) {
            mSendTaskFuture = AsyncManager.runInBackground(new SendMSFDiscoverTask());
        }
    }

    /**
     * Passive scanning has no separate start; the send loop picks its interval from isActiveMode
     * each round.
     */
    @Override
    public void startPassiveScan() {
    }

    @Override
    public void stopScan() {

        Logger.d(LOG_TAG, "Stopping scan");

        // Clearing the flags first lets both loops exit on their next check even if cancellation
        // does not reach them.
        mSending = false;
        mReceiving = false;

        if(mSendTaskFuture != null) {
            // cancel(true) interrupts the send loop's sleep, which makes it leave through its
            // InterruptedException handler.
            mSendTaskFuture.cancel(true);
        }

        if(mRecvTaskFuture != null) {
            mRecvTaskFuture.cancel(true);
        }

        if (mMSFSocket != null) {
            // Setting the field to null makes the socket identity check fail in both loops, so
            // they end even if a task started after the flags were cleared.
            mMSFSocket.close();
            mMSFSocket = null;
        }

        releaseMulticastLock();
    }

    /**
     * Decides, for each cached MSF service, whether to check it again over HTTP. timeSinceLastSend
     * is the current send interval, and it sets how long a device may stay silent before it is
     * checked.
     */
    public final void verify(final long timeSinceLastSend) {
        // In active mode allow twice the send interval before verifying
        final long allowableWindow = (timeSinceLastSend == MSF_ACTIVE_MODE_SEND_INTERVAL_MS) ? 4000 : timeSinceLastSend;
        for (ServiceInstance si: DeviceCache.getInstance().mFoundServices.values()) {

            if (si.mServiceType == ServiceType.SAMSUNG_MSF) {
                MSFServiceInstance msfsi = (MSFServiceInstance) si;


                // Skip devices still active within the window that are neither off nor being verified;
                // -1 forces verification
                if ((si.timeSinceLastActivity()) < allowableWindow && (timeSinceLastSend != -1) && (!(si.isOff()))
                        && (!(si.isVerifying()))){

                    Logger.v(LOG_TAG, "NOT VERIFYING [STILL ACTIVE] : device=" + si.mFriendlyName
                            + " serviceType=" + si.mServiceType.toString());
                }
                else if (msfsi.isVerificationInProgress() &&
                        ((msfsi.timeSinceLastVerification()) <  MSF_PASSIVE_MODE_SEND_INTERVAL_MS)){

                    Logger.d(LOG_TAG, "NOT VERIFYING [PENDING REQUEST] : device=" + msfsi.mFriendlyName
                            + " serviceType=" + msfsi.mServiceType.toString());

                    continue;
                }
                else {
                    Logger.d(LOG_TAG, "VERIFYING: ["+  msfsi.isVerificationInProgress()+", "+msfsi.timeSinceLastVerification() +"] device=" + msfsi.mFriendlyName
                            + " serviceType=" + msfsi.mServiceType.toString());
                    // Marking the device as in progress and stamping the time before the request
                    // is what the pending-request branch checks in later rounds.
                    msfsi.setVerificationInProgress();
                    msfsi.updateLastVerificationTime();
                    // Passing true skips the multicast shortcut, so the device's JSON is fetched;
                    // the request works on a new MSFServiceInstance built from the cached one.
                    getServiceInfo(true, new MSFServiceInstance(msfsi));
                }
            }

        }
    }

    /**
     * Receive loop. Each recv blocks for at most the socket's read timeout, so the flag and the
     * socket identity are checked again at least that often.
     */
    public class RecvMSFTask implements Runnable {
        @Override
        public void run() {

            mReceiving = true;
            // Captured once so the loop can tell when stopScan or a later startScan has replaced
            // the shared socket.
            final MSFSocket socket = mMSFSocket;

            while (mReceiving && socket == mMSFSocket) {
                // A timeout just starts another pass and a SocketException, as from a closed
                // socket, ends the loop; any other exception is logged or ignored and receiving
                // continues.
                try {
                    // This may produce a null record (for non-alive messages)
                    MSFServiceInstance msfsi = socket.recv();
                    if (msfsi != null) {
                        Logger.v(LOG_TAG, "MSF = " + msfsi.toShortString());
                        // Get service details for a unicast response with JSON metadata
                        getServiceInfo(false, msfsi);
                    }
                } catch (SocketTimeoutException e) {
                } catch (SocketException e) {
                    // Socket is unusable; stop receiving
                    break;
                } catch (IOException e) {
                    Logger.e(LOG_TAG, Log.getStackTraceString(e));
                } catch (Exception e) {
                }
            }

            // Only a task that still owns the current socket clears the flag, so an old task that
            // ends late cannot mark a newer scan's receiver as stopped.
            if (socket == mMSFSocket) {
                mReceiving = false;
            }
        }
    }

    /**
     * Send loop. Each round verifies cached services, then sends one discover query and sleeps for
     * the interval.
     */
    public class SendMSFDiscoverTask implements Runnable {
        @Override
        public void run() {

            mSending = true;
            final MSFSocket socket = mMSFSocket;

            int times = 0;
            while (mSending && socket == mMSFSocket) {
                try {

                    // The interval is chosen again each round, so a mode switch takes effect from
                    // the next round; verify receives the same value.
                    long timeSinceLastSend = isActiveMode() ? MSF_ACTIVE_MODE_SEND_INTERVAL_MS : MSF_PASSIVE_MODE_SEND_INTERVAL_MS;

                    times++;
                    Logger.v(LOG_TAG, "----------------------------------");
                    Logger.v(LOG_TAG, "MSF Scan Round = " + times);
                    Logger.v(LOG_TAG, "----------------------------------");

                    verify(timeSinceLastSend);

                    Logger.v(LOG_TAG, "----------------------------------");
                    Logger.v(LOG_TAG, "MSF Scan Round = " + times + " : Scan mode = " + Scanner.mScanMode);
                    Logger.v(LOG_TAG, "----------------------------------");

                    mSendTime = System.currentTimeMillis();
                    socket.send();
                    // An interrupt during this sleep, as from stopScan, ends the loop; an
                    // IOException from send ends it too.
                    Thread.sleep(timeSinceLastSend);
                } catch (InterruptedException e) {
                    Logger.d(LOG_TAG, "SendMSFDiscoverTask was interrupted");
                    break;
                } catch (IOException e) {
                    Logger.d(LOG_TAG, "SendMSFDiscoverTask IOException");
                    break;
                }
            }

            if (socket == mMSFSocket) {
                mSending = false;
            }
        }

    }

    // Takes an MSFServiceInstance, fetches its information, and provides it into the device cache
    public final void getServiceInfo(boolean skipMulticastFilter, final MSFServiceInstance msfsi) {

        // Shortcut if the multicast response matches a service already on record that is on
        if (!skipMulticastFilter) {
            // Looks up the cache by the new instance's unique ID. The shortcut needs that entry to
            // match on the multicast data and already be on; it then only refreshes the active
            // time and makes no HTTP request.
            MSFServiceInstance si = (MSFServiceInstance) (DeviceCache.getInstance().mFoundServices.get(msfsi.mBelsarioUniqueID));
            if (si != null) {
                if (msfsi.isSameBasedOnMulticastResponse(si)) {
                    if (si.isOn()) {
                        si.updateLastActiveTime();
                        Logger.v(LOG_TAG, "VERIFIED ON->ON WITH MULTICAST: device=" + si.mFriendlyName
                                + " serviceType="
                                + si.mServiceType);
                        return;
                    }
                }
            }
        }

        // An instance whose service URL is "UNKNOWN" cannot be fetched, so it is dropped without
        // any change to the cache.
        if (msfsi.mServiceURL.equalsIgnoreCase("UNKNOWN")) {
            Logger.v(LOG_TAG, "Service URL is UNKNOWN " + msfsi.toShortString());
            return;
        }

        // Start time of the request, used only to log the elapsed time.
        final long requestTime = System.currentTimeMillis();


        MSFFetcher fetcher = new MSFFetcher();

        fetcher.cmdGetServiceInfo(msfsi, new ICommandCallback<MSFServiceInstance>() {
            @Override
            public void onSuccess(MSFServiceInstance newService) {

                // A fetched description means the device answered, so it is marked on before the
                // cache check.
                newService.setOn();
                newService.setIPAsDeviceMapID();

                final long msElapsed = System.currentTimeMillis() - requestTime;
                // When quickCheckAndUpdateService returns false, the service is handed to
                // ServiceDiscoveryQueue instead.
                if (DeviceCache.getInstance().quickCheckAndUpdateService(newService)) {
                    Logger.v(LOG_TAG, "VERIFIED ON->ON WITH JSON in t=" + msElapsed + " device=" + newService.mFriendlyName
                            + " serviceType="
                            + newService.mServiceType);
                } else {
                    Logger.v(LOG_TAG, "DISCOVERED ON WITH JSON in t=" + msElapsed + " device=" + newService.mFriendlyName
                            + " serviceType="
                            + newService.mServiceType);
                    ServiceDiscoveryQueue.updateService(newService);
                }

            }

            @Override
            public void onFailure(BelsarioError error) {

                String failureReason = "";
                if (error != null)
                    failureReason = error.getMessage();

                Logger.i(LOG_TAG, "cmdGetServiceInfo failed! " + failureReason);

                // A failure is recorded only for a service already in the cache; an unknown device
                // that cannot be fetched is not recorded.
                final ServiceInstance orig = DeviceCache.getInstance().mFoundServices.get(msfsi.mBelsarioUniqueID);
                if (orig != null) {

                    // The instance passed in is marked off, not the cached entry, and it then goes
                    // through the same cache check as on success.
                    msfsi.setOff();

                    final long msElapsed = System.currentTimeMillis() - requestTime;
                    if (DeviceCache.getInstance().quickCheckAndUpdateService(msfsi)) {
                        Logger.v(LOG_TAG, "VERIFIED OFF->OFF WITH NOJSON in t=" + msElapsed
                                + " device=" + orig.mFriendlyName
                                + " serviceType="
                                + orig.mServiceType);
                    } else {
                        Logger.v(LOG_TAG, "DISCOVERED OFF WITH NO-JSON in t=" + msElapsed
                                + " device=" + orig.mFriendlyName
                                + " serviceType="
                                + orig.mServiceType);
                        Logger.v(LOG_TAG, "old service =" + orig.toShortString());
                        Logger.v(LOG_TAG, "new service =" + msfsi.toShortString());

                        ServiceDiscoveryQueue.updateService(msfsi);
                    }
                }
            }
        });
    }

    @SuppressLint("WifiManagerPotentialLeak")
    public final synchronized void acquireMulticastLock() {
        // Check if Multicast Lock has been initialized, or if it is held, or if the context is initialized
        if (mMulticastLock == null) {
            // Check that applicationContext is initialized
            if (applicationContext != null) {
                // Get Wifi Manager and if successful, create MulticastLock with tag "MSF"
                WifiManager wm = (WifiManager) applicationContext.getSystemService(Context.WIFI_SERVICE);
                // If no WifiManager is returned, the lock stays null and the next call tries
                // again.
                if (wm != null) {
                    mMulticastLock = wm.createMulticastLock("MSF");
                    // MulticastLock is reference counted by default; acquiring only when it is not
                    // held keeps a single hold, so one release frees it.
                    mMulticastLock.acquire();
                }
            }
        } else if (!mMulticastLock.isHeld()) {
            mMulticastLock.acquire();
        }
    }

    public final synchronized void releaseMulticastLock() {
        // Check first that Multicast Lock is initialized and is held
        if (mMulticastLock != null &&
                mMulticastLock.isHeld()) {
            // Releasing only while held keeps releases matched to acquires when stopScan runs
            // without a lock or runs twice.
            mMulticastLock.release();
        }
    }
}
