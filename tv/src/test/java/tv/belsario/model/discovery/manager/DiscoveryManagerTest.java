/*
 * Starts the three TVs described in TVS through StandIns, starts a SyncRelay, then starts the
 * library through the class rule and watches DeviceCache fill. One test checks each TV's
 * DeviceType and that a stopped TV leaves the allowed list. The other two launch an app and pair
 * with a PIN through each device's DeviceController. All waiting goes through await, which
 * advances the main looper alongside the wall clock so that callbacks, retries and time-outs
 * happen.
 */
package tv.belsario.model.discovery.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.StringReader;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.belsario.config.api.ConfigServiceRule;
import tv.belsario.environment.ServiceAddresses;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.stubs.sync.SyncRelay;
import tv.belsario.stubs.tv.StandInTv;
import tv.belsario.stubs.tv.StandIns;
import tv.belsario.utils.ICommandCallback;

/** Discovery and the controllers against stand-in TVs on loopback. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryManagerTest {

    @ClassRule
    public static final ConfigServiceRule CONFIG_SERVICE = new ConfigServiceRule();

    /**
     * Three TVs of different types on separate loopback addresses: the first lists app 12345, the
     * second has PIN 4321 and lists BelsarioPlayer, and the third lists no apps.
     */
    private static final String TVS = "["
            + "{\"type\": \"ROKU\", \"name\": \"Den Roku\", \"address\": \"127.0.0.21\", \"apps\": [\"12345\"]},"
            + "{\"type\": \"LG_WEBOS\", \"name\": \"Living Room\", \"address\": \"127.0.0.22\", \"pin\": \"4321\","
            + " \"apps\": [\"BelsarioPlayer\"]},"
            + "{\"type\": \"SAMSUNG_TIZEN\", \"name\": \"Bedroom\", \"address\": \"127.0.0.23\"}]";

    private final SyncRelay mRelay = new SyncRelay();
    private StandIns mTvs;

    @Before
    public void setUp() throws Exception {
        // Discovery searches the stand-ins' responders on 127.0.0.1 (the settings that the build
        // gives every test), never a multicast group.
        String relay = mRelay.start();
        // tearDown clears this property again so the relay address does not reach other test
        // classes.
        System.setProperty(ServiceAddresses.SYNC_SERVICE, relay);
        // The config stand-in reports the caller, 127.0.0.1, as the external address.
        mTvs = StandIns.start(new StringReader(TVS), relay, "127.0.0.1");
        // The context starts discovery as the config arrives.
        CONFIG_SERVICE.startLibrary();
    }

    @After
    public void tearDown() throws InterruptedException {
        // Teardown reverses setUp: the library stops before the TVs and the relay it talks to, and
        // the property is cleared last.
        ConfigServiceRule.stopLibrary();
        mTvs.stop();
        mRelay.stop();
        System.clearProperty(ServiceAddresses.SYNC_SERVICE);
    }

    @Test
    public void findsEachTvWithItsTypeAndNameAndDropsOneThatGoesAway() {
        DeviceInstance roku = awaitDevice("Den Roku");
        assertEquals(DeviceType.ROKU, roku.getDeviceType());
        assertEquals(DeviceType.LG_WEBOS, awaitDevice("Living Room").getDeviceType());
        assertEquals(DeviceType.SAMSUNGTV_TIZEN, awaitDevice("Bedroom").getDeviceType());

        // Stopping the first TV must make discovery drop it; afterwards two allowed devices
        // remain, and the dropped instance is no longer among the found devices either.
        tv("Den Roku").stop();
        await(() -> device("Den Roku") == null);
        assertEquals(2, DeviceCache.getInstance().getAllowedDeviceCount());
        assertTrue(DeviceCache.getInstance().getFoundDeviceList().stream().noneMatch(d -> d == roku));
    }

    @Test
    public void launchesTheRokuAppOverDialAndItsTvAppSaysHello() {
        final Object[] result = new Object[1];
        awaitDevice("Den Roku").mDeviceController.launchAndConnect(null, false, ConfigServiceRule.connection(result));
        // Success needs both the DIAL launch and the launched TV app's hello on the sync channel.
        await(() -> result[0] != null);
        assertEquals(true, result[0]);
        // The TV logs each request it gets; a POST to /apps/12345 is the DIAL launch of the listed
        // app, and isRunning confirms that it took effect.
        assertTrue(tv("Den Roku").received().contains("POST /apps/12345"));
        assertTrue(tv("Den Roku").isRunning("12345"));
    }

    @Test
    public void pairsTheWebOsTvWithTheShownPinOnly() {
        DeviceInstance webOs = awaitDevice("Living Room");
        // Before pairing the check gives false, and a wrong PIN gives false rather than an error;
        // only the PIN the TV was started with gives true.
        assertEquals(false, call(cb -> webOs.mDeviceController.checkPairing(cb)));
        assertEquals(false, call(cb -> webOs.mDeviceController.confirmPairing("9999", cb)));
        assertEquals(true, call(cb -> webOs.mDeviceController.confirmPairing(tv("Living Room").pin, cb)));
    }

    /**
     * Lets each command be written as a lambda over the callback it should report to.
     */
    private interface Call {
        void run(ICommandCallback<Boolean> callback);
    }

    /** What the command's callback got: its value, or the error. */
    private static Object call(Call command) {
        final Object[] result = new Object[1];
        command.run(ConfigServiceRule.callback(result));
        // Waits until the callback stores anything, value or error, so a command that never calls
        // back fails at the await time-out.
        await(() -> result[0] != null);
        return result[0];
    }

    private StandInTv tv(String name) {
        // get() throws when no TV has that name, so a misspelt name fails at once.
        return mTvs.devices().stream().filter(tv -> tv.name.equals(name)).findFirst().get();
    }

    private static DeviceInstance device(String name) {
        // Looks only in the allowed list and matches on mFriendlyName; the result is null before
        // the device is found and after it is dropped.
        return DeviceCache.getInstance().getAllowedDeviceList().stream()
                .filter(device -> name.equals(device.mFriendlyName)).findFirst().orElse(null);
    }

    private static DeviceInstance awaitDevice(String name) {
        await(() -> device(name) != null);
        DeviceInstance device = device(name);
        // A found device must already carry its controller, because the tests call through it
        // right away.
        assertNotNull(device.mDeviceController);
        return device;
    }

    // Discovery's and the controllers' callbacks come on the main looper, which the test runs, its
    // clock keeping up with the real one (for the commands' retries and time-outs).
    private static void await(BooleanSupplier condition) {
        // A twenty-second limit. Each pass advances the looper clock by 20 ms and sleeps 20 ms,
        // keeping the two clocks close so that delayed posts fire at about the right time.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
