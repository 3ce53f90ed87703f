/*
 * Builds the controller object for a discovered device. It returns null when the device has no
 * services, is not allowed by the app config, has no config, or maps to no known controller type.
 * The controller type from DeviceTypeToControllerMapper names the classes to build, and they are
 * created by reflection: first the base controller, then, if the type names a connection
 * extension, a stack of wrappers built inside out. That stack is an optional disconnection
 * extension, the connection extension, an AppletController layer wrapped the same way for
 * receiver-with-applets targets, and metrics extensions. The caller receives the outermost object.
 */
package tv.belsario.model.controllers.devices.factory;

import java.lang.reflect.Constructor;

import tv.belsario.config.api.ConfigHelper;
import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.config.api.TargetAppType;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.DeviceControllerType;
import tv.belsario.model.controllers.devices.base.WebSocketMetricsSubscriber;
import tv.belsario.model.controllers.devices.extensions.DeviceClientExtension;
import tv.belsario.model.controllers.devices.extensions.connection.AppConnectionExtension;
import tv.belsario.model.controllers.devices.extensions.disconnection.AppDisconnectionExtension;
import tv.belsario.model.controllers.devices.extensions.metrics.MetricsExtension;
import tv.belsario.model.controllers.devices.extensions.metrics.WebSocketMetricsExtension;
import tv.belsario.model.controllers.devices.proxy.AppletController;
import tv.belsario.model.controllers.services.sync.base.BaseSyncClient;
import tv.belsario.model.controllers.services.sync.extensions.BaseSyncClientExtension;
import tv.belsario.model.controllers.services.sync.factory.SyncClientFactory;
import tv.belsario.model.controllers.services.sync.implementations.DefaultSyncClient;
import tv.belsario.model.controllers.services.sync.implementations.googlecast.GCCustomChannelClient;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.utils.Logger;

public class RealControllerFactory {

    public static final String LOG_TAG = "RealControllerFactory";

    /**
     * The checks run in this order and each failure logs and returns null; device itself must be
     * non-null, since its type is read for the first log line before any check.
     */
    public static DeviceController create(DeviceInstance device) {

        Logger.v(LOG_TAG, String.format("\n\nCreating new Controller for %s", device.getDeviceType().getDeviceName()));

        // should have a non-null service
        if (device.mServices == null) {
            Logger.e(LOG_TAG, "Services is null!");
            return null;
        }

        // .. Check if selected device is allowed in the app config
        if (!device.isAllowedByConfig()) {
            Logger.v(LOG_TAG,"Device is not allowed: " + device.mFriendlyName + ", not creating controller");
            return null;
        }

        // .. Should have an app for this allowed device
        ScreenDeviceConfig deviceAppConfig = device.getConfig();
        if (deviceAppConfig == null) {
            Logger.e(LOG_TAG, "Device app config is null for allowed device: " + device.mFriendlyName);
            return null;
        }

        // Get DeviceControllerType
        // .. Special case for LGWebOS Full App Control
        DeviceControllerType deviceControllerType = DeviceTypeToControllerMapper.get(device, deviceAppConfig);
        // Both null and UNKNOWN stop creation here, so only types listed in the mapper table, or
        // the LG webOS full-app case, reach the reflection code.
        if (deviceControllerType == null) {
            Logger.wtf();
            return null;
        }
        if (deviceControllerType.equals(DeviceControllerType.UNKNOWN)) {
            Logger.wtf();
            return null;
        }

        // reflection code to create device controller
        try {
            Class deviceControllerClass = deviceControllerType.mClientClass;
            // The controller class must declare a constructor taking exactly a DeviceInstance.
            // getDeclaredConstructor also finds non-public constructors and setAccessible lets
            // them be invoked; a missing constructor throws, ends in the catch below and yields
            // null.
            Constructor deviceControllerConstructor = deviceControllerClass.getDeclaredConstructor(DeviceInstance.class);
            deviceControllerConstructor.setAccessible(true);
            DeviceController deviceController = (DeviceController) deviceControllerConstructor.newInstance(device);
            // The type is set on the inner controller before any wrapping, so it holds its type
            // even when the caller receives an outer extension.
            deviceController.setDeviceControllerType(deviceControllerType);

            // reflection code to create device app client (if extension is needed)
            Class appConnectionExtensionClass = deviceControllerType.mConnectionExtensionClass;
            // With no connection extension class the bare controller is returned as it is, and
            // this method sets no sync client and adds no disconnection, applet or metrics
            // wrappers; everything in this branch applies only when one is configured.
            if (appConnectionExtensionClass != null) {
                // The connection extension must declare a constructor taking a DeviceController.
                // This one constructor is reused for every wrap below, so the disconnection
                // extension and the AppletController are each passed through that DeviceController
                // parameter.
                Constructor appExtensionConstructor = appConnectionExtensionClass.getDeclaredConstructor(DeviceController.class);
                appExtensionConstructor.setAccessible(true);
                Logger.i(LOG_TAG,
                        String.format("Creating DeviceController for DeviceInstance with type = %s",
                                device.getDeviceType().mDeviceName));
                Logger.v(LOG_TAG,
                        String.format("Using deviceController = %s and appConnectionStrategy = %s",
                                deviceControllerClass.getSimpleName(), appConnectionExtensionClass.getSimpleName()));

                // For video sync feature, setup sync extension
                deviceController.mSyncVideoClient = SyncClientFactory.create(device, deviceControllerType);
                Logger.d(LOG_TAG, "Dumping sync extensions ...");
                if (deviceController.getSyncVideoClient() instanceof BaseSyncClientExtension) {
                    ((BaseSyncClientExtension)deviceController.getSyncVideoClient()).logExtensionsStack();
                }

                // Add App Extension
                DeviceClientExtension appConnectionExtension = null;
                BaseSyncClient syncClient = deviceController.getSyncVideoClient();
                // A sync client may itself be an extension around another client; one level is
                // unwrapped through getBaseClient so the check below tests that client's class,
                // not the wrapper's.
                if (syncClient instanceof BaseSyncClientExtension) {
                    syncClient = ((BaseSyncClientExtension)syncClient).getBaseClient();
                }
                // Only these two sync client kinds get the extra AppDisconnectionExtension layer,
                // giving connection → disconnection → controller; any other kind gives connection
                // → controller.
                if (syncClient instanceof DefaultSyncClient
                        || syncClient instanceof GCCustomChannelClient) {
                    // .. for DefaultSyncClient or GCCustomChannelClient, wrap a disconnection extension
                    //      in the extension given by the app connection strategy
                    Logger.d(LOG_TAG, "[Adding APP Extension] DISCONNECTION extension for " + device.getDeviceType().getDeviceName());
                    AppDisconnectionExtension appDisconnectionExtension = new AppDisconnectionExtension(deviceController);
                    Logger.d(LOG_TAG, String.format("[Adding APP Extension] %s extension for %s",
                            appConnectionExtensionClass.getSimpleName(), device.getDeviceType().getDeviceName()));
                    appConnectionExtension = (DeviceClientExtension) appExtensionConstructor.newInstance(appDisconnectionExtension);
                } else {
                    // . otherwise wrap the controller directly in the extension given by the
                    //       app connection strategy
                    Logger.d(LOG_TAG, String.format("[Adding APP Extension] %s extension for %s",
                            appConnectionExtensionClass, device.getDeviceType().getDeviceName()));
                    appConnectionExtension = (DeviceClientExtension) appExtensionConstructor.newInstance(deviceController);
                }

                // Add VTV (Player App) App Extension
                if (ConfigHelper.Companion.isTargetAppReceiverWithApplets(device.getDeviceType().mConfigName)) {
                    Logger.v(LOG_TAG, ">>> Target APP ID is " + ((deviceAppConfig.mTargetAppType.equals(TargetAppType.RECEIVER_WITH_APPLETS)) ? "RECEIVER_WITH_APPLETS" : "VGA!"));
                    Logger.v(LOG_TAG, "Setting up appletDeviceClient with appConnectionStrategy = " + appConnectionExtensionClass.getSimpleName());

                    AppletController appletDeviceClient = new AppletController(appConnectionExtension);

                    // .. Setup video sync for VTV
                    appletDeviceClient.mSyncVideoClient = SyncClientFactory.create(device, deviceControllerType);
                    DeviceClientExtension vgaAppConnectionExtension = null;

                    BaseSyncClient appletSyncClient = appletDeviceClient.getSyncVideoClient();
                    if (appletSyncClient instanceof BaseSyncClientExtension) {
                        appletSyncClient = ((BaseSyncClientExtension)appletSyncClient).getBaseClient();
                    }

                    if (appletSyncClient instanceof DefaultSyncClient
                            || appletSyncClient instanceof GCCustomChannelClient) {
                        // .. for DefaultSyncClient or GCCustomChannelClient, wrap a disconnection extension
                        //      in the extension given by the app connection strategy
                        Logger.v(LOG_TAG, "[Adding VGA Extension] DISCONNECTION extension for VGA " + device.getDeviceType().getDeviceName());
                        AppDisconnectionExtension vgaDisconnectionExtension = new AppDisconnectionExtension(appletDeviceClient);
                        Logger.v(LOG_TAG, String.format(String.format("[Adding VGA Extension] %s extension for VGA %s", appConnectionExtensionClass.getSimpleName(), device.getDeviceType().getDeviceName())));
                        vgaAppConnectionExtension = (DeviceClientExtension) appExtensionConstructor.newInstance(vgaDisconnectionExtension);
                    } else {
                        Logger.v(LOG_TAG, String.format(String.format("[Adding VGA Extension] %s extension for VGA %s", appConnectionExtensionClass.getSimpleName(), device.getDeviceType().getDeviceName())));
                        vgaAppConnectionExtension = (DeviceClientExtension) appExtensionConstructor.newInstance(appletDeviceClient);
                    }

                    ((AppConnectionExtension)appConnectionExtension).setIsVTVExtension(true);
                    appConnectionExtension = vgaAppConnectionExtension;

                }

                // Add Metrics Extension
                DeviceClientExtension metricsExtension = null;
                Logger.v(LOG_TAG, "[Adding Device Extension] METRICS extension for " + device.getDeviceType().getDeviceName());
                metricsExtension = new MetricsExtension(appConnectionExtension);

                // The test is made on the inner controller, not on the wrapper; when it is a
                // WebSocketMetricsSubscriber, the outer extension receives both the metrics
                // extension to wrap and that controller.
                if (deviceController instanceof WebSocketMetricsSubscriber) {
                    metricsExtension = new WebSocketMetricsExtension(metricsExtension, deviceController);
                }

                return metricsExtension;

            } else {
                // .. No app connection extension configured
                return deviceController;
            }

        } catch (Exception e) {
            // Any exception from reflection, a cast or an extension constructor lands here and is
            // only logged; execution then reaches the null return below.
            Logger.d(LOG_TAG, "No deviceController constructor found! " + e.toString() +  " cause = " + e.getLocalizedMessage());
        }

        return null;
    }
}
