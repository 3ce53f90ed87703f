/*
 * Runs a background thread that takes requests from ServiceDiscoveryQueue one at a time and
 * applies them to DeviceCache, so cache changes happen in queue order on one thread.
 * ServiceDiscoveryQueue.addUpdateRequest starts a thread through init whenever isOn is false. A
 * service update older than the last accepted one for the same unique ID is dropped.
 */
package tv.belsario.model.discovery.manager;

import java.util.HashMap;
import java.util.Map;

import tv.belsario.utils.Logger;

public class ServiceHandler extends Thread {
    public final static String LOG_TAG = "ServiceHandler";

    /**
     * Latest accepted timestamp per unique ID, a plain HashMap used from the run loop; it is
     * cleared on INIT and UNINIT, so a new cycle accepts any timestamp.
     */
    public final Map<String, Long> mServiceUpdateMap = new HashMap<String, Long>();

    public static ServiceHandler mServiceHandler;
    /**
     * Static, so it is shared by every handler thread: close sets it and init clears it.
     */
    public static boolean mShouldExit = false;

    public static void init() {
        if ( mServiceHandler != null) {
            mServiceHandler.close();
            // The interrupt wakes the thread from its blocking take, which then returns null.
            mServiceHandler.interrupt();
            mServiceHandler = null;
        }
        mShouldExit = false;
        mServiceHandler = new ServiceHandler();
        mServiceHandler.start();
    }

    public static boolean isOn() {
        return (mServiceHandler != null && mServiceHandler.getState() != Thread.State.TERMINATED);
    }

    public void run() {
        final DeviceCache deviceCache = DeviceCache.getInstance();
        while (!mShouldExit) {
            // Blocks until a request arrives; a null from an interrupt is skipped and the exit
            // flag is checked again.
            ServiceDiscoveryQueue.UpdateRequest ur = ServiceDiscoveryQueue.getUpdateRequest();
            if (ur != null) {
                switch (ur.mUpdate) {
                    case PUSH_EARLY_DETECTED_DEVICES:
                        deviceCache.pushFoundDevicesToAllowedDevices();
                        break;
                    case UPDATE_SERVICE:
                        if (shouldUpdateService(ur)) {
                            deviceCache.updateService(ur.si, false);
                        }
                        break;
                    case INIT:
                        mServiceUpdateMap.clear();
                        deviceCache.init();
                        break;
                    case UNINIT:
                        mServiceUpdateMap.clear();
                        deviceCache.uninit();
                        break;
                    case STORE_SERVICES:
                        deviceCache.storeServices();
                        break;
                    default:
                        Logger.w(LOG_TAG, "Shouldn't be here! " + ur.mUpdate.name());
                }
            }
        }
    }

    public void close() {
        mShouldExit = true;
    }

    public final boolean shouldUpdateService(ServiceDiscoveryQueue.UpdateRequest currentUpdateRequest){
        // Keyed by mBelsarioUniqueID. Example: last 1000, request 900 is skipped. An equal timestamp
        // of 1000 is accepted and stored.
        Long last = mServiceUpdateMap.get(currentUpdateRequest.si.mBelsarioUniqueID);
        if(last != null && last > currentUpdateRequest.mTimestamp){
            Logger.w(LOG_TAG,"Skipping delayed update request. Request was overridden by later update.");
            return false;
        }
        else{
            mServiceUpdateMap.put(currentUpdateRequest.si.mBelsarioUniqueID, currentUpdateRequest.mTimestamp);
            return true;
        }
    }
}
