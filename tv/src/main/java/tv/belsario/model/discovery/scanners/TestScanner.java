/*
 * Feeds a fixed set of fake services into ServiceDiscoveryQueue so discovery can run without real
 * devices. startScan builds one TestControllerProperties per entry and hands each to addService,
 * which wraps it in a TestServiceInstance and queues it only if the whitelist is empty or holds
 * its device id. enableDevices fills that whitelist beforehand, so it must be called before
 * startScan to affect that scan. addDevice queues a single caller-described service with an
 * explicit on or off state and skips the whitelist. Passive scanning and stopping do nothing here.
 */
package tv.belsario.model.discovery.scanners;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.belsario.model.controllers.devices.base.DeviceControllerType;
import tv.belsario.model.controllers.devices.implementations.TestControllerProperties;
import tv.belsario.model.discovery.manager.ServiceDiscoveryQueue;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.model.types.services.ServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.model.types.services.TestServiceInstance;

/**
 * Scanner to use as stub scanner to return test devices
 */
public class TestScanner extends Scanner {

    /**
     * Hides Scanner.LOG_TAG, so code that refers to TestScanner.LOG_TAG gets the simple class name
     * instead of the fully qualified one.
     */
    public final static String LOG_TAG = TestScanner.class.getSimpleName();

    @Retention(RetentionPolicy.SOURCE)
    @StringDef(value = {DEVICE_1, DEVICE_1_WITH_APPSTATUSDELAY, DEVICE_1_WITH_APPINSTALL_PAIRING_CONFIRMAPPINSTALLDELAY, DEVICE_2, DEVICE_3, XBOX_NO_APP, FIRE_TV_NO_APP, ROKU_NO_APP, LG_WEB_OS})
    public @interface DeviceId {
    }

    /**
     * Each id is both a whitelist key and the deviceId given to TestServiceInstance; the whitelist
     * compares with String.equals, so the exact text matters.
     */
    public static final String DEVICE_1 = "test_device_1_test";
    public static final String DEVICE_1_WITH_APPSTATUSDELAY = "test_device_1_test_with_appstatusdelay";
    public static final String DEVICE_1_WITH_APPINSTALL_PAIRING_CONFIRMAPPINSTALLDELAY = "test_device1_test_appinstall_pairing_confirmappinstalldelay";
    public static final String DEVICE_2 = "test_device_2_test";
    public static final String DEVICE_3 = "test_device_3_test";
    public static final String XBOX_NO_APP = "test_xbox_one_no_app";
    public static final String FIRE_TV_NO_APP = "test_fire_tv_no_app";
    public static final String ROKU_NO_APP = "test_roku_no_app";
    public static final String LG_WEB_OS = "test_lg_webos";

    /**
     * Empty means every device passes addService. enableDevices only appends and nothing here
     * clears it; duplicate entries change nothing because the list is only asked whether it
     * contains an id.
     */
    public final List<String> whitelistedDevices = new ArrayList<>();

    public static TestScanner instance;


    /**
     * Lazily creates one shared TEST scanner on the first call; the public constructor can still
     * make other instances, each with its own whitelist.
     */
    public static TestScanner getInstance() {
        if (instance == null) {
            instance = new TestScanner(ScannerType.TEST);
        }
        return instance;
    }

    public TestScanner(ScannerType scannerType) {
        super(scannerType);
    }

    /**
     * Allows a set of devices to be whitelisted so that only those servers should be returned.
     *
     * @param deviceIds The list of device IDs to whitelist
     */
    public void enableDevices(@DeviceId String... deviceIds) {
        // Calling with no arguments adds nothing, which leaves an empty whitelist that still lets
        // every device through. Ids added after startScan only affect later scans.
        this.whitelistedDevices.addAll(Arrays.asList(deviceIds));
    }

    /**
     * Add a device
     */
    public void addDevice(@NonNull final DeviceType deviceType,
                          @NonNull final ServiceType serviceType,
                          @NonNull final String friendlyName,
                          @NonNull final String uniqueId,
                          @NonNull final String ipAddress,
                          @NonNull final String deviceMapId,
                          @NonNull final TestControllerProperties props,
                          final boolean isServiceOn) {

        // Create the service and add it to the discovery queue
        ServiceInstance serviceInstance = new TestServiceInstance(deviceType,
                serviceType,
                friendlyName,
                uniqueId,
                ipAddress,
                deviceMapId,
                props);
        // The on or off state is set before queueing so the queue receives it together with the
        // instance.
        if (isServiceOn) {
            serviceInstance.setOn();
        }
        else {
            serviceInstance.setOff();
        }
        // Unlike addService, this path ignores the whitelist.
        ServiceDiscoveryQueue.updateService(serviceInstance);
    }

    @Override
    public void startScan() {

        // Defaults for the plain test entries; later entries swap in other device and service
        // types.
        DeviceType deviceType = DeviceType.TEST_DEVICE;
        ServiceType serviceType = ServiceType.TEST;

        // ---
        // Device 1
        // ---
        TestControllerProperties props = new TestControllerProperties.Builder()
                .setCanConfirmAppInstall(DeviceControllerType.TEST_DEVICE.mCanConfirmAppInstall)
                .build();
        // Passes only if the whitelist is empty or contains DEVICE_1.
        addService(deviceType, serviceType, "Device 1", "test_device_1", "test_ip_1", DEVICE_1, props);

        // ---
        // Device 1 variant
        // ---
        props = new TestControllerProperties.Builder()
                .setCanConfirmAppInstall(DeviceControllerType.TEST_DEVICE.mCanConfirmAppInstall)
                .build();
        addService(deviceType, serviceType, "Device 1", "test_device_1", "test_ip_1", DEVICE_1, props);

        // ---
        // Device 1 variant
        // ---
        props = new TestControllerProperties.Builder()
                .setCanConfirmAppInstall(DeviceControllerType.TEST_DEVICE.mCanConfirmAppInstall)
                .setAppStatusDelay(1000L).build();
        // Same friendly name and address as Device 1 but its own unique id and
        // DEVICE_1_WITH_APPSTATUSDELAY, so it can be allowed on its own; the only extra setting is
        // an app status delay of 1000.
        addService(deviceType, serviceType, "Device 1", "test_device_1_with_appStatusDelay", "test_ip_1", DEVICE_1_WITH_APPSTATUSDELAY, props);


        // ---
        // Device with Chromecast
        // i.e. use the googlecast client for this
        // ---
        props = new TestControllerProperties.Builder()
                .setCanConfirmAppInstall(DeviceControllerType.CHROMECAST.mCanConfirmAppInstall)
                .build();
        // Uses a literal device id outside the DeviceId set, so with a non-empty whitelist it
        // appears only if that exact string was enabled. Its confirm-install flag comes from the
        // CHROMECAST controller type.
        addService(DeviceType.TEST_DEVICE_WITH_CHROMECAST, serviceType, "Test Chromecast Device", "test_device_with_chromecast_with_googlecast_client", "test_ip_for_chromecast", "test_device_with_chromecast_with_googlecast_client", props);

        // ---
        // Pairing device with delayed app install confirmation
        // ---
        props = new TestControllerProperties.Builder()
                .setAppStatusInstalled(false)
                .setCheckPairingShouldSucceed(false)
                .setCanConfirmAppInstall(DeviceControllerType.TEST_DEVICE_PAIRING.mCanConfirmAppInstall)
                .setConfirmAppInstallDelay(1500L)
                .build();
        // Combines three settings: app not installed, pairing check set to fail, and a
        // confirm-install delay of 1500.
        addService(DeviceType.TEST_DEVICE_PAIRING, serviceType, "TEST DEVICE PAIRING", "test_device1_appinstall_pairing_confirmappinstalldelay", "test_device1_pairing_ip", DEVICE_1_WITH_APPINSTALL_PAIRING_CONFIRMAPPINSTALLDELAY, props);

        // ---
        // Device 2
        // ---
        props = new TestControllerProperties.Builder()
                .setAppStatusInstalled(true)
                .setCanConfirmAppInstall(DeviceControllerType.TEST_DEVICE.mCanConfirmAppInstall)
                .build();
        // Devices 2 and 3 differ only in their ids and the app-installed flag: true here, false
        // below.
        addService(deviceType, serviceType, "Device 2", "test_device_2", "test_ip_2", DEVICE_2, props);

        // ---
        // Device 3
        // ---
        props = new TestControllerProperties.Builder()
                .setAppStatusInstalled(false)
                .setCanConfirmAppInstall(DeviceControllerType.TEST_DEVICE.mCanConfirmAppInstall)
                .build();
        addService(deviceType, serviceType, "Device 3", "test_device_3", "test_ip_3", DEVICE_3, props);

        // --
        // Device 4 - App install disabled
        // --
        props = new TestControllerProperties.Builder()
                .setAppStatusInstalled(false)
                .setCanConfirmAppInstall(DeviceControllerType.TEST_DEVICE_WITH_NO_APP_INSTALL.mCanConfirmAppInstall)
                .build();
        // Devices 4 and 5 use literal ids and device types whose controller entries supply the
        // confirm-install flag; device 5 also sets the pairing check to fail.
        addService(DeviceType.TEST_DEVICE_WITH_NO_APP_INSTALL, serviceType, "Device 4", "test_device_4", "test_ip_4", "test_device_4_test", props);

        // --
        // Device 5 - Pairing enabled/App install disabled
        // --
        props = new TestControllerProperties.Builder()
                .setCheckPairingShouldSucceed(false)
                .setAppStatusInstalled(false)
                .setCanConfirmAppInstall(DeviceControllerType.TEST_DEVICE_WITH_PAIRING_NO_APP_INSTALL.mCanConfirmAppInstall)
                .build();
        addService(DeviceType.TEST_DEVICE_WITH_PAIRING_NO_APP_INSTALL, serviceType, "Device 5", "test_device_5", "test_ip_5", "test_device_5_test", props);

        // --
        // Non GCAST devices
        // --
        // Device without App - XBOX
        props = new TestControllerProperties.Builder()
                .setAppStatusInstalled(false)
                .setCanConfirmAppInstall(DeviceControllerType.XBOX_ONE.mCanConfirmAppInstall)
                .build();
        // This entry and the next share device id XBOX_NO_APP and the same unique id but use
        // different service types, so enabling that one id lets both services through.
        addService(DeviceType.XBOX_ONE, ServiceType.MEDIA_RENDERER, "XBOX ONE w/o app", "test_xbox_one_no_app_dial", "test_xbox_one_no_app_ip", XBOX_NO_APP, props);
        props = new TestControllerProperties.Builder()
                .setAppStatusInstalled(false)
                .setCanConfirmAppInstall(DeviceControllerType.XBOX_ONE.mCanConfirmAppInstall)
                .build();
        addService(DeviceType.XBOX_ONE, ServiceType.DIAL, "XBOX ONE w/o app", "test_xbox_one_no_app_dial", "test_xbox_one_no_app_ip",XBOX_NO_APP, props);

        // Device without App - Firetv
        props = new TestControllerProperties.Builder()
                .setAppStatusInstalled(false)
                .setCanConfirmAppInstall(DeviceControllerType.FIRETV.mCanConfirmAppInstall)
                .build();
        // Only a DIAL service is queued for FIRE_TV_NO_APP.
        addService(DeviceType.FIRETV, ServiceType.DIAL, "Fire TV w/o app", "test_fire_tv_no_app_dial", "test_fire_tv_no_app_ip",FIRE_TV_NO_APP, props);

        // Device without App - Roku
        addService(DeviceType.ROKU, ServiceType.ECP, "Roku w/o app", "test_roku_no_app_ecp", "test_roku_no_app_ip", ROKU_NO_APP, null);

        props = new TestControllerProperties.Builder()
                .setAppStatusInstalled(false)
                .setCanConfirmAppInstall(DeviceControllerType.ROKU.mCanConfirmAppInstall)
                .build();
        // Second ROKU_NO_APP service, over DIAL with built properties; the ECP entry just above
        // passes null properties, which addService accepts.
        addService(DeviceType.ROKU, ServiceType.DIAL, "Roku w/o app", "test_roku_no_app_dial", "test_roku_no_app_ip",ROKU_NO_APP, props);

        // Tizen
        props = new TestControllerProperties.Builder()
                .setAppStatusInstalled(false)
                .setCanConfirmAppInstall(DeviceControllerType.SAMSUNGTV_TIZEN.mCanConfirmAppInstall)
                .build();
        // Literal device id again, so a non-empty whitelist must name this exact string.
        addService(DeviceType.SAMSUNGTV_TIZEN, ServiceType.SAMSUNG_MSF, "Samsung Tizen w/o app", "test_samsung_tizen_no_app_msf", "test_samsung_tizen_no_app_ip",  "test_samsung_tizen_no_app", props);

        // --
        // WebOS
        // --
        props = new TestControllerProperties.Builder()
                .setCanConfirmAppInstall(DeviceControllerType.LG_WEBOS.mCanConfirmAppInstall)
                .setCheckPairingShouldSucceed(false)
                .build();
        // Sets the pairing check to fail but does not set the app-installed flag.
        addService(DeviceType.LG_WEBOS, ServiceType.LG_WEBOS, "LG WebOS", "test_lg_webos", "test_lg_webos_ip", LG_WEB_OS, props);
    }

    /**
     * Nothing to do: test services come only from startScan and addDevice.
     */
    @Override
    public void startPassiveScan() {

    }

    /**
     * Services already queued are left in place; nothing is removed on stop.
     */
    @Override
    public void stopScan() {

    }

    /**
     * Helper method to add a ServiceInstance to the ServiceDiscoveryQueue
     *
     * @param deviceType       The DeviceType
     * @param serviceType      The ServiceType
     * @param friendlyName     The friendly name of the service
     * @param uniqueId         The unique ID of the service
     * @param ipAddress        The ip address of the service
     * @param deviceId         The device ID of the service
     * @param controllerProps  The controller properties object
     */
    public final void addService(@NonNull final DeviceType deviceType,
                            @NonNull final ServiceType serviceType,
                            @NonNull final String friendlyName,
                            @NonNull final String uniqueId,
                            @NonNull final String ipAddress,
                            @NonNull @DeviceId final String deviceId,
                            @Nullable final TestControllerProperties controllerProps) {
        // Make sure that the device is white listed
        if (whitelistedDevices.isEmpty() || whitelistedDevices.contains(deviceId)) {
            // An empty whitelist admits all devices; otherwise deviceId must equal an entry
            // exactly. Rejected entries are dropped without logging.
            ServiceInstance serviceInstance = new TestServiceInstance(deviceType,
                    serviceType,
                    friendlyName,
                    uniqueId,
                    ipAddress,
                    deviceId,
                    controllerProps);
            // Each accepted call queues a new TestServiceInstance; whether repeats replace earlier
            // ones is decided by ServiceDiscoveryQueue.
            ServiceDiscoveryQueue.updateService(serviceInstance);
        }
    }
}
