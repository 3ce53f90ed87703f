/*
 * Discovers network services over DNS-SD through NsdManager and reports the ones it can parse.
 * initScanPostConfig fills the search targets, startScan starts one discovery per target, each
 * with its own listener tracked in mDiscoveryListeners, and stopScan stops every tracked listener.
 * Services found by any listener go to the inner ResolveServiceQueue, which resolves them one at a
 * time by waiting for each resolve callback before starting the next. Each resolved service gets
 * its type reset to the requested type, is parsed by NsdServiceInfoParserFactory, and, when a
 * parser matches, is passed to ServiceDiscoveryQueue.updateService.
 */
package tv.belsario.model.discovery.scanners.mdns;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import tv.belsario.model.discovery.manager.ServiceDiscoveryQueue;
import tv.belsario.model.discovery.scanners.Scanner;
import tv.belsario.model.discovery.scanners.ScannerType;
import tv.belsario.model.discovery.scanners.mdns.parser.NsdServiceInfoParserFactory;
import tv.belsario.model.types.services.ServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.utils.Logger;

/**
 * Uses mdns (via the NSD API) to find devices in the current network.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class MdnsScanner extends Scanner {

  /**
   * Created lazily by getInstance; the constructor is public, so other instances can still be
   * built directly.
   */
  @VisibleForTesting
  public static MdnsScanner sInstance;

  public static final String LOG_TAG = "MdnsScanner";

  /**
   * May be null when getSystemService returns nothing; startScan, stopServiceDiscovery and
   * fetchServiceInfo check for that, and in startServiceDiscovery the resulting exception is
   * caught and logged.
   */
  public NsdManager mNsdManager;

  public ResolveServiceQueue mResolveServiceQueue;

  /**
   * Service type strings passed to discoverServices; initScanPostConfig adds the VIZIOCAST target
   * only if absent, so repeated calls never start a duplicate discovery for it.
   */
  public final List<String> mSearchTargets;

  /**
   * One entry per started discovery, added before discoverServices and removed in
   * stopServiceDiscovery; every access in this class synchronizes on the scanner.
   */
  public final List<NsdManager.DiscoveryListener> mDiscoveryListeners;

  public static MdnsScanner getInstance(Context context) {

    // Only the first caller's context is used; later calls get the existing instance whatever
    // context they pass.
    if (sInstance == null) {
      sInstance = new MdnsScanner(context);
    }

    return sInstance;
  }

  public MdnsScanner(Context context) {
    super(ScannerType.MDNS);

    mNsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);

    mResolveServiceQueue = new ResolveServiceQueue();

    mSearchTargets = new ArrayList<>();

    mDiscoveryListeners = new ArrayList<>();
  }

  @Override
  public void initScanPostConfig() {
    Logger.d(LOG_TAG, "initScanPostConfig");

    if (!mSearchTargets.contains(ServiceType.VIZIOCAST.searchTarget)) {
      mSearchTargets.add(ServiceType.VIZIOCAST.searchTarget);
    }
  }

  @Override
  public void startScan() {
    Logger.d(LOG_TAG, "Starting scan");

    // Without a manager nothing starts and no listeners are recorded.
    if (mNsdManager != null) {
      for (String searchTarget : mSearchTargets) {
        startServiceDiscovery(searchTarget);
      }
    }
  }

  // No passive scan for mDNS
  @Override
  public void startPassiveScan() {}

  @Override
  public void stopScan() {
    Logger.d(LOG_TAG, "Stopping scan");

    List<NsdManager.DiscoveryListener> listeners;
    synchronized (this) {
      // Copied under the lock because stopServiceDiscovery removes entries from
      // mDiscoveryListeners, and failure callbacks may do so too; iterating the live list while it
      // shrinks would throw ConcurrentModificationException.
      listeners = new ArrayList<>(mDiscoveryListeners);
    }

    for (NsdManager.DiscoveryListener listener : listeners) {
      stopServiceDiscovery(listener);
    }
  }

  // -------------------------------------------------------------------------------------
  // Getters/Setters
  // -------------------------------------------------------------------------------------
  @VisibleForTesting
  public List<String> getSearchTargets() {
    return mSearchTargets;
  }

  @VisibleForTesting
  public List<NsdManager.DiscoveryListener> getDiscoveryListeners() {
    return mDiscoveryListeners;
  }

  @VisibleForTesting
  public void setNsdManager(NsdManager nsdManager) {
    mNsdManager = nsdManager;
  }

  @VisibleForTesting
  public void setResolveServiceQueue(ResolveServiceQueue resolveServiceQueue) {
    mResolveServiceQueue = resolveServiceQueue;
  }

  // -------------------------------------------------------------------------------------
  // Helpers
  // -------------------------------------------------------------------------------------

  public final void startServiceDiscovery(@NonNull String searchTarget) {
    Logger.d(LOG_TAG, "Starting service discovery for search target: " + searchTarget);
    // NsdManager does not accept a listener that is already in use, so every discovery gets a
    // fresh one.
    NsdManager.DiscoveryListener discoveryListener = createDiscoveryListener();
    synchronized (this) {
      // Registered before discoverServices so onStartDiscoveryFailed can find and remove it; if
      // discoverServices throws, the listener stays listed until stopScan removes it.
      mDiscoveryListeners.add(discoveryListener);
    }

    // Start the discovery
    try {
      mNsdManager.discoverServices(searchTarget, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
    } catch (Exception e) {
      Logger.e(LOG_TAG, e.getMessage());
    }
  }

  public final void stopServiceDiscovery(@NonNull NsdManager.DiscoveryListener discoveryListener) {
    // Stop discovery and remove the listener
    if (mNsdManager != null) {
      try {
        // An exception here, such as for a listener the manager no longer knows, is logged, and
        // the listener is still removed below.
        mNsdManager.stopServiceDiscovery(discoveryListener);
      } catch (Exception e) {
        Logger.e(LOG_TAG, e.getMessage());
      }

      synchronized (this) {
        mDiscoveryListeners.remove(discoveryListener);
      }
    }
  }

  @NonNull
  public final NsdManager.DiscoveryListener createDiscoveryListener() {

    return new NsdManager.DiscoveryListener() {

      @Override
      public void onDiscoveryStarted(String serviceType) {
        Logger.v(LOG_TAG, "onDiscoveryStarted: serviceType = " + serviceType + " listener = " + this);
      }

      @Override
      public void onServiceFound(NsdServiceInfo serviceInfo) {
        Logger.v(LOG_TAG, "onServiceFound: serviceInfo = " + (serviceInfo != null ? serviceInfo.toString() : "") + " listener = " + this);
        if (serviceInfo != null) {
          // Handed to the queue instead of resolved here, so at most one resolve is started at a
          // time.
          mResolveServiceQueue.resolveServiceInfo(serviceInfo);
        }
      }

      @Override
      public void onServiceLost(NsdServiceInfo serviceInfo) {
        Logger.v(LOG_TAG, "onServiceLost: serviceInfo = " + (serviceInfo != null ? serviceInfo.toString() : "") + " listener = " + this);
      }

      @Override
      public void onDiscoveryStopped(String serviceType) {
        Logger.v(LOG_TAG, "onDiscoveryStopped: serviceType = " + serviceType + " listener = " + this);
      }

      @Override
      public void onStartDiscoveryFailed(String serviceType, int errorCode) {
        // The stop call below also drops this listener from mDiscoveryListeners, so a later
        // stopScan does not try to stop it again.
        Logger.v(LOG_TAG, "onStartDiscoveryFailed: serviceType = " + serviceType + " errorCode = " + errorCode + " listener = " + this);

        // Make sure it's stopped and removed
        stopServiceDiscovery(this);
      }

      @Override
      public void onStopDiscoveryFailed(String serviceType, int errorCode) {
        Logger.v(LOG_TAG, "onStopDiscoveryFailed: serviceType = " + serviceType + " errorCode = " + errorCode + " listener = " + this);

        // Make sure it's stopped and removed
        stopServiceDiscovery(this);
      }

    };
  }

  // -------------------------------------------------------------------------------------
  // Resolving methods
  // -------------------------------------------------------------------------------------

  @VisibleForTesting
  public class ResolveServiceQueue {

    /**
     * FIFO of services found while a resolve is in progress; resolveNextService drains it in
     * arrival order.
     */
    public final Queue<NsdServiceInfo> serviceQueue;
    /**
     * True from the moment a resolve is requested until a callback finds the queue empty; decides
     * whether resolveServiceInfo resolves at once or queues.
     */
    public volatile boolean isRunning;

    ResolveServiceQueue() {
      this.serviceQueue = new LinkedList<>();
      this.isRunning = false;
    }

    public void resolveServiceInfo(@NonNull NsdServiceInfo serviceInfo) {
      Logger.v(LOG_TAG, "ResolveServiceQueue resolveServiceInfo:  " + serviceInfo.toString());

      // Example: A, B and C found in quick succession; A is resolved at once, B and C are queued,
      // A's callback fetches B, B's fetches C, and C's finds the queue empty and clears the flag.
      if (isRunning) {
        serviceQueue.add(serviceInfo);
      } else {
        fetchServiceInfo(serviceInfo);
      }
    }

    @VisibleForTesting
    public Queue<NsdServiceInfo> getServiceQueue() {
      return serviceQueue;
    }

    public final void fetchServiceInfo(NsdServiceInfo serviceInfo) {
      if (mNsdManager != null) {
        // Set before resolveService so a service found meanwhile is queued rather than starting a
        // second resolve.
        isRunning = true;
        mNsdManager.resolveService(serviceInfo, createResolveServiceInfoListener(serviceInfo));
      } else {
        // With no manager this service is dropped and the flag cleared, so later services do not
        // wait in the queue.
        isRunning = false;
      }
    }

    public final void resolveNextService() {
      // peek tests for emptiness without throwing; remove then takes that same head.
      if (serviceQueue.peek() != null) {
        fetchServiceInfo(serviceQueue.remove());
      } else {
        isRunning = false;
      }
    }

    public final NsdManager.ResolveListener createResolveServiceInfoListener(@NonNull NsdServiceInfo serviceInfo) {
      // Each resolve gets its own listener so the callback knows the type that service was
      // requested under.
      return new ResolveNsdServiceListener(serviceInfo);
    }

    @VisibleForTesting
    public class ResolveNsdServiceListener implements NsdManager.ResolveListener {

      // Service type as originally requested; the resolved info may report it differently
      public final String originalServiceType;

      public ResolveNsdServiceListener(@NonNull NsdServiceInfo serviceInfo) {
        // Captured at request time because the factory matches parsers by exact string equality
        // with the search target.
        this.originalServiceType = serviceInfo.getServiceType();
      }

      /**
       * Callback indicating that the resolve has failed. Moves on to the next queued service.
       *
       * @param serviceInfo the service that failed to resolve
       * @param errorCode error code of the failure
       */
      @Override
      public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
        Logger.w(
            LOG_TAG,
            "ResolveServiceQueue onResolveFailed - name: " + (serviceInfo != null ? serviceInfo.getServiceName() : "")
                + ", type: " + (serviceInfo != null ? serviceInfo.getServiceType() : "")
                + ", errorCode: " + errorCode
        );

        // A failed resolve must still advance the queue; without this, isRunning would stay true
        // and every later service would only be queued.
        resolveNextService();
      }

      /**
       * Callback indicating that the resolve has succeeded.
       * Updates the discovered service and moves on to the next queued service.
       *
       * @param serviceInfo the resolved service
       */
      @Override
      public void onServiceResolved(NsdServiceInfo serviceInfo) {
        Logger.i(
            LOG_TAG,
            "ResolveServiceQueue onServiceResolved - "
                + " name: " + (serviceInfo != null ? serviceInfo.getServiceName() : "")
                + ", type: " + (serviceInfo != null ? serviceInfo.getServiceType() : "")
        );

        if (serviceInfo != null) {
          updateService(serviceInfo);
        }

        // Advances whether or not a result came back, keeping the one-at-a-time chain going.
        resolveNextService();
      }

      public final void updateService(@NonNull NsdServiceInfo serviceInfo) {
        // Make sure the type in original request and the type in found service are the same
        serviceInfo.setServiceType(originalServiceType);

        // Returns null for types without a parser, in which case nothing is reported.
        ServiceInstance serviceInstance = NsdServiceInfoParserFactory.parse(serviceInfo);

        if (serviceInstance != null) {
          ServiceDiscoveryQueue.updateService(serviceInstance);
        }
      }
    }

  }

}
