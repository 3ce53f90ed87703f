/*
 * Checks the controllers that ControllerFactory builds, in two tests. The first reads the
 * screenDevices of the demo-app.json resource beside ConfigService and builds a DeviceInstance for
 * each device type listed. It then checks that each controller chain contains a MetricsExtension
 * and the expected connection extension, and ends with the class CONTROLLERS gives for that type.
 * The second starts one FIRETV device through StandIns from an inline JSON list. It checks that
 * pollAppInstalled stays silent until the app is installed there, then answers true. A
 * PollAppInstallTask limited to two tries must answer a BelsarioError for an app that is never
 * installed. The library is started for each test in a @Before method.
 */
package tv.belsario.model.controllers.devices.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import tv.belsario.config.api.ConfigServiceRule;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.extensions.DeviceClientExtension;
import tv.belsario.model.controllers.devices.extensions.connection.LaunchSyncConnectionExtension;
import tv.belsario.model.controllers.devices.extensions.connection.SyncLaunchConnectionExtension;
import tv.belsario.model.controllers.devices.extensions.metrics.MetricsExtension;
import tv.belsario.model.controllers.devices.implementations.GoogleCastController;
import tv.belsario.model.controllers.devices.implementations.LGNetcastController;
import tv.belsario.model.controllers.devices.implementations.LGWebOSInstalledAppController;
import tv.belsario.model.controllers.devices.implementations.RokuController;
import tv.belsario.model.controllers.devices.implementations.SamsungTizenCloudAppController;
import tv.belsario.model.controllers.devices.implementations.SamsungTizenInstalledAppController;
import tv.belsario.model.controllers.devices.implementations.SonyScalarController;
import tv.belsario.model.controllers.devices.implementations.VizioSmartcastController;
import tv.belsario.model.controllers.devices.implementations.XboxOneControllerV2;
import tv.belsario.model.controllers.services.dial.DIALController;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.model.types.services.GoogleCastServiceInstance;
import tv.belsario.model.types.services.MSFServiceInstance;
import tv.belsario.model.types.services.MdnsServiceInstance;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.model.types.services.ServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.repackaged.FireTvUnifiedController;
import tv.belsario.stubs.config.ConfigService;
import tv.belsario.stubs.dial.DialTv;
import tv.belsario.stubs.tv.StandInTv;
import tv.belsario.stubs.tv.StandIns;
import tv.belsario.utils.BelsarioError;

/**
 * Controllers built by the factory for the devices of the demo app's config document, and the
 * app-install poll of one against a stand-in Fire TV.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerFactoryTest {

    /**
     * Shared by the whole class; its after() stops the library that startLibrary started, because
     * it only does so once the metrics service has been created.
     */
    @ClassRule
    public static final ConfigServiceRule CONFIG_SERVICE = new ConfigServiceRule();

    /** The controller the type table names for each device type of the document; webOS's app is "full". */
    private static final Map<String, Class<?>> CONTROLLERS = new HashMap<>();

    static {
        // The map's size must equal the number of entries in the document's screenDevices, so a
        // device type added to the document needs an entry here too.
        CONTROLLERS.put("roku", RokuController.class);
        CONTROLLERS.put("firetv", FireTvUnifiedController.class);
        CONTROLLERS.put("xbox_one", XboxOneControllerV2.class);
        CONTROLLERS.put("chromecast", GoogleCastController.class);
        CONTROLLERS.put("lg_netcast", LGNetcastController.class);
        CONTROLLERS.put("lg_webos", LGWebOSInstalledAppController.class);
        CONTROLLERS.put("samsungtv_tizen", SamsungTizenInstalledAppController.class);
        CONTROLLERS.put("samsungtv_smart", SamsungTizenCloudAppController.class);
        CONTROLLERS.put("vizio_smartcast", VizioSmartcastController.class);
        CONTROLLERS.put("sonytv_2014", SonyScalarController.class);
    }

    @Before
    public void initSharedContext() throws Exception {
        // Runs before each test; startLibrary creates the metrics service only on its first call
        // and then asserts that the demo-app context init answers true.
        CONFIG_SERVICE.startLibrary();
    }

    /** A device of that type on 127.0.0.9 with each service its type requires (a Fire TV: DIAL). */
    private static DeviceInstance device(DeviceType type, String dialUrl) {
        DeviceInstance device = new DeviceInstance();
        // For DeviceType.FIRETV only a DIAL service is added, which is the one the poll test reads
        // back; every other type gets each of its required services.
        for (ServiceType serviceType : type == DeviceType.FIRETV ? new ServiceType[]{ServiceType.DIAL} : type.getRequiredServices()) {
            ServiceInstance service;
            // Picks the ServiceInstance subtype for the service type; anything else, DIAL
            // included, becomes an SSDPServiceInstance with dialUrl as its control URL.
            if (serviceType == ServiceType.GOOGLECAST) {
                service = new GoogleCastServiceInstance();
            } else if (serviceType == ServiceType.SAMSUNG_MSF) {
                service = new MSFServiceInstance("sid-9", "127.0.0.9", "http://127.0.0.9:8001/api/v2/");
            } else if (serviceType == ServiceType.VIZIOCAST) {
                service = new MdnsServiceInstance();
            } else {
                SSDPServiceInstance ssdp = new SSDPServiceInstance();
                ssdp.mControlURL = dialUrl;
                service = ssdp;
            }
            // Every service shares the device's address and an id made from the type's config
            // name; a config name c gives uuid:c.
            service.mServiceType = serviceType;
            service.mInternalIP = "127.0.0.9";
            service.mBelsarioUniqueID = "uuid:" + type.mConfigName;
            device.mServices.put(serviceType, service);
        }
        device.mBelsarioDeviceType = type;
        device.mInternalIP = "127.0.0.9";
        device.mBelsarioUniqueDeviceID = "uuid:" + type.mConfigName;
        return device;
    }

    /** The chain's layers, outermost first, ending with the controller. */
    private static List<DeviceController> layers(DeviceController controller) {
        List<DeviceController> layers = new ArrayList<>();
        layers.add(controller);
        // Follows mExtendedDeviceClient while the layer is a DeviceClientExtension; the first
        // layer that is not one ends the list, so a chain with no extensions yields a single
        // entry.
        while (controller instanceof DeviceClientExtension) {
            controller = ((DeviceClientExtension) controller).mExtendedDeviceClient;
            layers.add(controller);
        }
        return layers;
    }

    @Test
    public void buildsTheTableControllerForEachConfiguredDevice() throws Exception {
        JSONArray screenDevices;
        // Takes screenDevices from the first item of data.items in the document;
        // try-with-resources closes the stream.
        try (InputStream in = ConfigService.class.getResourceAsStream("demo-app.json")) {
            screenDevices = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONObject("data").getJSONArray("items").getJSONObject(0).getJSONArray("screenDevices");
        }
        assertEquals(CONTROLLERS.size(), screenDevices.length());
        for (int i = 0; i < screenDevices.length(); i++) {
            String configName = screenDevices.getJSONObject(i).getString("deviceType");
            DeviceType type = null;
            // Keeps the last DeviceType whose config name matches and whose enum name does not
            // start with TEST. If none matches, type stays null and device() throws
            // NullPointerException at type.getRequiredServices().
            for (DeviceType candidate : DeviceType.values()) {
                if (candidate.mConfigName.equals(configName) && !candidate.name().startsWith("TEST")) {
                    type = candidate;
                }
            }
            // Every type gets the same DIAL URL; only the poll test needs that URL to reach a
            // running device.
            DeviceController controller = ControllerFactory.create(device(type, "http://127.0.0.9:56789/apps/"));

            assertNotNull(configName, controller);
            List<Class<?>> layers = new ArrayList<>();
            for (DeviceController layer : layers(controller)) {
                layers.add(layer.getClass());
            }
            // The layer classes are appended to the message, so a failure shows the whole chain.
            assertTrue(configName + layers, layers.contains(MetricsExtension.class));
            // sonytv_2014 expects SyncLaunchConnectionExtension and every other type expects
            // LaunchSyncConnectionExtension; the two names differ only in word order.
            assertTrue(configName + layers, layers.contains(configName.equals("sonytv_2014")
                    ? SyncLaunchConnectionExtension.class : LaunchSyncConnectionExtension.class));
            // The innermost layer must be exactly the table's class, because getClass results are
            // compared with equals and a subclass would not match.
            assertEquals(configName, CONTROLLERS.get(configName), layers.get(layers.size() - 1));
        }
    }

    @Test
    public void appInstallPollSucceedsOnceTheStandInInstallsTheApp() throws Exception {
        // One FIRETV device named Den with an empty app list, so the app is absent when polling
        // starts.
        StandIns standIns = StandIns.start(new StringReader(
                "[{\"type\": \"FIRETV\", \"name\": \"Den\", \"address\": \"127.0.0.9\", \"apps\": []}]"), null, "127.0.0.1");
        try {
            StandInTv tv = standIns.devices().get(0);
            DeviceInstance device = device(DeviceType.FIRETV, "http://127.0.0.9:" + DialTv.PORT + DialTv.APPS);
            DeviceController controller = ControllerFactory.create(device);

            Object[] installed = new Object[1];
            controller.pollAppInstalled(ConfigServiceRule.callback(installed));
            // Waits 2.5 s of real time, then runs the main-looper work that is due; installed
            // still being null shows that the poll has answered neither success nor failure while
            // the app is absent.
            Thread.sleep(2500);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(null, installed[0]);

            // Once BelsarioPlayer is installed, a later poll can see it; awaitResult then waits
            // through up to 1000 sleeps of 10 ms, about 10 s, for the answer.
            tv.install("BelsarioPlayer");
            ConfigServiceRule.awaitResult(installed);
            assertEquals(Boolean.TRUE, installed[0]);

            // never installed: the poll gives up after its retries
            DIALController dial = new DIALController("OtherPlayer", (SSDPServiceInstance) device.mServices.get(ServiceType.DIAL));
            Object[] never = new Object[1];
            Timer timer = new Timer();
            // PollAppInstallTask is an inner class, so it is created through the controller
            // instance, and it is handed the Timer that runs it.
            DIALController.PollAppInstallTask task = dial.new PollAppInstallTask(timer, ConfigServiceRule.callback(never));
            // MAX_TRIES is lowered to 2; with runs every 1000 ms starting at 0, the task gives up
            // after about 2 s, well within awaitResult's wait.
            task.MAX_TRIES = 2;
            timer.scheduleAtFixedRate(task, 0, 1000);
            ConfigServiceRule.awaitResult(never);
            // If the result is not an error, the message shows what did arrive, such as a Boolean
            // or null after a timeout.
            assertTrue(String.valueOf(never[0]), never[0] instanceof BelsarioError);
        } finally {
            // Stops the devices in finally, so a failed assertion does not leave them running for
            // later tests.
            standIns.stop();
        }
    }
}
