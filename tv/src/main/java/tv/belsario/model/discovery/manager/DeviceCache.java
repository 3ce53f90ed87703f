package tv.belsario.model.discovery.manager;

import android.content.Intent;

import androidx.annotation.VisibleForTesting;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.belsario.api.BelsarioContext;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.environment.Environment;
import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.model.session.BelsarioStorage;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.model.types.services.GoogleCastServiceInstance;
import tv.belsario.model.types.services.MSFServiceInstance;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.model.types.services.ServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.model.types.services.Status;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;

/**
 * Singleton cache of discovered services and devices. Services are keyed by unique ID. Devices are
 * keyed by map ID, which is the IP while any service is on or verifying and the storage ID once
 * all are off.
 */
public class DeviceCache {
    public static final String LOG_TAG = "DeviceCache";
    public static DeviceCache sInstance;


    // Used for internal logging debugging
    public static int round = 0;
    /**
     * These tracking fields only filter verbose logging. They never change cache behaviour.
     */
    public ServiceType mTrackingServiceType = ServiceType.MEDIA_RENDERER;
    public DeviceType mTrackingDeviceType = DeviceType.LG_NETCAST;
    public boolean mTrackingEnabled = true;

    public ConcurrentHashMap<String, ServiceInstance> mFoundServices;
    public ConcurrentHashMap<String, DeviceInstance> mFoundDevices;
    public CopyOnWriteArrayList<DeviceInstance> mAllowedDevices;
    /**
     * This list is replaced whole on the UI thread with a sorted copy of mAllowedDevices, never
     * edited in place by notifications.
     */
    public ArrayList<DeviceInstance> mUIAllowedDevices;
    public String mStorageId;

    /**
     * Reset to false at the start of each updateService pass that gets past the filters.
     * Additions, detail updates and IP reassignments set it to true.
     */
    public boolean shouldUpdateStorage = false;
    /**
     * While false, updateService ignores every update, including ones read from storage.
     */
    public boolean isDeviceCacheInitialized = false;

    /**
     * Created on first call. setInstance replaces it for tests.
     */
    public static DeviceCache getInstance() {
        if (sInstance == null) {
            sInstance = new DeviceCache();
        }
        return sInstance;
    }

    @VisibleForTesting
    public DeviceCache() {
        mFoundServices = new ConcurrentHashMap<>();
        mFoundDevices = new ConcurrentHashMap<>();
        mAllowedDevices = new CopyOnWriteArrayList<>();
        mUIAllowedDevices = new ArrayList<>();
    }

    @VisibleForTesting
    public static void setInstance(DeviceCache cache) {
        sInstance = cache;
    }

    /**
     * Attaches the service to the device found under its map ID, or creates that device. Returns
     * false, with the cache unchanged, for a duplicate service type or a type the device cannot
     * hold.
     */
    public final boolean createOrAttachToFoundDevice(ServiceInstance newService) {

        // With tracking enabled, verbose logs are written only for the tracked service type. With
        // tracking disabled, everything is logged.
        if (mTrackingEnabled && newService.mServiceType != mTrackingServiceType) {
            // service type not being tracked
        } else {
            Logger.v(LOG_TAG, "IN createOrAttachToFoundDevice");
        }

        if (mTrackingEnabled && newService.mServiceType != mTrackingServiceType) {
            // service type not being tracked
        } else {
            Logger.v(LOG_TAG, "DeviceMapID = " + newService.mDeviceMapId);
        }

        DeviceInstance device = mFoundDevices.get(newService.mDeviceMapId);
        if (device == null) {
            // this is the first service for a new device
            device = new DeviceInstance();

            // link up the device instance and other variables
            // internalIP can be empty

            // This has to be set before adding selected keys below
            // to ensure the device key entry is not repeated
            if (newService.mDeviceMapId.contains("SMI_")) {
                // A map ID that already contains "SMI_" is reused as the storage ID unchanged.
                // Otherwise the storage ID is "SMI_" plus the service's unique ID, so unique ID
                // "abc" gives "SMI_abc".
                device.mStorageDeviceMapId = newService.mDeviceMapId;
            } else {
                device.mStorageDeviceMapId = "SMI_" + newService.mBelsarioUniqueID;
            }
            device.mDeviceMapId = newService.mDeviceMapId;


            device.mInternalIP = newService.mInternalIP;


            // The service takes the device's storage ID. hasConsistentIDs and
            // updateMapIdForDeviceOff both expect every service of a device to share it.
            newService.mStorageDeviceMapId = device.mStorageDeviceMapId;

            newService.mDeviceInstance = device;
            // Services are keyed by type, so a device holds at most one service of each type. A
            // second service of the same type is rejected below.
            device.mServices.put(newService.mServiceType, newService);

            mFoundServices.put(newService.mBelsarioUniqueID, newService);
            mFoundDevices.put(device.mDeviceMapId, device);

            if (!mTrackingEnabled || newService.mServiceType == mTrackingServiceType) {
                Logger.v(LOG_TAG, "==> UPDATE: NEW SERVICE FOR NEW DEVICE");
            }

        } else {

            // found device already exists
            // Question 1: Is this service type already found?
            // Spit out debug log and reject the service

            ServiceInstance existingService = device.mServices.get(newService.mServiceType);
            // A duplicate type is rejected with no change to either map. updateService then
            // returns without propagating or storing.
            if (existingService != null) {
                if (!mTrackingEnabled || newService.mServiceType == mTrackingServiceType) {
                    Logger.w(LOG_TAG,"SHOULD RARELY HAPPEN: Found duplicate service!" + device.toLongString() );
                }
                return false;
            }

            // Question 2: Is this service type possible within the found device?
            // Lookup the device type
            DeviceType foundDeviceType = device.mBelsarioDeviceType;
            // A device of known type accepts only the service types its type lists. A device of
            // UNKNOWN type accepts any service type.
            if (foundDeviceType != DeviceType.UNKNOWN) {

                // Get a list of possible service types from the device type
                ServiceType possibleTypes[] = foundDeviceType.getAllServices();

                boolean foundInPossible = false;

                // Check that the newService type is possible in the universe for this device
                for (ServiceType serviceType : possibleTypes) {
                    if (newService.mServiceType == serviceType) {
                        foundInPossible = true;
                        break;
                    }
                }

                if (foundInPossible) {

                    newService.mStorageDeviceMapId = device.mStorageDeviceMapId;

                    // link up the device instance and other variables
                    newService.mDeviceInstance = device;
                    device.mServices.put(newService.mServiceType, newService);

                    mFoundServices.put(newService.mBelsarioUniqueID, newService);

                    if (!mTrackingEnabled || newService.mServiceType == mTrackingServiceType) {
                        Logger.v(LOG_TAG, "==> UPDATE: NEW SERVICE FOR EXISTING DEVICE");
                    }

                } else {
                    // Spit out debug message and then drop the service on the floor
                    if (!mTrackingEnabled || newService.mServiceType == mTrackingServiceType) {
                        Logger.d(LOG_TAG, "SHOULD RARELY HAPPEN: Found unexpected device for service!" + device.toShortString());
                        Logger.d(LOG_TAG, "ABORTING add of service!" + newService.toShortString());
                    }
                    return false;
                }

            } else {
                // Current device in cache did not have a discernable type,
                // create/associate service instance to it
                newService.mStorageDeviceMapId = device.mStorageDeviceMapId;

                // link up the device instance and other variables
                device.mServices.put(newService.mServiceType, newService);
                newService.mDeviceInstance = device;

                mFoundServices.put(newService.mBelsarioUniqueID, newService);

                if (!mTrackingEnabled || newService.mServiceType == mTrackingServiceType) {
                    Logger.v(LOG_TAG, "==> UPDATE: NEW SERVICE FOR EXISTING DEVICE of UNKNOWN TYPE");
                }
            }
        }
        return  true;
    }

    /**
     * Function to evaluate and turn on other services in this device
     */
    public final void updateOtherServicesOfDevice(ServiceInstance serviceInstance) {
        if (!mTrackingEnabled || serviceInstance.mServiceType == mTrackingServiceType) {
            Logger.v(LOG_TAG, "IN updateOtherServicesOfDevice");
        }

        // The device's IP always follows the IP of the service being processed.
        DeviceInstance deviceInstance = serviceInstance.mDeviceInstance;
        deviceInstance.mInternalIP = serviceInstance.mInternalIP;
        // Look through all other services for this device
        // Check if other candidates are on or not
        // When current service is turned off
        //    Check other services and if they are ON
        //       Mark them to be verified as they are possibly older
        //       Device should be left in an ON state as long as one service is ON
        // When current service is turned on
        //    Check other services and if they have same IP
        //       Go ahead and turn their state to ON immediately
        for (ServiceInstance anotherService : deviceInstance.mServices.values()) {
            // The service being processed is identified by unique ID, compared case-insensitively.
            if (anotherService.mBelsarioUniqueID.equalsIgnoreCase(serviceInstance.mBelsarioUniqueID)) {
                // skip current service
                continue;
            }

            // another service's IP for this device does not match current
            if (!anotherService.mInternalIP.equalsIgnoreCase(serviceInstance.mInternalIP)) {

                // non-matching other services are marked invalid as they are possibly older duplicates
                // appearing under a different IP
                anotherService.setInvalid();

                // An IP mismatch takes priority over the on/off rules. The other service is moved
                // onto the current map ID and IP but stays invalid until it is reported again.
                anotherService.mDeviceMapId = serviceInstance.mDeviceMapId;
                anotherService.mInternalIP = serviceInstance.mInternalIP;

                // The IP reassignment is a change that has to be persisted.
                shouldUpdateStorage = true;

            } else if (serviceInstance.isOn() &&
                       (anotherService.isOff() || anotherService.isVerifying())){

                // another service's IP for this device matches current
                // other services can be OFF, ON or VERIFYING (becasue of another recently off service)

                // Mark the other service ON only if current service is ON
                anotherService.setOn();

                if (!mTrackingEnabled || serviceInstance.mServiceType == mTrackingServiceType) {
                    Logger.v(LOG_TAG, "Fast turn on for device=" +
                            serviceInstance.mDeviceInstance.mFriendlyName +
                            " | ST=" + anotherService.mServiceType.toString() +
                            " due to ST=" + serviceInstance.mServiceType.toString());
                }

            } else if (serviceInstance.isOff() && anotherService.isOn()) {

                // mark other ONs as VERIFYING that current service is OFF
                // others can possibly be older duplicates under a different IP
                // VERIFYING can set this other service to OFF after verification
                anotherService.setVerifying();
            }
        }
    }

    /**
     * Function to evaluate and update the device state based on the found services
     */
    public final void updateDeviceInstance(DeviceInstance deviceInstance) {

        if (!mTrackingEnabled || deviceInstance.mBelsarioDeviceType == mTrackingDeviceType) {
            Logger.v(LOG_TAG, "START updateDeviceInstance");
        }

        // update the inferred type every time before further heuristics
        // Infer the device type from its services
        deviceInstance.inferDeviceType();

        // populate device info details from IP address
        deviceInstance.guessDeviceInfo();

        // A device with any service on or verifying is keyed by IP. A device with all services off
        // is keyed by its storage ID.
        if (deviceInstance.anyServiceIsOnOrVerifying()) {

            // fix device ID and device map
            updateMapIdForDeviceNotOff(deviceInstance);

            // Device type is only valid when one of the services is on
            DeviceType inferredDeviceType = deviceInstance.getDeviceType();

            // A device of unknown type only produces metrics and never enters the allowed list.
            if (DeviceType.UNKNOWN == inferredDeviceType) {
                if (BelsarioContext.getInstance().isSDKActive()) {
                    MetricsAdapter.newDeviceDiscovered(deviceInstance);
                }

            } else {
                if (!mTrackingEnabled || deviceInstance.mBelsarioDeviceType == mTrackingDeviceType) {
                    Logger.v(LOG_TAG, "UpdateDeviceInstance: for " + deviceInstance.toLongString());
                }
                // check if device instance required services has something that is on
                boolean hasRequiredServices = deviceInstance.hasRequiredServices();
                // Devices without their required services are never added to the allowed list or
                // turned off here.
                if (hasRequiredServices) {

                    if (!mTrackingEnabled || deviceInstance.mBelsarioDeviceType == mTrackingDeviceType) {
                        Logger.v(LOG_TAG, "UpdateDeviceInstance: hasRequiredServices=true");
                    }

                    deviceInstance.inferDeviceInfo();

                    // check if the required services are fully on or verifying (means they were ON before failed verification)

                    // Question: what happens when we find the same service from a different IP?
                    // The deviceInstance object will have a key entry but it will not have an entry
                    // for the same service
                    // TODO: In this case each service instance should be looked up in the found devices list

                    boolean requiredServicesValid = deviceInstance.requiredServicesAreValid();
                    if (requiredServicesValid) {
                        if (!mTrackingEnabled || deviceInstance.mBelsarioDeviceType == mTrackingDeviceType) {
                            Logger.v(LOG_TAG, "UpdateDeviceInstance: requiredServicesAreValid=true");
                        }
                        // Set all services in the device as ON if services are verifying
                        deviceInstance.setOn();

                        if (BelsarioContext.getInstance().isSDKActive()) {
                            boolean isAddingController = deviceInstance.setController();
                            // Discovery metrics are sent only while mPowerOnCount is at most 3.
                            // Counts 0 to 3 report; 4 and above do not.
                            if (deviceInstance.mPowerOnCount <= 3) {
                                MetricsAdapter.newDeviceDiscovered(deviceInstance);
                            }
                            // When setController returns false, the method returns before
                            // updateAllowedDevices, so the device is neither added to the allowed
                            // list nor broadcast.
                            if (!isAddingController) {
                                if (deviceInstance.mBelsarioDeviceType == mTrackingDeviceType) {
                                    Logger.v(LOG_TAG, "updateDeviceInstance: setController returned false");
                                }
                                return;
                            }
                        }
                    } else  {
                        // A device with required services that are not valid is turned off. It
                        // still reaches updateAllowedDevices below, which removes an off device
                        // from the cache.
                        turnOffDevice(deviceInstance);
                    }


                    // The allowed list is only changed while the SDK is active.
                    if (BelsarioContext.getInstance().isSDKActive()) {

                        if (!mTrackingEnabled || deviceInstance.mBelsarioDeviceType == mTrackingDeviceType) {
                            Logger.v(LOG_TAG, "updateDeviceInstance: adding to allowed devices");
                        }
                        // Add to allowed devices
                        updateAllowedDevices(deviceInstance);
                    }

                }
            }
        } else {
            // all services are off

            // ASSERT: No services have invalid IPs
            // ASSERT: All services have same IP
            // assert IPs are same for all services
            updateMapIdForDeviceOff(deviceInstance);

            // An off device is handled only when its type is known and it has its required
            // services. Otherwise it just stays under its storage ID.
            if (DeviceType.UNKNOWN != deviceInstance.getDeviceType() &&
                    deviceInstance.hasRequiredServices()) {
                // WARNING: This is a heuristic that Device Info is available
                // after a service is turned off
                deviceInstance.inferDeviceInfo();
                turnOffDevice(deviceInstance);
                if (BelsarioContext.getInstance().isSDKActive()) {
                    updateAllowedDevices(deviceInstance);
                }
            }
        }
        Logger.v(LOG_TAG, "END updateDeviceInstance");
    }

    /**
     * Sets the device off first, then drops its controller.
     */
    public final void turnOffDevice(DeviceInstance deviceInstance) {
        // This is the main function to turn off the device
        deviceInstance.setOff();
        // Remove controller and any cached media metadata
        deviceInstance.removeController();
    }

    /**
     * Removes the device from the allowed list, the device map (under its current map ID) and the
     * service map. mUIAllowedDevices changes only when a notification runs.
     */
    public final void removeDeviceAndServices(DeviceInstance deviceInstance) {

        // Remove from allowed devices
        mAllowedDevices.remove(deviceInstance);

        // Remove from found devices
        mFoundDevices.remove(deviceInstance.mDeviceMapId);

        // Remove all services for the device
        for (ServiceInstance service : deviceInstance.mServices.values()) {
            mFoundServices.remove(service.mBelsarioUniqueID);
        }

    }

    /**
     * Function to handle the mapID change when device state changes to ON.
     */
    public final void updateMapIdForDeviceNotOff(DeviceInstance deviceInstance) {
        // Rekeys the device and its services from their current map ID to the IP. Storage IDs are
        // left unchanged.
        if (!mTrackingEnabled || deviceInstance.mBelsarioDeviceType == mTrackingDeviceType) {
            Logger.v(LOG_TAG, "IN updateMapIdForDeviceNotOff");
        }
        // check for consistent IP and device ID
        if (!hasConsistentIDs(deviceInstance)) {
            Logger.d(LOG_TAG, "SHOULD NOT HAPPEN - inconsistent IDs");
        }

        // If device map is currently not the same as IP, remove old entry from map
        // If map already contains entry for IP, ensure that it has the latest deviceInstance
        if (!deviceInstance.mDeviceMapId.equalsIgnoreCase(deviceInstance.mInternalIP)) {
            if (mFoundDevices.containsKey(deviceInstance.mDeviceMapId)) {
                mFoundDevices.remove(deviceInstance.mDeviceMapId);
            }
        }
        // change the device map id to IP address
        deviceInstance.setIPAsDeviceMapID();
        for (ServiceInstance serviceInstance: deviceInstance.mServices.values()) {
            // After this, every service's map ID is its IP.
            serviceInstance.setIPAsDeviceMapID();
            // storageID continues to be the same as MAC address from the first service found
        }

        // add device to found devices with new IP as key
        DeviceInstance foundDeviceInstance = mFoundDevices.get(deviceInstance.mDeviceMapId);
        // No device yet under this IP, so this device simply takes the key.
        if (foundDeviceInstance == null) {
            // This IP had not been seen before
            mFoundDevices.put(deviceInstance.mDeviceMapId, deviceInstance);
        } else {
            // This is a case of IP confusion
            // (most likely the router gave remote service IP to another device in LAN)
            // TODO: Turn off devices on both IPs and do a full verification
            // that's the best mechanism to adjust the cache
            // Both will eventually be brought back online as IP address and services
            // get refreshed
            if (foundDeviceInstance != deviceInstance) {
                if (!mTrackingEnabled || deviceInstance.mBelsarioDeviceType == mTrackingDeviceType) {
                    Logger.v(LOG_TAG, "Dealing with collision by turning off device");
                }
                // Turn off all services of the found device
                foundDeviceInstance.setOff();
                for (ServiceInstance serviceInstance: foundDeviceInstance.mServices.values()) {
                    serviceInstance.setInvalid();
                }
                // Remove controller and any cached media metadata
                foundDeviceInstance.removeController();

                // Move the found device back under its storage ID
                updateMapIdForDeviceOff(foundDeviceInstance);

                // The displaced device is now off. When it is allowed by config,
                // updateAllowedDevices removes it and all its services from the cache, because
                // canStoreDeviceInstance is always false.
                if (BelsarioContext.getInstance().isSDKActive()) {
                    updateAllowedDevices(foundDeviceInstance);
                }
                // purposefully overwriting the found device with the same IP on the assumption
                // that that newly found device instance contains the
                // latest and most fresh services
                mFoundDevices.put(deviceInstance.mDeviceMapId, deviceInstance);
            }
        }


    }

    /**
     * Function to handle the mapID change when device state changes to OFF.
     */
    public final void updateMapIdForDeviceOff(DeviceInstance deviceInstance) {

        // Rekeys the device and its services to their storage IDs. It does nothing when the map ID
        // already equals the storage ID, ignoring case.
        if (!mTrackingEnabled || deviceInstance.mBelsarioDeviceType == mTrackingDeviceType) {
            Logger.v(LOG_TAG, "IN updateMapIdForDeviceOff ");
        }

        // we need the storage ID to be the firstReliableID
        // and we need the device IP to be the most recent IP
        if (!deviceInstance.mDeviceMapId.equalsIgnoreCase(deviceInstance.mStorageDeviceMapId)) {
            // remove existing device mapping
            mFoundDevices.remove(deviceInstance.mDeviceMapId);
            // The entry under the old key is removed before mDeviceMapId is overwritten. Once the
            // field changes, the old key can no longer be found.
            deviceInstance.mDeviceMapId = deviceInstance.mStorageDeviceMapId;
            for (ServiceInstance serviceInstance: deviceInstance.mServices.values()) {
                serviceInstance.mDeviceMapId = serviceInstance.mStorageDeviceMapId;
            }
            mFoundDevices.put(deviceInstance.mDeviceMapId, deviceInstance);

        }
    }

    /**
     * The snapshot is taken on the calling thread. The UI list is swapped for it on the UI thread,
     * so a reference to the previous list never sees later changes.
     */
    public final void notifyAllowedDeviceListChange(final DeviceInstance device) {
        final ArrayList<DeviceInstance> snapshot = new ArrayList<>(mAllowedDevices);
        /**
         * CAUTION: All changes to external observables must happen on UI thread
         */
        AsyncManager.runOnUI(new Runnable() {
            @Override
            public void run() {
                mUIAllowedDevices = snapshot;
                // Sort the list
                // Protecting sort using try catch as a safety measure
                try {
                    // A sort failure is only logged, and the broadcast is still sent.
                    Collections.sort(mUIAllowedDevices);
                } catch (Exception e) {
                    Logger.w(LOG_TAG, e.getLocalizedMessage());
                }

                final Intent i = new Intent("tv.belsario.action.DEVICE_CACHE_CHANGED");
                // uninit and testClear pass null, so their broadcast has no device ID extra.
                if (device != null) {
                    // here 'device' was determined based on some service update which *may not* be related to the updated device cache
                    i.putExtra("tv.belsario.EXTRA.DEVICE_CACHE_DEVICE_ID", device.mBelsarioUniqueDeviceID);
                }
                LocalBroadcastManager.getInstance(BelsarioContext.getInstance().getApplicationContext()).sendBroadcast(i);
                // Smart handoff follows the found devices (its devices stand for found ones).
                LocalBroadcastManager.getInstance(BelsarioContext.getInstance().getApplicationContext()).sendBroadcast(new Intent("tv.belsario.action.DEVICE_CACHE_FOUND_DEVICES_CHANGED"));
            }
        });
    }

    /**
     * Compares storage ID and IP of every service with the device's, ignoring case. Returns true
     * for a device with no services.
     */
    public final boolean hasConsistentIDs(DeviceInstance deviceInstance) {

        boolean isConsistent = true;
        String referenceStorageID = deviceInstance.mStorageDeviceMapId;
        String referenceIP = deviceInstance.mInternalIP;

        for (ServiceInstance serviceInstance : deviceInstance.mServices.values()) {

            if (!serviceInstance.mStorageDeviceMapId.equalsIgnoreCase(referenceStorageID)) {
                isConsistent = false;
                break;
            }

            if (!serviceInstance.mInternalIP.equalsIgnoreCase(referenceIP)) {
                isConsistent = false;
                break;
            }
        }

        return isConsistent;
    }

    /**
     * Returns false for an UNKNOWN service type or a BAD_DEVICE inferred type. Returns true when
     * the inferred device type is still unknown, for example for a first service. Otherwise the
     * inferred type decides whether the service can attach.
     */
    public final boolean isRequiredServiceUpdate(ServiceInstance serviceInstance) {

        boolean canAttachService = false;

        ServiceType serviceType = serviceInstance.mServiceType;

        if (serviceType == ServiceType.UNKNOWN)
        {
            Logger.w(LOG_TAG, "Should not happen! Received service update with unknown type!");
            return false;
        }

        // Infer the device type from its services
        DeviceType inferredDeviceType = serviceInstance.inferDeviceType();

        if (inferredDeviceType.equals(DeviceType.BAD_DEVICE)) {
            Logger.w(LOG_TAG, "Discarding service with BAD_DEVICE type: " + serviceInstance.toShortString());
            return false;
        }

        if (inferredDeviceType != DeviceType.UNKNOWN)
        {
            canAttachService = inferredDeviceType.canAttachServiceType(serviceInstance.mServiceType);

            if (!canAttachService) {
                if (!mTrackingEnabled || serviceInstance.mServiceType == mTrackingServiceType) {
                    Logger.v(LOG_TAG, "Found a service not really required:" +
                            serviceInstance.mFriendlyName + " " +
                            serviceInstance.mManufacturer + " " +
                            serviceInstance.mInternalIP);
                    Logger.v(LOG_TAG, "Found a service not really required:" + " DEV=" + inferredDeviceType + " SERV=" + serviceType);
                }
            }

            return canAttachService;

        } else {
            Logger.w(LOG_TAG, "isRequiredServiceUpdate() - = " + serviceInstance.mFriendlyName + " - " + serviceType);
            // Note we may have an unknown device type if this is the first ever service
            return true;
        }
    }

    /**
     * Always false, so readStoredServices and storeServices return at their first check.
     */
    public final boolean canStoreServices() {
        // Right now _not_ storing services to disk
        return false;
    }

    // TODO: If allowed devices are being stored, move this logic to BelsarioStorage
    public final boolean canStoreDeviceInstance(DeviceInstance deviceInstance) {
        // Right now _not_ storing device instances to disk
        return false;
    }

    public final void readStoredServices() {

        if (!canStoreServices()) {
            Logger.w(LOG_TAG, "Unable to read stored services, BSSID is unavailable");
            return;
        }

        Logger.d("BelsarioStorage", "=== Begin ReadServices: BSSID = + " + mStorageId + " ===");

        ArrayList<ServiceType> storedServiceTypes = BelsarioStorage.getServiceTypes(mStorageId);
        ArrayList<String> storedServices = BelsarioStorage.getServiceDetails(mStorageId);

        if (storedServiceTypes != null && storedServices != null) {
            // Types and details are paired by index, so both lists must be the same length and in
            // the same order.
            for (int i = 0; i < storedServiceTypes.size(); i++) {
                ServiceType serviceType = storedServiceTypes.get(i);
                String json = storedServices.get(i);
                ServiceInstance service = null;

                // Service types with no matching instance class yield null and are skipped.
                if (serviceType.hasSSDPScanner()) {
                    service = new SSDPServiceInstance();
                } else if (serviceType == ServiceType.SAMSUNG_MSF) {
                    service = new MSFServiceInstance();
                } else if (serviceType == ServiceType.GOOGLECAST) {
                    service = new GoogleCastServiceInstance();
                }

                if (service == null) {
                    Logger.d("BelsarioStorage", "SHOULD NOT HAPPEN -- null instance");
                } else {
                    // Restored services start OFF, and non-FastON ones start invalid, so each must
                    // be seen again before it counts as on.
                    service.fromJSON(json);
                    // Add to found services in an OFF state to force re-verification
                    service.setOff();
                    // TODO: Setting ALL non-FastON services to invalid will break a single
                    // non-FastON service use case
                    // the solution for now has been to ignore services older
                    // than 30 days
                    if (!service.mServiceType.supportsFastON()) {
                        service.setInvalid();
                    }
                    // Service storage IDs are always device map IDs
                    service.setStorageIDAsDeviceMapID();

                    Logger.v("BelsarioStorage", "Recovered service (" + i + ")\n" + service.toShortString());

                    // filter services that have not been seen in the last 30 days
                    long thirtyDaysMs = 30L * 24 * 60 * 60 * 1000;
                    // The cutoff is 30L * 24 * 60 * 60 * 1000 = 2,592,000,000 ms. That is above
                    // Integer.MAX_VALUE (2,147,483,647), so the L on the first factor keeps the
                    // product in long arithmetic. A service idle for exactly 30 days is still
                    // restored.
                    if (service.timeSinceLastActivity() <= thirtyDaysMs) {
                        // This will also create the associated device representation
                        updateService(service, true);
                    } else {
                        Logger.w("BelsarioStorage", "Ignoring service older than 60 days!" + service.toShortString());
                    }
                }
            }
        }

        Logger.d("BelsarioStorage", "=== End ReadServices: BSSID = + " + mStorageId + " ===");
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    // Object's lifecycle APIs
    //
    ////////////////////////////////////////////////////////////////////////////

    public void init() {

        // The flag is set before readStoredServices, because updateService drops every call while
        // the cache is not initialized. mStorageId is also set first, since reading and storing
        // are keyed by it.
        isDeviceCacheInitialized = true;

        mStorageId = Environment.getNetworkManager().getDefaultNetworkId();

        Logger.v(LOG_TAG, "[" + mStorageId + "] Device Cache Initializing");

        // Initialize storage with services found on the local network
        readStoredServices();

        Logger.v(LOG_TAG, "[" + mStorageId + "] Logging state after initial read of stored services");

        logState();

    }

    /**
     * The flag is cleared first, so updates arriving during teardown are dropped.
     */
    public void uninit() {
        isDeviceCacheInitialized = false;
        mStorageId = "";
        mFoundServices.clear();
        mAllowedDevices.clear();
        mFoundDevices.clear();
        mUIAllowedDevices.clear();
        // This is intentional
        notifyAllowedDeviceListChange(null);
    }

    /**
     * For testing only
     * Clears all device cache details in memory and on storage
     */
    public void testClear() {
        // Unlike uninit, this keeps the cache initialized. The storeServices call returns at once
        // while canStoreServices is false.
        Logger.v(LOG_TAG, "Clearing all devices and services and storage!");
        mFoundServices.clear();
        mAllowedDevices.clear();
        mFoundDevices.clear();
        mUIAllowedDevices.clear();
        // This is intentional
        notifyAllowedDeviceListChange(null);
        storeServices();
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    // Device Cache APIs
    //
    ////////////////////////////////////////////////////////////////////////////

    public Collection<DeviceInstance> getFoundDeviceList() {
        // A live view of the concurrent map, so it reflects later additions and removals.
        return mFoundDevices.values();
    }

    public int getFoundDeviceCount() {
        return mFoundDevices.size();
    }

    public ArrayList<DeviceInstance> getAllowedDeviceList() {
        // Returns the list reference itself. Each notification replaces it with a new list rather
        // than changing this one.
        return mUIAllowedDevices;
    }

    public int getAllowedDeviceCount() {
        return mUIAllowedDevices.size();
    }

    // Returns true if service has been ADDED to device cache with same detail
    public boolean quickCheckAndUpdateService(ServiceInstance newService) {
        // Is this service already known?
        boolean canQuickUpdate = false;
        // Returns true only for a known service with the same details and the same state, both on
        // or both off. A known service has its verification reset even when this returns false.
        ServiceInstance foundService = mFoundServices.get(newService.mBelsarioUniqueID);
        if (null != foundService) {

            foundService.resetVerificationInProgress();
            // Previous instance found, we need to make any updates to the found instance
            boolean isServiceSame = foundService.isSameAs(newService);
            if (newService.isOn() && foundService.isOn() && isServiceSame) {
                // same state (ON), make a basic update
                foundService.updateLastActiveTime();
                canQuickUpdate = true;
            } else if (newService.isOff() && foundService.isOff() && isServiceSame) {
                // same state (OFF), update not needed
                canQuickUpdate = true;
            }
        }
        return canQuickUpdate;
    }

    @VisibleForTesting
    public int serviceCount(ServiceType serviceType) {
        int count = 0;
        for (ServiceInstance service : mFoundServices.values()) {
            if (service.mServiceType == serviceType) {
                count++;
            }
        }
        return count;
    }

    public boolean didReachServiceTypeLimit(ServiceType serviceType) {
        String field = null;
        if (serviceType == ServiceType.WAN_DEVICE) {
            field = "discoveryModule.cache.wanServicesLimit";
        } else if (serviceType == ServiceType.WIFI_DEVICE) {
            field = "discoveryModule.cache.wifiServicesLimit";
        } else {
            // no limits on other services
            return false;
        }
        // The limit defaults to 10 when the config has no value. With 10 WAN services already
        // cached, an 11th new one is dropped. Only WAN and WiFi types are limited.
        long serviceLimit = ConfigManager.getInstance().getFeatureIntegerConfig(field, 10);
        int count = serviceCount(serviceType);
        if (count >= serviceLimit) {
            Logger.w(LOG_TAG, "Service type limit reached for " + serviceType + " with " + count);
            return true;
        }
       return false;
    }

    /**
     * Applies one service update from discovery or storage, then re-evaluates the owning device
     * and stores changes.
     */
    public void updateService(ServiceInstance newServiceParam, boolean isServiceFromStorage) {

        if (!mTrackingEnabled || newServiceParam.mServiceType == mTrackingServiceType) {
            Logger.v(LOG_TAG, "updateService " + ((isServiceFromStorage)?"from storage = ":"from discovery = ") + newServiceParam.toShortInlineString());
        }

        // If device cache is not initialized
        if(isDeviceCacheInitialized == false){
            if (!mTrackingEnabled || newServiceParam.mServiceType == mTrackingServiceType) {
                Logger.v(LOG_TAG, "Skipping service update, DeviceCache is not initialized!");
            }
            return;
        }

        // update the device instance details
        // The service update is assumed to be complete or refreshed
        // These details are expected from the discovery mechanism or
        // restored from storage

        if (!isServiceFromStorage && newServiceParam.isOn()) {
            // A mismatch between IP and map ID is only logged, and processing continues.
            if (!newServiceParam.mInternalIP.equals(newServiceParam.mDeviceMapId)) {
                Logger.e(LOG_TAG, "Trying to update device cache with the service instance whose internalIP and deviceMapID are not same");
                Logger.wtf();
            }
        }

        // Services read from storage skip the required-service filter.
        if (!isServiceFromStorage && !isRequiredServiceUpdate(newServiceParam)) {
            if (!mTrackingEnabled || newServiceParam.mServiceType == mTrackingServiceType) {
                Logger.v(LOG_TAG, "Filtering out service that is not required -" +
                        newServiceParam.mFriendlyName + " " + newServiceParam.mInternalIP + " " + newServiceParam.mServiceType);
            }
            return;
        }

        // Assume update storage is false unless a change is found
        shouldUpdateStorage = false;

        ServiceInstance correspondingService = mFoundServices.get(newServiceParam.mBelsarioUniqueID);
        if (correspondingService == null) {
            // The limit is checked only for services not yet cached, so updates to existing ones
            // always pass.
            if (didReachServiceTypeLimit(newServiceParam.mServiceType)) {
                Logger.w(LOG_TAG, "TOO MANY SERVICES: dropping service update due to limit on total services " + newServiceParam);
                return;
            }
            // Re-verification should not be in progress for new services
            newServiceParam.resetVerificationInProgress();
            // Do not add new non-ON services from discovery updates to the device cache
            if (!isServiceFromStorage &&
                    (Status.OFF == newServiceParam.mOnOff || Status.INVALID == newServiceParam.mOnOff)) {
                Logger.w(LOG_TAG, "SHOULD NOT HAPPEN: Received service update with OFF/INVALID status for new service!");
                return;
            }
            // Adding new service to the device cache
            // This is applicable for services found from discovery and storage
            Logger.v(LOG_TAG, "Adding new service = " + newServiceParam.toShortInlineString());
            // A rejected attach returns before shouldUpdateStorage is set, so nothing is stored.
            if (!createOrAttachToFoundDevice(newServiceParam)) {
                return;
            }
            // If there is a change the new service is being added, update the storage
            // do not update storage for services loaded from storage
            shouldUpdateStorage = true;
            correspondingService = newServiceParam;
        } else {
            // Any update to a known service ends its verification in progress.
            correspondingService.resetVerificationInProgress();
            if (!correspondingService.isSameAs(newServiceParam)) {
                // Do not update non-ON service from discovery updates to existing services in the
                // device cache
                if (newServiceParam.mOnOff == Status.OFF || newServiceParam.mOnOff == Status.INVALID) {
                    if (!mTrackingEnabled || newServiceParam.mServiceType == mTrackingServiceType) {
                        Logger.v(LOG_TAG, "Turning off service = " + correspondingService.toShortInlineString());
                    }
                    // An OFF or INVALID update only changes the status and keeps the cached
                    // details.
                    correspondingService.mOnOff = newServiceParam.mOnOff;
                } else {
                    if (!mTrackingEnabled || newServiceParam.mServiceType == mTrackingServiceType) {
                        Logger.v(LOG_TAG, "Updating existing service [" + correspondingService.toShortInlineString() + "] with  new service: [" + newServiceParam.toShortInlineString() + "]");
                    }

                    // ASSERTION: UniqueID in old and new are the same
                    if (!correspondingService.mFriendlyName.equalsIgnoreCase(newServiceParam.mFriendlyName)) {
                        Logger.v(LOG_TAG, "SHOULD NOT HAPPEN!");
                        Logger.v(LOG_TAG, correspondingService.toLongString());
                        Logger.v(LOG_TAG, newServiceParam.toLongString());
                    }

                    // The storage ID is saved before the type-specific update and restored after
                    // it, so it stays as first assigned.
                    String saveStorageDeviceID = correspondingService.mStorageDeviceMapId;
                    if (correspondingService instanceof GoogleCastServiceInstance &&
                            newServiceParam instanceof GoogleCastServiceInstance) {
                        GoogleCastServiceInstance oldService = (GoogleCastServiceInstance) correspondingService;
                        GoogleCastServiceInstance newService = (GoogleCastServiceInstance) newServiceParam;
                        oldService.update(newService);
                    } else if (correspondingService instanceof SSDPServiceInstance &&
                            newServiceParam instanceof SSDPServiceInstance) {
                        SSDPServiceInstance oldService = (SSDPServiceInstance) correspondingService;
                        SSDPServiceInstance newService = (SSDPServiceInstance) newServiceParam;
                        oldService.update(newService);
                    } else if (correspondingService instanceof MSFServiceInstance &&
                            newServiceParam instanceof MSFServiceInstance) {
                        MSFServiceInstance oldService = (MSFServiceInstance) correspondingService;
                        MSFServiceInstance newService = (MSFServiceInstance) newServiceParam;
                        oldService.update(newService);
                    } else {
                        // Mismatched instance classes return without updating state, propagating
                        // or storing.
                        Logger.d(LOG_TAG, "SHOULD NOT HAPPEN - unknown service type");
                        return;
                    }

                    // Do not update the storage deviceID
                    correspondingService.mStorageDeviceMapId = saveStorageDeviceID;

                    // Note the service in the device cache is updated and should be used henceforth
                    correspondingService.updateLastActiveTime();
                    // If there is a change under this service instance, update the storage
                    // do not update storage for services loaded from storage
                    shouldUpdateStorage = true;
                }
            } else {


                // Keep the latest Google Cast route info and cast device
                // even when the service is otherwise unchanged
                if (correspondingService instanceof GoogleCastServiceInstance &&
                        newServiceParam instanceof GoogleCastServiceInstance) {
                    // Cast route and device objects are refreshed even when the service details
                    // are unchanged.
                    GoogleCastServiceInstance oldService = (GoogleCastServiceInstance) correspondingService;
                    GoogleCastServiceInstance newService = (GoogleCastServiceInstance) newServiceParam;
                    oldService.mRouteInfo = newService.mRouteInfo;
                    oldService.mCastDevice = newService.mCastDevice;
                }

                // Same details and same state: return without re-evaluating the device.
                if (correspondingService.mOnOff == newServiceParam.mOnOff) {
                    Logger.w(LOG_TAG, "Received unnecessary service update!");
                    logState();
                    return;
                }
                // Maintain the latest state of the service
                correspondingService.mOnOff = newServiceParam.mOnOff;
                // Only a switch to ON refreshes the last active time.
                if (Status.ON == newServiceParam.mOnOff) {
                    correspondingService.updateLastActiveTime();
                }
            }
        }

        // validate the updated service and cache
        // TODO: This validation should be removed eventually
        if (correspondingService.mDeviceInstance == null) {
            Logger.w(LOG_TAG, "SHOULD NOT HAPPEN: null pointer for service.mDeviceInstance!");
            return;
        }

        // Evaluate all other services of the same device for ON/OFF
        updateOtherServicesOfDevice(correspondingService);
        // Update device state based on found services
        updateDeviceInstance(correspondingService.mDeviceInstance);

        // If there was any change that needs to be stored, then store it
        if (shouldUpdateStorage && !isServiceFromStorage) {
            // Updates that came from storage never trigger a write back.
            storeServices();
        }
    }

    /**
     * The copy fixes which devices are processed, because updateDeviceInstance rekeys and removes
     * entries in mFoundDevices during the pass.
     */
    public void pushFoundDevicesToAllowedDevices() {
        Logger.v(LOG_TAG, "START: " + "Pushing found devices to allowed devices");
        Collection<DeviceInstance> deviceList = mFoundDevices.values();
        ArrayList<DeviceInstance> deviceListCopy = new ArrayList<>();
        for (DeviceInstance deviceInstance : deviceList) {
            deviceListCopy.add(deviceInstance);
        }

        for (DeviceInstance deviceInstance : deviceListCopy) {
            // Update device state based on found services
            updateDeviceInstance(deviceInstance);
        }
        Logger.v(LOG_TAG, "END: " + "Pushing found devices to allowed devices");
    }

    /**
     * Only devices allowed by config are touched. An off device is removed from the whole cache
     * because canStoreDeviceInstance is false. Observers are notified even when the list did not
     * change.
     */
    @VisibleForTesting
    public void updateAllowedDevices(DeviceInstance deviceInstance) {

        // TODO: when storing the allowed in memory, scan all entries that are to be removed and remove all of them together before notifying

        // Ensure device instance has all the info necessary to check against allowed
        if (deviceInstance.isAllowedByConfig()) {
            // if off and not storable, remove device and corresponding services
            if (deviceInstance.isOff() && !canStoreDeviceInstance(deviceInstance)) {
                removeDeviceAndServices(deviceInstance);
            } else {
                // add deviceInstance to allowed if not already in allowed
                if (!mAllowedDevices.contains(deviceInstance)) {
                    mAllowedDevices.add(deviceInstance);
                }
            }
            notifyAllowedDeviceListChange(deviceInstance);
        }

        logState();
    }

    // TODO: move this into BelsarioStorage
    public void storeServices() {

        if (!canStoreServices()) {
            Logger.w(LOG_TAG, "Unable to store services, BSSID is unavailable");
            return;
        }

        // round counts store passes for logging only.
        Logger.d("BelsarioStorage", "=== Begin StoreServices [" + (++round) + "] " + " BSSID = " + mStorageId + "===");

        HashMap<String, String> serverEntries = new HashMap<>();
        HashMap<String, String> serviceTypes = new HashMap<>();
        Collection<DeviceInstance> devices = mFoundDevices.values();
        for (DeviceInstance device : devices) {

            if (canStoreDeviceInstance(device)) {
                Logger.d("BelsarioStorage", "SAVING device : " + device.mBelsarioDeviceType.toString() + " | "  + device.mFriendlyName + " | " + device.mStorageDeviceMapId);
                for (ServiceInstance service : device.mServices.values()) {
                    String json = service.toJSON();
                    serverEntries.put(service.mBelsarioUniqueID, json);
                    serviceTypes.put(service.mBelsarioUniqueID, service.mServiceType.toString());
                    Logger.d("BelsarioStorage", "SAVING service: " + service.mServiceType.toString() + " | "  + service.mStorageDeviceMapId);
                }

            } else {
                Logger.d("BelsarioStorage", "SKIPPING device : " + device.mBelsarioDeviceType.toString() + " | "  + device.mFriendlyName + " | " + device.mStorageDeviceMapId);
            }
        }

        // Both maps are keyed by service unique ID.
        BelsarioStorage.putServiceTypeAndDetails(mStorageId, serverEntries, serviceTypes);
        Logger.d("BelsarioStorage", "=== End StoreServices ["+ round + "] " + " BSSID = " + mStorageId + "===");
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    // LOGGING APIs
    //
    ////////////////////////////////////////////////////////////////////////////

    public void logState() {

        Logger.i(LOG_TAG, "=================================");
        Logger.i(LOG_TAG, "Device Cache: SDKActive=" + BelsarioContext.getInstance().isSDKActive());
        Logger.i(LOG_TAG, "=================================");

        Logger.i(LOG_TAG, String.format("%-2s %-3s %-20s %-12s %-20s %-20s %-15s %-15s %-15s %-15s %-20s\n",
                "#",
                "STA",
                "FRIENDLY NAME",
                "TYPE",
                "MANUFACTURER",
                "MODEL NAME",
                "MODEL NUMBER",
                "IP ADDRESS",
                "STORAGE ID",
                "MAP ID",
                "Service UUID"));
        Logger.i(LOG_TAG,
                "-----------------------------------------------------------------");

        Logger.i(LOG_TAG, "Services (" + mFoundServices.size() + ")");
        Logger.i(LOG_TAG, "-----------------------------------------------------------------");
        int serviceCount = 0;
        for (ServiceInstance service : mFoundServices.values()) {
            Logger.i(LOG_TAG, String.format("%02d %s", ++serviceCount, service.toShortString()));
        }

        Logger.i(LOG_TAG, "---------------------------------");
        Logger.i(LOG_TAG, "All Devices (" + mFoundDevices.size() + ")");
        Logger.i(LOG_TAG, "---------------------------------");
        int deviceCount = 0;
        for (DeviceInstance device : mFoundDevices.values()) {
            Logger.i(LOG_TAG, String.format("%02d %s", ++deviceCount, device.toShortString()));
        }

        Logger.i(LOG_TAG, "---------------------------------");
        Logger.i(LOG_TAG, "Allowed Devices (" + mAllowedDevices.size() + ")");
        Logger.i(LOG_TAG, "---------------------------------");
        int allowedDeviceCount = 0;
        for (DeviceInstance device : mAllowedDevices) {
            Logger.i(LOG_TAG, String.format("%02d %s", ++allowedDeviceCount, device.toShortString()));
        }
        Logger.i(LOG_TAG, "=================================");
        Logger.i(LOG_TAG, "\n");



        // Performance summary of allowed devices
        Logger.i("PerformanceTesting", "---------------------------------------------------------");
        Logger.i("PerformanceTesting", "Device Cache Performance (" + mAllowedDevices.size() + ")");
        Logger.i("PerformanceTesting", "---------------------------------------------------------");
        Logger.i("PerformanceTesting", String.format("%-3s %-20s %-8s %-8s %-8s %-8s %-12s %-12s\n",
                "STA",
                "FRIENDLY NAME",
                "T2ON_W",
                "T2ON_S",
                "T2OFF_W",
                "T2OFF_S",
                "T2OFF_BELKIN",
                "T2ON_BELKIN"));
        Logger.i("PerformanceTesting",
                "---------------------------------------------------------");

        for (DeviceInstance device : mAllowedDevices) {
            Logger.i("PerformanceTesting", device.toShortPerformanceString());
        }

        Logger.i("PerformanceTesting", "---------------------------------------------------------");
        Logger.i("PerformanceTesting", "\n");

    }

}
