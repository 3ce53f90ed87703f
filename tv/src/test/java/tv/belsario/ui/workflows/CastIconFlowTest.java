/*
 * Runs the cast icon flow end to end. Setup turns on test mode, enables two scanner devices,
 * starts the library and waits until the device cache lists both. Each test taps the host
 * activity's cast icon, builds the RemoteActivity the tap starts and inspects the fragment on top
 * of the UI stack, advancing simulated time where the workflow has timed steps. The singletons
 * carry state from test to test, so teardown closes open cards, deselects the device, stops
 * discovery and waits for an empty cache. It then restores test mode, the walkthrough flag and the
 * default layout.
 */
package tv.belsario.ui.workflows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import tv.belsario.R;
import tv.belsario.api.BelsarioContext;
import tv.belsario.api.LayoutsConfig;
import tv.belsario.api.RemoteActivity;
import tv.belsario.config.api.ConfigServiceRule;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.discovery.manager.DiscoveryManager;
import tv.belsario.model.discovery.scanners.TestScanner;
import tv.belsario.model.session.BelsarioStorage;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.ui.presentations.cards.implementations.player.PlayerCardContract;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.presentations.cards.implementations.deviceCard.DeviceCardContract;
import tv.belsario.ui.presentations.cards.implementations.deviceSelection.DeviceSelectionCardContract;
import tv.belsario.ui.presentations.cards.implementations.firstTimeHelp.FirstTimeCardContract;
import tv.belsario.ui.presentations.cards.implementations.pairing.PairingCardContract;
import tv.belsario.ui.presentations.views.DeviceListView;
import tv.belsario.ui.workflows.common.entryPoint.EntryPointManager;
import tv.belsario.ui.workflows.states.types.BaseStateManager;

/**
 * The cast icon's flow, from the host's tap through the cards that RemoteActivity shows, with the
 * program's test devices (test mode's scanner) in the device cache.
 */
@RunWith(RobolectricTestRunner.class)
public class CastIconFlowTest {

    /**
     * Shared for the class; setup starts the library through it once the test devices are enabled.
     */
    @ClassRule
    public static final ConfigServiceRule CONFIG_SERVICE = new ConfigServiceRule();

    /**
     * The plain activity whose cast icon each test taps.
     */
    private Activity mHost;
    /**
     * Controller of the RemoteActivity started by the latest tap, or null when none is open.
     */
    private ActivityController<RemoteActivity> mRemote;

    /** Runs the main looper until the device cache lists that many devices (at most 5 s). */
    private static void awaitDevices(int count) throws InterruptedException {
        // 500 tries of 10 ms give the 5 s limit. The assertion after the loop reports the count
        // actually reached.
        for (int i = 0; i < 500 && DeviceCache.getInstance().getAllowedDeviceCount() != count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, DeviceCache.getInstance().getAllowedDeviceCount());
    }

    @Before
    public void startWithTwoDevices() throws Exception {
        // Order matters: test mode first, then the two scanner devices, then the library start,
        // then a wait for both in the cache.
        BelsarioContext.getInstance().setTestMode(true, false);
        TestScanner.getInstance().enableDevices(TestScanner.DEVICE_2, TestScanner.DEVICE_1_WITH_APPINSTALL_PAIRING_CONFIRMAPPINSTALLDELAY);
        CONFIG_SERVICE.startLibrary();
        awaitDevices(2);
        // Turned off so a tap goes straight to device selection; the first-time help tests switch
        // it back on.
        BelsarioStorage.setShowWalkThrough(false);
        mHost = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopDiscovery() throws InterruptedException {
        // A RemoteActivity still open is closed the way a user would close it; one already
        // finishing is only destroyed.
        if (mRemote != null && !mRemote.get().isFinishing()) {
            dismissCards();
        } else if (mRemote != null) {
            mRemote.destroy();
        }
        CurrentDeviceModelFactory.getInstance().deselect();
        DiscoveryManager.getInstance().uninitScan();
        // Waits for the cache to empty so the next test's wait for two devices starts from zero.
        awaitDevices(0);
        BelsarioContext.getInstance().setTestMode(false, false);
        BelsarioStorage.setShowWalkThrough(true);
        // Puts back the default layout config, which a test may have replaced.
        BelsarioUi.updateConfig(LayoutsConfig.getDefaultLayoutForBelsarioFutura());
    }

    /** Taps the host's cast icon; the first card starts RemoteActivity. */
    private void tapCastIcon() {
        // A RemoteActivity left finishing by an earlier flow is destroyed first, so this tap can
        // build a fresh one.
        if (mRemote != null && mRemote.get().isFinishing()) {
            mRemote.destroy();
            mRemote = null;
        }
        BelsarioContext.getInstance().getSessionManager().onCastIconClicked(mHost);
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(mHost).getNextStartedActivity();
        // When the tap starts no new activity, the current controller stays in use.
        if (intent != null) {
            mRemote = Robolectric.buildActivity(RemoteActivity.class, intent).setup();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user closes the cards with the action bar's dismiss item. */
    private void dismissCards() {
        // The dismiss item must leave the activity finishing; only then is it destroyed and the
        // field cleared.
        shadowOf(mRemote.get()).clickMenuItem(R.id.menu_item_dismiss);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mRemote.get().isFinishing());
        mRemote.destroy();
        mRemote = null;
    }

    private Fragment topCard() {
        return BelsarioUi.getStackManager().getTopFragment();
    }

    /** The first view of that class in the tree, depth first. */
    private static <T> T find(View view, Class<T> viewClass) {
        if (viewClass.isInstance(view)) {
            return viewClass.cast(view);
        }
        // Children are searched in order, and only when the view is a group; a leaf that does not
        // match returns null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), viewClass);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The names the device selection card lists; the user taps the one named, if any. */
    private List<String> deviceSelection(String tap) {
        // The top card's string form is the failure message, naming the card shown instead.
        assertTrue(String.valueOf(topCard()), topCard() instanceof DeviceSelectionCardContract.View);
        ListView list = find(topCard().getView(), DeviceListView.class).mListView;
        List<String> names = new ArrayList<>();
        // Names come from the adapter, not from child views, so no layout pass is needed.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String name = ((DeviceInstance) list.getAdapter().getItem(i)).mFriendlyName;
            names.add(name);
            if (name.equals(tap)) {
                // Clicks by position with a null view. The loop goes on after a click, so the full
                // name list is still returned.
                list.performItemClick(null, i, i);
            }
        }
        // One idle lets the result of a click reach the stack before the caller checks the top
        // card.
        shadowOf(Looper.getMainLooper()).idle();
        return names;
    }

    @Test
    public void castIconListsBothDevices() {
        tapCastIcon();
        // Device 2 is listed before the pairing device.
        assertEquals(Arrays.asList("Device 2", "TEST DEVICE PAIRING"), deviceSelection(null));
    }

    @Test
    public void firstTimeHelpShowsOnce() {
        BelsarioStorage.setShowWalkThrough(true);
        tapCastIcon();
        // With the walkthrough on, first-time help is the first card, and its finish button leads
        // to device selection.
        assertTrue(String.valueOf(topCard()), topCard() instanceof FirstTimeCardContract.View);
        topCard().getView().findViewById(R.id.vzb_welcomePage2_finishButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        deviceSelection(null);
        dismissCards();

        // deviceSelection asserts that its card is on top, so this second tap must skip the help.
        tapCastIcon();
        deviceSelection(null);
    }

    @Test
    public void classicFirstTimeHelpLeadsToDeviceSelection() {
        // Switches to the classic workflow and the classic help card before the tap.
        BelsarioContext.getInstance().setLayoutsConfig(new LayoutsConfig()
                .setWorkflowType(LayoutsConfig.WorkflowType.CLASSIC).setFirstTimeHelpCardType(LayoutsConfig.CardType.CLASSIC));
        BelsarioStorage.setShowWalkThrough(true);
        tapCastIcon();
        assertTrue(String.valueOf(topCard()), topCard() instanceof FirstTimeCardContract.View);
        topCard().getView().findViewById(R.id.vzb_welcomePage2_finishButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Device 2", "TEST DEVICE PAIRING"), deviceSelection(null));
    }

    @Test
    public void dismissingTheCardUnwindsTheWorkflow() {
        tapCastIcon();
        // Captures the entry point this tap created so its state can be read after the cards
        // close.
        EntryPointManager root = BelsarioUi.getWorkflowManager().getLastCreatedEntryPointManager();
        dismissCards();
        // Dismissing the cards must drive that entry point's sub-state to FINISHED.
        assertEquals(BaseStateManager.State.FINISHED, root.subState);
    }

    @Test
    public void choosingThePairingDeviceShowsThePairingCard() {
        tapCastIcon();
        deviceSelection("TEST DEVICE PAIRING");
        // Advances simulated time by five seconds so the timed steps of this device can run before
        // the pairing card is checked.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(String.valueOf(topCard()), topCard() instanceof PairingCardContract.View);
    }

    @Test
    public void choosingADeviceConnectsItThenTheCastIconShowsItsPlayer() throws Exception {
        tapCastIcon();
        deviceSelection("Device 2");
        // One simulated second is enough for the device card to be on top.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(String.valueOf(topCard()), topCard() instanceof DeviceCardContract.View);
        // The test device launches its app, then connects, 5 s each.
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
        // Twelve seconds exceed the two 5 s steps, after which Device 2 is the connected screen.
        DeviceInstance tv = CurrentDeviceModelFactory.getInstance().getConnectedScreenDevice();
        assertEquals("Device 2", tv.mFriendlyName);

        // The TV reports the video it plays; the cast icon then shows its player.
        tv.mDeviceController.mSyncVideoClient.onReceive(SyncMessage.fromJSON(
                "{\"name\": \"vstatus\", \"vinfo\": {\"id\": \"guid-1\"}, \"vinfoext\": {\"title\": \"Big Buck Bunny\"},"
                        + " \"vstatus\": {\"id\": \"guid-1\", \"st\": \"PLAYING\", \"du\": 600000, \"po\": 1000}}"));
        // The message reports PLAYING with du 600000 and po 1000, so this tap opens the player
        // card rather than the device card.
        tapCastIcon();
        assertTrue(String.valueOf(topCard()), topCard() instanceof PlayerCardContract.View);
    }

    @Test
    public void theDeviceCardEndsOnceALaunchOnlyAppIsLaunchedOrTheTvDrops() {
        CurrentDeviceModel model = CurrentDeviceModelFactory.getInstance();
        tapCastIcon();
        deviceSelection("Device 2");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Where the device's app setup mode does not connect, the launch is all.
        model.setStateAndDevice(CurrentDeviceModel.DeviceState.SCREEN_APP_LAUNCH_COMPLETED, model.getSelectedDevice());
        // Three simulated seconds after the launch-completed state let the flow deselect the
        // device and finish RemoteActivity.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(model.getSelectedDevice());
        assertTrue(mRemote.get().isFinishing());

        tapCastIcon();
        deviceSelection("Device 2");
        // Fifteen seconds cover the launch and connect steps, leaving the device connected.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        tapCastIcon();
        // With the TV connected and no video reported, the tap shows its device card.
        assertTrue(String.valueOf(topCard()), topCard() instanceof DeviceCardContract.View);
        // The TV drops: the model falls back to the phone.
        model.setStateAndDevice(CurrentDeviceModel.DeviceState.DISCONNECTED, null);
        // A plain idle is enough: the drop closes RemoteActivity without any simulated time
        // passing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mRemote.get().isFinishing());
    }
}
