package tv.belsario.ui.workflows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.belsario.api.BelsarioContext;
import tv.belsario.api.RemoteActivity;
import tv.belsario.config.api.ConfigServiceRule;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.discovery.manager.DiscoveryManager;
import tv.belsario.model.discovery.scanners.TestScanner;
import tv.belsario.model.session.BelsarioStorage;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.presentations.cards.implementations.firstTimeHelp.FirstTimeCardContract;

/**
 * The cast icon's flow, from the host's tap through the cards that RemoteActivity shows, with the
 * program's test devices (test mode's scanner) in the device cache.
 */
@RunWith(RobolectricTestRunner.class)
public class CastIconFlowTest {

    @ClassRule
    public static final ConfigServiceRule CONFIG_SERVICE = new ConfigServiceRule();

    private Activity mHost;
    private RemoteActivity mRemote;

    @Before
    public void startWithTwoDevices() throws InterruptedException {
        BelsarioContext.getInstance().setTestMode(true, false);
        assertEquals("ready", ConfigServiceRule.initSharedContext());
        DiscoveryManager.getInstance().start(RuntimeEnvironment.getApplication());
        TestScanner.getInstance().enableDevices(TestScanner.DEVICE_2, TestScanner.DEVICE_1_WITH_APPINSTALL_PAIRING_CONFIRMAPPINSTALLDELAY);
        DiscoveryManager.getInstance().onConfigFetchSuccess();
        for (int i = 0; i < 500 && DeviceCache.getInstance().getAllowedDeviceCount() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, DeviceCache.getInstance().getAllowedDeviceCount());
        mHost = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopDiscovery() {
        DiscoveryManager.getInstance().uninitScan();
        BelsarioContext.getInstance().setTestMode(false, false);
        BelsarioStorage.setShowWalkThrough(true);
    }

    /** Taps the host's cast icon; the first card starts RemoteActivity. */
    private void tapCastIcon() {
        BelsarioContext.getInstance().getSessionManager().onCastIconClicked(mHost);
        shadowOf(Looper.getMainLooper()).idle();
        if (mRemote == null) {
            Intent intent = shadowOf(mHost).getNextStartedActivity();
            mRemote = Robolectric.buildActivity(RemoteActivity.class, intent).setup().get();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment topCard() {
        return BelsarioUi.getStackManager().getTopFragment();
    }

    @Test
    public void firstTimeHelpShowsOnce() {
        tapCastIcon();
        assertTrue(String.valueOf(topCard()), topCard() instanceof FirstTimeCardContract.View);
    }
}
