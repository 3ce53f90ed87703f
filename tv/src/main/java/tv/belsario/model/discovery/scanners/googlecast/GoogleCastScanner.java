/*
 * Turns MediaRouter route events for one Cast application id into GoogleCastServiceInstance
 * updates on ServiceDiscoveryQueue. startScan re-registers MediaRouterCallback on the UI thread,
 * with active or passive discovery depending on the shared Scanner mode, then seeds the queue from
 * the routes the router already knows. Added and changed routes are queued at once, while a
 * removed route is only marked: a ServiceRemovalTask waits on a background handler thread and is
 * cancelled if the same device id is seen again first. Pending tasks live in mServiceRemovalTasks,
 * whose timers are paused on stop and restarted on the next start. Routes caught by
 * shouldIgnoreDetectedDevice go to metrics instead of the queue.
 */
package tv.belsario.model.discovery.scanners.googlecast;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import tv.belsario.environment.Environment;
import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.model.discovery.manager.ServiceDiscoveryQueue;
import tv.belsario.model.discovery.scanners.Scanner;
import tv.belsario.model.discovery.scanners.ScannerType;
import tv.belsario.model.types.devices.AllowedDeviceFilter;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.model.types.services.GoogleCastServiceInstance;
import tv.belsario.model.types.services.Status;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

public class GoogleCastScanner extends Scanner
{

    public static final String LOG_TAG = "GoogleCastScanner";
    /**
     * Grace period in milliseconds as used by Handler.postDelayed: 10 * 1000 = 10000, so a route
     * removed at t=0 that reappears before t=10 s never leaves the queue.
     */
    public static final long SERVICE_TIMER_REMOVAL_TIMEOUT = 10 * 1000; // 10 seconds

    /**
     * Public and marked for tests; create only builds a new scanner while this is null.
     */
    @VisibleForTesting
    public static GoogleCastScanner googleCastScanner;

    /**
     * Set once in the constructor and then read from UI-thread runnables and route callbacks.
     */
    public volatile MediaRouter mMediaRouter;
    public volatile MediaRouteSelector mMediaRouteSelector;
    public volatile MediaRouterCallback mMediaRouterCallback;
    /**
     * Runs the ServiceRemovalTask timers on the GCScannerThread looper, so removals fire off the
     * UI thread.
     */
    public Handler mHandler;
    /**
     * Removal tasks, pending or already run; entries leave the list only when updateService
     * cancels or prunes them, and pause and resume walk the whole list.
     */
    public ArrayList<ServiceRemovalTask> mServiceRemovalTasks;

    /**
     * Returns the single scanner; the context and app id of the first call are used, and later
     * arguments are ignored once googleCastScanner is set.
     */
    public static GoogleCastScanner create(@NonNull Context context,
                                           @NonNull String chromecastAppId) {
        if (googleCastScanner == null) {
            googleCastScanner = new GoogleCastScanner(context, chromecastAppId);
        }
        return googleCastScanner;
    }

    public GoogleCastScanner(Context context, String chromecastAppId)
    {
        super(ScannerType.GCAST);

        mMediaRouter = MediaRouter.getInstance(context);
        // The selector accepts only routes offering the Cast control category for chromecastAppId;
        // both the callback registration and matchesSelector filter on it.
        mMediaRouteSelector = new MediaRouteSelector.Builder()
                .addControlCategory(
                        CastMediaControlIntent.categoryForCast(chromecastAppId))
                .build();
        mMediaRouterCallback = new MediaRouterCallback();
        mServiceRemovalTasks = new ArrayList<>();

        // Started here and kept for the scanner's lifetime; its looper backs mHandler.
        HandlerThread handlerThread = new HandlerThread("GCScannerThread");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
    }

    @Override
    public void startScan() {

        // Removes the previous callback registration and pauses removal timers before registering
        // again, so a repeated start or a mode change does not leave an old registration in place.
        stopScan();

        // Only ACTIVE uses an active scan; PASSIVE and STOPPED both take the passive branch below.
        if (Scanner.isActiveMode()) {

            // MediaRouter has to be used on the main thread, hence the UI dispatch.
            AsyncManager.runOnUI(new Runnable() {
                @Override
                public void run() {
                    // Log
                    Logger.d(LOG_TAG, "[Scanner Started (ACTIVE)] Wifi enabled: " + Environment.isConnectedToLocalNetwork());

                    // Posts every stored removal task again with a fresh full 10 s delay, so time
                    // already waited before the pause is not counted.
                    resumePollingRemovalTasks();

                    // Register the listener for the media router
                    mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);

                    // Initialize currently available servers
                    checkMediaRoutes();
                }
            });

        } else {

            // Same steps as the active branch, but CALLBACK_FLAG_REQUEST_DISCOVERY asks for
            // discovery without an active scan.
            AsyncManager.runOnUI(new Runnable() {
                @Override
                public void run() {
                    // Log
                    Logger.d(LOG_TAG, "[Scanner Started (PASSIVE)] Wifi enabled: " + Environment.isConnectedToLocalNetwork());

                    resumePollingRemovalTasks();

                    // Register the listener for the media router but without scanning
                    mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);

                    // Initialize currently available servers
                    checkMediaRoutes();
                }
            });

        }
    }

    /**
     * Passive behaviour is chosen inside startScan from the shared mode, so this entry point does
     * nothing.
     */
    @Override
    public void startPassiveScan() {
    }

    @Override
    public void stopScan() {

        // Log
        Logger.d(LOG_TAG, "[Scanner Stopped]");

        if (mMediaRouter != null)
        {
            // Unregistering and pausing run together on the UI thread; afterwards no route events
            // arrive and no removal fires until the next start.
            AsyncManager.runOnUI(new Runnable() {
                @Override
                public void run() {
                    // Unregister the listener
                    mMediaRouter.removeCallback(mMediaRouterCallback);
                    pausePollingRemovalTasks();
                }
            });
        }

    }

    /**
     * Returns true for CHROMECAST-type services whose internalIP attribute matches the listed
     * unspecified and loopback addresses, as judged by AllowedDeviceFilter, and reports such a
     * service to metrics before telling callers to drop it.
     */
    @VisibleForTesting
    public boolean shouldIgnoreDetectedDevice(final GoogleCastServiceInstance gcsi) {
        // The filter map is rebuilt on each call; the pipes separate the alternative address
        // values handed to AllowedDeviceFilter.
        ConcurrentHashMap<String, String> filterAttrs = new ConcurrentHashMap<>();
        filterAttrs.put("internalIP", "0.0.0.0|127.0.0.1|::|::1|0:0:0:0:0:0:0:1");
        if (AllowedDeviceFilter.isServiceOfDeviceType(gcsi, DeviceType.CHROMECAST, filterAttrs)) {
            Logger.v(LOG_TAG, "IGNORING sonic networking device update - " + gcsi.toLongString());
            logEventForFilteredService(gcsi);
            return true;
        }
        return false;
    }

    /**
     * Used right after registering the callback to pick up routes the router already holds; each
     * route that matches the selector and is not ignored goes through updateService.
     */
    public final void checkMediaRoutes() {

        // Log
        Logger.d(LOG_TAG, "[Scanner checkMediaRoutes]");

        List<MediaRouter.RouteInfo> routes = mMediaRouter.getRoutes();
        for (MediaRouter.RouteInfo route : routes) {

            // Routes without the Cast category for this app id are skipped.
            if (route.matchesSelector(mMediaRouteSelector)) {

                GoogleCastServiceInstance gcSi = new GoogleCastServiceInstance(route);
                if (!shouldIgnoreDetectedDevice(gcSi)) {
                    updateService(gcSi);
                }
            }
        }

    }

    /**
     * Does not touch the queue yet: the INVALID-status instance is held by a new task and pushed
     * only when the timer fires. Marking the same device twice makes two tasks, and the next
     * updateService for that device id cancels both.
     */
    public final void markServiceForRemoval(@NonNull GoogleCastServiceInstance serviceToRemove) {

        Logger.w(LOG_TAG, String.format("[Marking Service for removal: %s]", serviceToRemove.mFriendlyName));

        // Remove the service after SERVICE_TIMER_REMOVAL_TIMEOUT unless it is seen again before then
        final ServiceRemovalTask serviceRemovalTask = new ServiceRemovalTask(serviceToRemove);
        mServiceRemovalTasks.add(serviceRemovalTask);
        mHandler.postDelayed(serviceRemovalTask, SERVICE_TIMER_REMOVAL_TIMEOUT);
    }

    /**
     * Exceptions from posting are logged and the loop moves on to the next task.
     */
    public final void resumePollingRemovalTasks() {
        Logger.i(LOG_TAG, "[Resume polling removal tasks]");
        for (ServiceRemovalTask serviceRemovalTask : mServiceRemovalTasks) {
            try {
                mHandler.postDelayed(serviceRemovalTask, SERVICE_TIMER_REMOVAL_TIMEOUT);
            } catch (Exception ex) {
                Logger.w(LOG_TAG, ex.getLocalizedMessage());
            }
        }
    }

    /**
     * removeCallbacks drops any pending post of each task; the tasks stay in the list so resume
     * can post them again.
     */
    public final void pausePollingRemovalTasks() {
        for (ServiceRemovalTask serviceRemovalTask : mServiceRemovalTasks) {
            mHandler.removeCallbacks(serviceRemovalTask);
        }
        Logger.i(LOG_TAG, String.format("[Pause polling removal tasks]"));
    }

    /**
     * Every sighting of a service passes here before reaching the queue. The loop drops tasks
     * whose timer already fired and cancels any pending task with the same mDeviceID. Example:
     * removed at t=0 and re-added at t=4 s, the task is cancelled and the device never leaves;
     * re-added at t=12 s, the task already ran, is pruned, and the device is queued again.
     */
    public final void updateService(@NonNull GoogleCastServiceInstance gcSi) {

        // Prune expired removal tasks and cancel any pending removal of this service
        final Iterator<ServiceRemovalTask> iterator = mServiceRemovalTasks.iterator();
        while (iterator.hasNext()) {

            ServiceRemovalTask serviceRemovalTask = iterator.next();
            if (serviceRemovalTask.isExpired()) {

                // Prune old removal task
                Logger.v(LOG_TAG, String.format("[Pruning expired task for device: %s]", serviceRemovalTask.mServiceToRemove.mFriendlyName));
                mHandler.removeCallbacks(serviceRemovalTask);
                // Iterator.remove drops the entry without a ConcurrentModificationException from
                // the ongoing loop.
                iterator.remove();

            } else if (serviceRemovalTask.isServiceMarkedForRemoval(gcSi)) {

                Logger.i(LOG_TAG, String.format("[Cancelling removal of device: %s]", serviceRemovalTask.mServiceToRemove.mFriendlyName));
                mHandler.removeCallbacks(serviceRemovalTask);
                iterator.remove();

            }
        }

        // Update
        Logger.v(LOG_TAG, String.format("[Updating Service for device: %s]", gcSi.mFriendlyName));
        ServiceDiscoveryQueue.updateService(gcSi);
    }

    /**
     * Delayed job that pushes a removed service to the queue; static, so it holds no reference to
     * the scanner.
     */
    public static class ServiceRemovalTask implements Runnable {

        public final GoogleCastServiceInstance mServiceToRemove;
        /**
         * Time of marking, taken at construction; this is what reaches the queue, not the time the
         * task runs.
         */
        public final long mTimestamp;
        /**
         * Volatile because run sets it on GCScannerThread while updateService reads it from the
         * route callbacks.
         */
        public volatile boolean mIsExpired = false;

        public ServiceRemovalTask(@NonNull GoogleCastServiceInstance serviceToRemove) {
            mServiceToRemove = serviceToRemove;
            mTimestamp = Calendar.getInstance().getTimeInMillis();
        }

        public boolean isServiceMarkedForRemoval(@NonNull GoogleCastServiceInstance serviceInstance) {
            // Matches on device id alone, so any newer instance of the same device cancels the
            // removal.
            return mServiceToRemove.mDeviceID.equals(serviceInstance.mDeviceID);
        }

        /**
         * Returns true if the task is still around after its timer expired
         */
        public boolean isExpired() {
            return mIsExpired;
        }

        @Override
        public void run() {
            // The removal reaches the queue only while the app is in the foreground; in the
            // background the task just expires and the service stays as it was.
            if (AppStateMonitor.getInstance().isAppInForeground()) {
                Logger.w(LOG_TAG, String.format("[Removing Service for device: %s]", mServiceToRemove.mFriendlyName));
                ServiceDiscoveryQueue.updateService(mServiceToRemove, mTimestamp);
            }
            // Set even when nothing was sent, so updateService prunes the task at the next
            // sighting of any service.
            mIsExpired = true;
        }
    }

    /**
     * Inner class so the callbacks can reach the scanner's filter, updateService and
     * markServiceForRemoval.
     */
    public class MediaRouterCallback extends MediaRouter.Callback {

        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo info) {
            super.onRouteAdded(router, info);
            // Log
            if (info != null) {
                Logger.d(LOG_TAG, String.format("onRouteAdded: %s", info.getDescription()));
            }

            // Added and changed routes take the same path: build an instance, drop it if filtered,
            // otherwise cancel any pending removal and queue it.
            GoogleCastServiceInstance gcSi = new GoogleCastServiceInstance(info);

            if (shouldIgnoreDetectedDevice(gcSi)) {
                return;
            }

            updateService(gcSi);
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo info) {
            super.onRouteChanged(router, info);
            // Log
            if (info != null) {
                Logger.d(LOG_TAG, String.format("onRouteChanged: %s", info.getDescription()));
            }

            GoogleCastServiceInstance gcSi = new GoogleCastServiceInstance(info);

            if (shouldIgnoreDetectedDevice(gcSi)) {
                return;
            }
            updateService(gcSi);
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo info) {
            super.onRouteRemoved(router, info);

            // Log
            if (info != null) {
                Logger.d(LOG_TAG, String.format("onRouteRemoved: %s", info.getDescription()));
            }

            GoogleCastServiceInstance gcSi = new GoogleCastServiceInstance(info);
            // Set to INVALID before filtering, so the task created below later pushes an instance
            // carrying the removed status.
            gcSi.mOnOff = Status.INVALID;

            if (shouldIgnoreDetectedDevice(gcSi)) {
                return;
            }

            markServiceForRemoval(gcSi);
        }

    }

    /**
     * Builds a throwaway DeviceInstance flagged isFiltered that holds only this service, keyed by
     * its service type; the service is put in before inferDeviceType and inferDeviceInfo run, and
     * the result goes to MetricsAdapter.newDeviceDiscovered.
     */
    public final void logEventForFilteredService(final GoogleCastServiceInstance gcsi) {
        DeviceInstance deviceInstance = new DeviceInstance();
        deviceInstance.isFiltered = true;
        deviceInstance.mServices.put(gcsi.mServiceType, gcsi);
        // Infer DeviceInstance type
        deviceInstance.inferDeviceType();
        // Add general device info that all devices should have
        deviceInstance.inferDeviceInfo();
        // Log event triggering the current device discovery
        MetricsAdapter.newDeviceDiscovered(deviceInstance);
    }

}
