package tv.belsario.repackaged;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.matter.casting.core.CastingPlayer;
import com.matter.casting.core.MatterCastingPlayerDiscovery;

import java.util.HashMap;
import java.util.function.Consumer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.belsario.api.BelsarioContext;
import tv.belsario.api.ISDKInitCallback;
import tv.belsario.config.api.ConfigServiceRule;
import tv.belsario.environment.ServiceAddresses;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.discovery.manager.ServiceDiscoveryQueue;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.stubs.metrics.MetricsService;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;

@RunWith(RobolectricTestRunner.class)
public class MatterScannerTest {

    @ClassRule
    public static final ConfigServiceRule CONFIG_SERVICE = new ConfigServiceRule();

    @Test
    public void aPlayerFoundByTheMatterScannerPairsAndLaunchesTheAppThroughMatter() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        MetricsService metrics = new MetricsService();
        System.setProperty(ServiceAddresses.METRICS_SERVICE, metrics.start());
        final Object[] ready = new Object[1];
        BelsarioContext.getInstance().init(application, "demo-app", new ISDKInitCallback<Void>() {
            @Override
            public void onSuccess() {
                ready[0] = true;
            }

            @Override
            public void onFailure(BelsarioError error) {
                ready[0] = error;
            }
        });
        assertEquals(true, ConfigServiceRule.awaitResult(ready));

        // A Fire TV seen on Matter only (no DIAL), which shows passcode 12345678 when asked to
        // pair and has the receiver app (the config's package name and vendor id) installed.
        CastingPlayer tv = new CastingPlayer("matter-tv-1", "Bedroom", "127.0.0.9", 65521, 1, 12345678L);
        tv.addApp("tv.belsario.player", 4660, true);
        MatterCastingPlayerDiscovery.getInstance().add(tv);
        // As discovery runs it (DiscoveryManager adds it with the SSDP and MSF scanners, which
        // search a multicast address and stay out of this test).
        ServiceDiscoveryQueue.init();
        MatterScanner scanner = MatterScanner.Companion.getInstance(application);
        scanner.initScanPostConfig();
        scanner.startScan();

        final Object[] found = new Object[1];
        for (int i = 0; i < 1000 && found[0] == null; i++) {
            for (DeviceInstance device : DeviceCache.getInstance().getAllowedDeviceList()) {
                if ("Bedroom".equals(device.mFriendlyName)) {
                    found[0] = device;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        DeviceInstance device = (DeviceInstance) found[0];
        assertEquals(DeviceType.FIRETV, device.getDeviceType());

        DeviceController controller = device.mDeviceController;
        assertTrue(controller.requiresPairing());
        // Not yet commissioned: the TV shows its passcode, which the user then enters.
        assertEquals(false, result(controller::checkPairing));
        assertEquals(true, result(callback -> controller.confirmPairing("12345678", callback)));

        final Object[] launched = new Object[1];
        controller.launchApp(new HashMap<>(), false, new IAppConnectionController.IAppConnectionCallback() {
            @Override
            public void onProgressUpdate(int step, String message, int totalSteps) {
            }

            @Override
            public void onConnectionSuccess() {
                launched[0] = true;
            }

            @Override
            public void onConnectionFailure(BelsarioError error) {
                launched[0] = error;
            }

            @Override
            public void onDisconnection(BelsarioError error) {
            }
        });
        assertEquals(true, ConfigServiceRule.awaitResult(launched));
        assertEquals(true, result(controller::isAppRunning));

        scanner.stopScan();
        ServiceDiscoveryQueue.uninit();
        MatterCastingPlayerDiscovery.getInstance().remove(tv);
        metrics.stop();
        System.clearProperty(ServiceAddresses.METRICS_SERVICE);
    }

    /** What the call answers: its result, or its error. */
    private static Object result(Consumer<ICommandCallback<Boolean>> call) throws InterruptedException {
        final Object[] result = new Object[1];
        call.accept(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean value) {
                result[0] = value;
            }

            @Override
            public void onFailure(BelsarioError error) {
                result[0] = error;
            }
        });
        return ConfigServiceRule.awaitResult(result);
    }
}
