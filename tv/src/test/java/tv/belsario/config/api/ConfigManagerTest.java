/*
 * Tests ConfigManager against the ConfigService that the class rule starts, fetching by app id and
 * then reading screen-device and feature values from the result. The fetch helper registers a
 * callback before calling fetchConfig, and the outcome lands in a one-element array that
 * awaitResult waits on by running the main looper. An unknown app id answers an error and leaves
 * the manager in NO_CONFIG_MODE, and reading a device config before any fetch throws
 * ConfigDBException.
 */
package tv.belsario.config.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {

    @ClassRule
    public static final ConfigServiceRule CONFIG_SERVICE = new ConfigServiceRule();

    /** Fetches and returns what the fetch callback got: the SDK mode or the error. */
    private static Object fetch(ConfigManager manager, String appId) throws InterruptedException {
        final Object[] result = new Object[1];
        // Registered before fetchConfig is called, so the callback is already in place when that
        // fetch answers.
        manager.addConfigFetchCallback(new ICommandCallback<SDKMode>() {
            @Override
            public void onSuccess(SDKMode mode) {
                result[0] = mode;
            }

            @Override
            public void onFailure(BelsarioError error) {
                result[0] = error;
            }
        });
        manager.fetchConfig(appId);
        return ConfigServiceRule.awaitResult(result);
    }

    @Test
    public void fetchByAppIdAnswersScreenDevicesAndFeatures() throws Exception {
        ConfigManager manager = new ConfigManager();

        assertEquals(SDKMode.ACTIVE, fetch(manager, "demo-app"));
        ScreenDeviceConfig roku = manager.getScreenDeviceConfig("roku");
        assertEquals("12345", roku.mDialName);
        assertEquals("ecpanddial", roku.mAppStatusMethod);
        // The default passed is false, so this assertion passes only if the fetched config itself
        // sets the flag to true.
        assertTrue(manager.getFeatureBooleanConfig("discoveryModule.scanners.ssdp.shouldSearchForECP", false));
        assertEquals("127.0.0.1", manager.getExternalIPV4Address());
    }

    @Test
    public void unknownAppIdLeavesNoConfig() throws Exception {
        ConfigManager manager = new ConfigManager();

        assertTrue(fetch(manager, "unknown-app") instanceof BelsarioError);
        assertEquals(ConfigMode.NO_CONFIG_MODE, manager.getConfigMode());
        assertFalse(manager.isActiveMode());
    }

    @Test(expected = ConfigDBException.class)
    public void getterBeforeFetchThrows() throws Exception {
        new ConfigManager().getScreenDeviceConfig("roku");
    }
}
