/*
 * Checks that HomeDiscoveryAndroidImpl lists only the DeviceCache devices that the fetched config
 * allows, and that it notifies its listener when the cache changes. The test starts the library,
 * then swaps in a fresh DeviceCache through setInstance. tearDown restores the shared instance
 * that was captured when the test object was built, so later tests see the original cache. The
 * listener is added and subscribed before any device goes into the cache.
 */
package tv.belsario.homeos;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.List;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.belsario.api.session.model.device.BelsarioDevice;
import tv.belsario.api.session.model.device.BelsarioDeviceType;
import tv.belsario.config.api.ConfigServiceRule;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;

@RunWith(RobolectricTestRunner.class)
public class HomeDiscoveryAndroidImplTest {

    @ClassRule
    public static final ConfigServiceRule CONFIG_SERVICE = new ConfigServiceRule();

    /**
     * Captured when the test object is constructed, before the test swaps in its own cache, so
     * tearDown can put it back.
     */
    private final DeviceCache mSharedCache = DeviceCache.sInstance;

    @After
    public void tearDown() {
        DeviceCache.setInstance(mSharedCache);
    }

    @Test
    public void listsTheAllowedDevicesOfTheCacheAndTellsOfChanges() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        CONFIG_SERVICE.startLibrary();
        DeviceCache cache = new DeviceCache();
        DeviceCache.setInstance(cache);

        HomeDiscoveryAndroidImpl discovery = new HomeDiscoveryAndroidImpl(application);
        final Object[] changed = new Object[1];
        discovery.addDiscoveryListener(() -> changed[0] = true);
        discovery.subscribe();
        // The config allows Roku players, not Apple TVs.
        cache.updateAllowedDevices(device("roku-1", "Living Room", DeviceType.ROKU));
        // Both devices go into the cache, yet getDevices returns one entry, so the size of 1 shows
        // that the second type was filtered out by the config.
        cache.updateAllowedDevices(device("appletv-1", "Den", DeviceType.APPLETV));
        assertEquals(true, ConfigServiceRule.awaitResult(changed));
        discovery.unsubscribe();

        List<BelsarioDevice> devices = discovery.getDevices();
        assertEquals(1, devices.size());
        assertEquals("roku-1", devices.get(0).getDeviceId());
        assertEquals("Living Room", devices.get(0).getFriendlyName());
        assertEquals(BelsarioDeviceType.ROKU, devices.get(0).getDeviceType());
    }

    /**
     * Builds a cache entry marked on, with the id, storage map id and name that the assertions
     * read back through BelsarioDevice.
     */
    private static DeviceInstance device(String id, String name, DeviceType type) {
        DeviceInstance device = new DeviceInstance();
        device.mBelsarioUniqueDeviceID = id;
        device.mStorageDeviceMapId = "SMI_" + id; // as discovery sets it
        device.mFriendlyName = name;
        device.setDeviceType(type);
        device.setOn();
        return device;
    }
}
