package tv.belsario.repackaged;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.belsario.config.api.ConfigServiceRule.result;

import android.app.Application;
import android.os.Looper;

import com.amazon.whisperplay.install.RemoteInstallService;
import com.matter.casting.core.CastingPlayer;
import com.matter.casting.core.MatterCastingPlayerDiscovery;

import java.time.Duration;
import java.util.HashMap;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.belsario.config.api.ConfigServiceRule;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.discovery.manager.ServiceDiscoveryQueue;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.utils.BelsarioError;

@RunWith(RobolectricTestRunner.class)
public class MatterScannerTest {

    @ClassRule
    public static final ConfigServiceRule CONFIG_SERVICE = new ConfigServiceRule();

    @Test
    public void aPlayerFoundByTheMatterScannerPairsInstallsAndLaunchesTheAppThroughMatter() throws Exception {
        CONFIG_SERVICE.startLibrary();
        Application application = RuntimeEnvironment.getApplication();

        // A Fire TV seen on Matter only (no DIAL), which shows passcode 12345678 when asked to
        // pair; its install service installs the receiver app (the config's app store id, package
        // name and vendor id).
        CastingPlayer tv = new CastingPlayer("matter-tv-1", "Bedroom", "127.0.0.9", 65521, 1, 12345678L);
        MatterCastingPlayerDiscovery.getInstance().add(tv);
        RemoteInstallService.register("Bedroom", asin -> {
            if (asin.equals("BelsarioPlayer")) {
                tv.addApp("tv.belsario.player", 4660, true);
            }
            return asin.equals("BelsarioPlayer");
        });
        // As discovery runs it (DiscoveryManager adds it with the SSDP and MSF scanners, which
        // search a multicast address and stay out of this test).
        ServiceDiscoveryQueue.init();
        MatterScanner scanner = MatterScanner.Companion.getInstance(application);
        scanner.initScanPostConfig();
        scanner.startScan();

        DeviceInstance device = ConfigServiceRule.awaitDevice("Bedroom");
        assertEquals(DeviceType.FIRETV, device.getDeviceType());

        DeviceController controller = device.mDeviceController;
        assertTrue(controller.requiresPairing());
        // Not yet commissioned: the TV shows its passcode, which the user then enters; a wrong one
        // is refused, and the user tries again.
        assertEquals(false, result(controller::checkPairing));
        assertTrue(result(callback -> controller.confirmPairing("87654321", callback)) instanceof BelsarioError);
        assertEquals(false, result(controller::checkPairing));
        assertEquals(true, result(callback -> controller.confirmPairing("12345678", callback)));

        // The app store path (fling, by the config) installs the app; a poll started before it
        // keeps asking, once a second, until the app is there.
        assertEquals(false, result(controller::isAppInstalled));
        final Object[] polled = new Object[1];
        controller.pollAppInstalled(ConfigServiceRule.callback(polled));
        assertEquals(true, result(controller::launchAppStore));
        assertEquals(true, result(controller::isAppInstalled));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(true, ConfigServiceRule.awaitResult(polled));

        final Object[] launched = new Object[1];
        controller.launchApp(new HashMap<>(), false, ConfigServiceRule.connection(launched));
        assertEquals(true, ConfigServiceRule.awaitResult(launched));
        assertEquals(true, result(controller::isAppRunning));

        scanner.stopScan();
        ServiceDiscoveryQueue.uninit();
        MatterCastingPlayerDiscovery.getInstance().remove(tv);
        RemoteInstallService.unregister("Bedroom");
    }
}
