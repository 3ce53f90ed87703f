package tv.belsario.config.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.belsario.environment.ServiceAddresses;
import tv.belsario.stubs.config.ConfigService;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {

    private static final ConfigService SERVICE = new ConfigService();

    @BeforeClass
    public static void startService() throws Exception {
        System.setProperty(ServiceAddresses.CONFIG_SERVICE, SERVICE.start());
    }

    @AfterClass
    public static void stopService() {
        SERVICE.stop();
        System.clearProperty(ServiceAddresses.CONFIG_SERVICE);
    }

    /** Fetches and returns what the fetch callback got: the SDK mode or the error. */
    private static Object fetch(ConfigManager manager, String appId) throws InterruptedException {
        final Object[] result = new Object[1];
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
        for (int i = 0; i < 1000 && result[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }

    @Test
    public void fetchByAppIdAnswersScreenDevicesAndFeatures() throws Exception {
        ConfigManager manager = new ConfigManager();

        assertEquals(SDKMode.ACTIVE, fetch(manager, "demo-app"));
        ScreenDeviceConfig roku = manager.getScreenDeviceConfig("roku");
        assertEquals("12345", roku.mDialName);
        assertEquals("ecpanddial", roku.mAppStatusMethod);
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
