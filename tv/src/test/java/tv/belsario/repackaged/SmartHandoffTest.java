/*
 * Runs the smart-help handoff flow against a sync relay and a one-Roku device list served by
 * StandIns, both started in-process. It then checks the offered TV, the app launch on it and the
 * session state. The relay's URL goes into the SYNC_SERVICE system property and is given to
 * StandIns as well. The class also holds the looper-idling and device-clearing helpers that
 * PluggableDeviceCardTest reuses. Every service started and every global set is stopped or reset
 * in the finally block, the relay and its property last.
 */
package tv.belsario.repackaged;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import tv.belsario.R;
import tv.belsario.api.RemoteActivity;
import tv.belsario.api.SmartHandoffContext;
import tv.belsario.api.SmartHelpOptions;
import tv.belsario.api.session.BelsarioHandoffSessionManager;
import tv.belsario.api.session.HandoffSessionState;
import tv.belsario.config.api.ConfigServiceRule;
import tv.belsario.environment.Environment;
import tv.belsario.environment.ServiceAddresses;
import tv.belsario.environment.net.NetworkManager;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.stubs.sync.SyncRelay;
import tv.belsario.stubs.tv.StandInTv;
import tv.belsario.stubs.tv.StandIns;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.presentations.views.SmartHandoffView;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

/**
 * Smart help with the handoff subflow offers the demo config's handoff app ("kids") on the Roku it
 * names; picking that TV launches the handoff app there, and the handoff session manager reports the
 * connected session with the app's campaign.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartHandoffTest {

    @ClassRule
    public static final ConfigServiceRule CONFIG_SERVICE = new ConfigServiceRule();

    /**
     * Advances Robolectric's paused main looper by ms of fake time, running every task due in that
     * window; the real thread does not sleep.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Resets the two singletons that outlive a test within one JVM: the current device selection
     * first, then the device cache.
     */
    static void clearDevices() {
        CurrentDeviceModelFactory.getInstance().deselect(false);
        DeviceCache.getInstance().testClear();
    }

    @Test
    public void handoffCardOffersTheConfiguredTvAndTheSessionReportsTheHandoff() throws Exception {
        SyncRelay relay = new SyncRelay();
        // start returns the URL that both the system property and StandIns are given.
        String relayUrl = relay.start();
        System.setProperty(ServiceAddresses.SYNC_SERVICE, relayUrl);
        // One ROKU named Living Room listing two apps; the test later expects the second, 67890,
        // to be running, and this single device is the one fetched as devices().get(0).
        StandIns standIns = StandIns.start(new StringReader("[{\"type\": \"ROKU\", \"name\": \"Living Room\","
                + " \"address\": \"127.0.0.9\", \"apps\": [\"12345\", \"67890\"]}]"), relayUrl, "127.0.0.1");
        // Reflection on NetworkManager's private mConnected flag: made accessible once, set after
        // the library starts and reset in finally.
        Field connected = NetworkManager.class.getDeclaredField("mConnected");
        connected.setAccessible(true);
        try {
            CONFIG_SERVICE.startLibrary();
            CurrentDeviceModelFactory.getInstance().deselect(false);
            // Fails unless ConfigServiceRule.awaitDevice yields a device named Living Room.
            assertNotNull(ConfigServiceRule.awaitDevice("Living Room"));
            // The phone is on the TV's local network (Robolectric's default network is mobile).
            connected.set(Environment.getNetworkManager(), true);
            BelsarioHandoffSessionManager handoff = new BelsarioHandoffSessionManager(RuntimeEnvironment.getApplication());
            List<Integer> states = new ArrayList<>();
            // Records each state the manager reports, so the polling loop below can stop as soon
            // as CONNECTED appears.
            handoff.addSessionStateListener(states::add);

            FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            // The monitor follows the first application of the JVM only; this test's may be another.
            AppStateMonitor.getInstance().onActivityResumed(host);
            SmartHelpOptions options = new SmartHelpOptions();
            // Enables only the handoff subflow and names the handoff app "kids"; smartHelp is
            // started from the plain host activity.
            options.enabledSubflows = SmartHelpOptions.SMART_HANDOFF;
            options.smartHandoffContext = new SmartHandoffContext("kids");
            BelsarioUi.getWorkflowManager().getEntryPointManager().smartHelp(options, host);
            // Gives the flow 3 s of looper time; it starts the cards activity by Intent, which
            // Robolectric records instead of launching.
            idle(3000);
            Intent cards = shadowOf(host).getNextStartedActivity();
            assertNotNull(cards);
            // The recorded Intent is used to build and resume the RemoteActivity by hand.
            RemoteActivity remote = Robolectric.buildActivity(RemoteActivity.class, cards).setup().get();
            idle(500);

            Fragment card = remote.getSupportFragmentManager().findFragmentById(R.id.vzb_fragment_container);
            assertTrue(String.valueOf(card), card instanceof SmartHandoffCardFragment);
            SmartHandoffView view = card.requireView().findViewById(R.id.vzb_smart_handoff_view);
            ListView list = view.getDeviceListView().mListView;
            // Exactly one TV is offered, and it is the cached Living Room device.
            assertEquals(1, list.getAdapter().getCount());
            SmartHandoffDevice offered = (SmartHandoffDevice) list.getAdapter().getItem(0);
            assertEquals("Living Room", offered.mFriendlyName);

            // Clicks row 0 through the ListView's item-click path, as a tap on that row would.
            list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
            StandInTv tv = standIns.devices().get(0);
            // Polls up to 100 rounds of 100 ms real sleep, which gives other threads such as the
            // relay time to work, followed by 100 ms of looper time. It leaves as soon as
            // CONNECTED is recorded, so the wait is capped at about 10 s.
            for (int i = 0; i < 100 && !states.contains(HandoffSessionState.CONNECTED); i++) {
                Thread.sleep(100);
                idle(100);
            }
            // The second app in the device's list is running on the only device StandIns serves.
            assertTrue(tv.isRunning("67890"));
            assertEquals(HandoffSessionState.CONNECTED, handoff.getSessionState());
            // The campaign id is read from the current session's campaign info.
            assertEquals("kids-spring", handoff.getCurrentSession().getCampaignInfo().getCampaignId());
        } finally {
            // Clears the network flag first, then devices, then StandIns and the relay, and
            // finally the property the relay's URL was written to.
            connected.set(Environment.getNetworkManager(), false);
            clearDevices();
            standIns.stop();
            relay.stop();
            System.clearProperty(ServiceAddresses.SYNC_SERVICE);
        }
    }
}
