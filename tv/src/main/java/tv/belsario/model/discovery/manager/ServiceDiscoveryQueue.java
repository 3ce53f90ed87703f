package tv.belsario.model.discovery.manager;

import java.util.Calendar;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import tv.belsario.model.types.services.ServiceInstance;

/**
 * Class to hold a BlockingQueue of UpdateRequests.
 * We use BlockingQueue here because it allows multiple writers and allows consumer to block when no items
 * are available.
 */
public class ServiceDiscoveryQueue {

    /**
     * Capacity is 256. offer() below returns false and the request is dropped when the queue is
     * full.
     */
    public static BlockingQueue<UpdateRequest> mQueue = new ArrayBlockingQueue<UpdateRequest>(256);

    /**
     * Queues an update request for the given service, timestamped with the current time.
     * @param si: services
     */
    public static void updateService(ServiceInstance si) {
        // The enqueue time lets ServiceHandler drop updates older than one it already applied.
        updateService(si, Calendar.getInstance().getTimeInMillis());
    }

    public static void updateService(ServiceInstance si, long timestamp) {
        addUpdateRequest(new UpdateRequest(UpdateType.UPDATE_SERVICE, si, timestamp));
    }

    /**
     * Queues a request to push the services detected early to our allowed list of devices.
     */
    public static void pushEarlyDetectedDevices() {
        addUpdateRequest(new UpdateRequest(UpdateType.PUSH_EARLY_DETECTED_DEVICES));
    }

    public static void init() {
        addUpdateRequest(new UpdateRequest(UpdateType.INIT));
    }

    public static void uninit() {
        addUpdateRequest(new UpdateRequest(UpdateType.UNINIT));
    }

    public static void storeServices() {
        addUpdateRequest(new UpdateRequest(UpdateType.STORE_SERVICES));
    }

    public static UpdateRequest getUpdateRequest() {
        UpdateRequest ur = null;
        try {
            // Blocks until a request arrives. An interrupt yields null, which the handler loop
            // skips.
            ur = mQueue.take();
        }
        catch (InterruptedException e) {
            ur = null;
        }
        return ur;
    }

    /**
     * Synchronized so the check and start of the handler thread run for one caller at a time. The
     * thread exists before the request is queued.
     */
    public synchronized static void addUpdateRequest(UpdateRequest ur) {
        if (!ServiceHandler.isOn()) {
            ServiceHandler.init();
        }
        mQueue.offer(ur);
    }

    public static class UpdateRequest {
        public final UpdateType mUpdate;
        public final ServiceInstance si;
        public final long mTimestamp;

        public UpdateRequest(UpdateType u) {
            this(u, null, Calendar.getInstance().getTimeInMillis());
        }

        public UpdateRequest(UpdateType u, ServiceInstance s, long ts) {
            mUpdate = u;
            si = s;
            mTimestamp = ts;
        }
    }

    public enum UpdateType {
        UPDATE_SERVICE,
        PUSH_EARLY_DETECTED_DEVICES,
        STORE_SERVICES,
        UNINIT,
        INIT
    }
}
