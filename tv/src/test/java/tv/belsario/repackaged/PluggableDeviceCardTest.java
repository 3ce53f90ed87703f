/*
 * Drives the device card's plugin path under Robolectric. A card plugin and one layout rule are
 * registered with the shared plugin manager, the card is shown, and emitting the rule's trigger
 * event places the plugin's view under the core card. A Roku is then put into the device cache and
 * made the connected device. JSON event messages fed into its sync client's receive path then
 * reach listeners registered by event name and drive the card's route-based layout. The library
 * must be started before the plugin manager is read, and shared device state is cleared before and
 * after through SmartHandoffTest's helpers.
 */
package tv.belsario.repackaged;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kotlinx.coroutines.flow.MutableSharedFlow;
import kotlinx.coroutines.flow.SharedFlow;
import kotlinx.coroutines.flow.SharedFlowKt;
import tv.belsario.R;
import tv.belsario.api.BelsarioContext;
import tv.belsario.api.RemoteActivity;
import tv.belsario.api.plugin.BelsarioPluginManager;
import tv.belsario.api.plugin.CardPlugin;
import tv.belsario.api.plugin.CardPluginEvent;
import tv.belsario.api.plugin.CardPluginPosition;
import tv.belsario.api.plugin.CardPluginViewType;
import tv.belsario.api.plugin.LayoutAction;
import tv.belsario.api.plugin.LayoutRule;
import tv.belsario.api.session.BelsarioEvent;
import tv.belsario.config.api.ConfigServiceRule;
import tv.belsario.model.controllers.devices.factory.ControllerFactory;
import tv.belsario.model.controllers.services.sync.extensions.BaseSyncClientExtension;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.presentations.cards.implementations.deviceCard.DeviceCardContract;

/**
 * A plugin that the host registers shows in the device card when its rule fires, and the events
 * that the TV app sends reach the handler it registered through the plugin manager; its route
 * lays the card's plugins out, and its UI state reaches the search plugin.
 */
@RunWith(RobolectricTestRunner.class)
public class PluggableDeviceCardTest {

    /**
     * The test calls startLibrary on this rule before it reads the plugin manager or shows any
     * card.
     */
    @ClassRule
    public static final ConfigServiceRule CONFIG_SERVICE = new ConfigServiceRule();

    /** A Roku on 127.0.0.9 as discovery would have cached it. */
    static DeviceInstance foundRoku() {
        DeviceInstance roku = new DeviceInstance();
        // Fills one service entry for each service type that DeviceType.ROKU lists as required,
        // keyed by that type; ECP gets the base control URL and every other required type gets the
        // /apps/ path under it.
        for (ServiceType type : DeviceType.ROKU.getRequiredServices()) {
            SSDPServiceInstance service = new SSDPServiceInstance();
            service.mServiceType = type;
            service.mInternalIP = "127.0.0.9";
            // Each service and the device share one unique ID, and that ID is also the key the
            // device is cached under below.
            service.mBelsarioUniqueID = "uuid:roku-9";
            service.mControlURL = type == ServiceType.ECP ? "http://127.0.0.9:8060/" : "http://127.0.0.9:8060/apps/";
            roku.mServices.put(type, service);
        }
        roku.setDeviceType(DeviceType.ROKU);
        roku.mInternalIP = "127.0.0.9";
        roku.mBelsarioUniqueDeviceID = "uuid:roku-9";
        roku.mStorageDeviceMapId = "uuid:roku-9";
        roku.mFriendlyName = "Living Room";
        roku.setOn();
        // Puts the device straight into the singleton cache's found map, keyed by its unique ID,
        // without going through discovery, then runs updateAllowedDevices on it.
        DeviceCache.getInstance().mFoundDevices.put(roku.mBelsarioUniqueDeviceID, roku);
        DeviceCache.getInstance().updateAllowedDevices(roku);
        return roku;
    }

    @Test
    public void registeredPluginShowsInTheDeviceCardAndGetsItsEvents() throws Exception {
        // Starts the library before anything reads BelsarioContext.
        CONFIG_SERVICE.startLibrary();
        // Drops any device left selected or cached by an earlier test in this JVM, since both live
        // in singletons.
        SmartHandoffTest.clearDevices();
        // With no replay, an event emitted while nothing collects this flow is lost, so the test
        // emits only after the card is shown and the looper idled; the one-slot buffer lets
        // tryEmit succeed without suspending.
        MutableSharedFlow<CardPluginEvent> events = SharedFlowKt.MutableSharedFlow(0, 1, kotlinx.coroutines.channels.BufferOverflow.SUSPEND);
        // A one-slot array lets the anonymous plugin create its view in onShow and the test read
        // that same instance later; getView returns null until onShow has run.
        TextView[] shown = new TextView[1];
        BelsarioPluginManager pluginManager = BelsarioContext.getInstance().getPluginManager();
        // Registers under the id that the layout rule and its second action name; canShow is
        // always true and the event source is the flow above.
        pluginManager.register(new CardPlugin() {
            public String getPluginId() { return "text_plugin"; }
            public boolean canShow() { return true; }
            public boolean hasIME() { return false; }
            public View getView(CardPluginViewType type) { return shown[0]; }
            public View getAnimatableView(CardPluginViewType type) { return shown[0]; }
            public void onShow(Context context) { shown[0] = new TextView(context); }
            public void onHide() { }
            public SharedFlow<CardPluginEvent> getEventsObservable() { return events; }
        });
        // One rule: when OnReadyToShow for text_plugin arrives and the predicate passes (it always
        // does), the core device card goes on top as MINI and the text plugin below it as
        // FULL_MINUS_MINI.
        pluginManager.configure(Collections.singletonList(new LayoutRule("Text plugin ready",
                new CardPluginEvent.OnReadyToShow("text_plugin"), (event, views) -> true,
                Arrays.asList(new LayoutAction("core_device_card", CardPluginViewType.MINI, CardPluginPosition.TOP),
                        new LayoutAction("text_plugin", CardPluginViewType.FULL_MINUS_MINI, CardPluginPosition.BOTTOM)))));

        // Builds a RemoteActivity through create, start and resume before asking the stack manager
        // for the device card; the controller's callbacks are no-ops.
        Robolectric.buildActivity(RemoteActivity.class).setup();
        Fragment card = (Fragment) BelsarioUi.getStackManager().showDeviceCard(new DeviceCardContract.Controller() {
            public void userDidPressDisconnect() { }
            public void cardWasDismissed(Fragment fragment) { }
        });
        // Runs 100 ms of the paused main looper so posted work, such as the fragment transaction,
        // runs before the card's view is looked up.
        SmartHandoffTest.idle(100);
        ViewGroup plugins = card.requireView().findViewById(R.id.vzb_device_card_plugins_container_view);
        events.tryEmit(new CardPluginEvent.OnReadyToShow("text_plugin"));
        SmartHandoffTest.idle(100);
        // Two children in the rule's order: the core card's view first, then at index 1 the
        // TextView that onShow created.
        assertEquals(2, plugins.getChildCount());
        assertSame(shown[0], plugins.getChildAt(1));

        // Caches a Roku, builds its controller, then selects it and marks it screen-connected, so
        // its controller's sync video client exists to take messages.
        DeviceInstance roku = foundRoku();
        roku.mDeviceController = ControllerFactory.create(roku);
        CurrentDeviceModelFactory.getInstance().select(roku);
        CurrentDeviceModelFactory.getInstance().setStateAndDevice(CurrentDeviceModel.DeviceState.SCREEN_CONNECTED, roku);
        SmartHandoffTest.idle(100);
        List<BelsarioEvent> received = new ArrayList<>();
        // The listener is keyed by event name; the message below carries the same name, and its
        // data object arrives as getData().
        pluginManager.registerForEvent("tv.belsario.ratings", received::add);
        ((BaseSyncClientExtension) roku.mDeviceController.getSyncVideoClient()).getBaseClient().onReceive(SyncMessage.fromJSON(
                "{\"name\": \"event\", \"event\": {\"name\": \"tv.belsario.ratings\", \"data\": {\"stars\": 4}}}"));
        SmartHandoffTest.idle(100);
        // received.get(0) throws if nothing arrived within the 100 ms idled, so a missing delivery
        // fails here before the stars value is read.
        assertEquals(4, received.get(0).getData().getInt("stars"));

        // The TV app's route lays the plugins out, and its UI state reaches the search plugin.
        receive(roku, "tv.belsario.route", "{\"route_name\": \"search\"}");
        // The earlier search route has put the search plugin's full view second, and the query
        // from this UI state fills its input.
        receive(roku, "tv.belsario.uistate", "{\"query\": \"batman\"}");
        assertEquals("batman", ((TextView) plugins.getChildAt(1).findViewById(R.id.full_view_search_input)).getText().toString());
        // A content-browsing route replaces the second child with a SimpleDPadPluginFullView.
        receive(roku, "tv.belsario.route", "{\"route_name\": \"content-browsing\"}");
        assertTrue(plugins.getChildAt(1) instanceof SimpleDPadPluginFullView);
        // Resets the selected device and the cache so later tests in this JVM start empty.
        SmartHandoffTest.clearDevices();
    }

    /** The TV app sends that event over the roku's sync channel. */
    private static void receive(DeviceInstance roku, String event, String data) throws Exception {
        ((BaseSyncClientExtension) roku.mDeviceController.getSyncVideoClient()).getBaseClient().onReceive(SyncMessage.fromJSON(
                "{\"name\": \"event\", \"event\": {\"name\": \"" + event + "\", \"data\": " + data + "}}"));
        // Wraps the event name and the raw JSON data text in the sync event envelope and hands it
        // to onReceive directly. It then idles 500 ms so handlers posted to the main looper run
        // before the caller asserts. data is inserted as is, so it must already be a valid JSON
        // value.
        SmartHandoffTest.idle(500);
    }
}
