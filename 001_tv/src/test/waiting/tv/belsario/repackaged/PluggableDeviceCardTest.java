package tv.belsario.repackaged;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.MutableSharedFlow;
import kotlinx.coroutines.flow.SharedFlow;
import kotlinx.coroutines.flow.SharedFlowKt;
import tv.belsario.R;
import tv.belsario.api.BelsarioContext;
import tv.belsario.api.ISDKInitCallback;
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
import tv.belsario.utils.BelsarioError;

/**
 * A plugin that the host registers shows in the device card when its layout rule fires, and the
 * events that the TV app sends reach the handler it registered through the plugin manager.
 */
@RunWith(RobolectricTestRunner.class)
public class PluggableDeviceCardTest {

    @ClassRule
    public static final ConfigServiceRule CONFIG_SERVICE = new ConfigServiceRule();

    /** Shows a text view wherever the layout puts it. */
    private static class TextPlugin implements CardPlugin {
        final MutableSharedFlow<CardPluginEvent> events = SharedFlowKt.MutableSharedFlow(0, 1, BufferOverflow.SUSPEND);
        TextView view;

        @Override
        public String getPluginId() {
            return "text_plugin";
        }

        @Override
        public boolean canShow() {
            return true;
        }

        @Override
        public boolean hasIME() {
            return false;
        }

        @Override
        public View getView(CardPluginViewType viewType) {
            return view;
        }

        @Override
        public View getAnimatableView(CardPluginViewType viewType) {
            return view;
        }

        @Override
        public void onShow(Context activityContext) {
            view = new TextView(activityContext);
            view.setText("Text plugin");
        }

        @Override
        public void onHide() {
        }

        @Override
        public SharedFlow<CardPluginEvent> getEventsObservable() {
            return events;
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** A Roku of the demo config, connected, with the controller the program builds for it. */
    private static DeviceInstance connectRoku() {
        DeviceInstance roku = new DeviceInstance();
        SSDPServiceInstance ecp = new SSDPServiceInstance();
        ecp.mServiceType = ServiceType.ROKU_ECP;
        ecp.mInternalIP = "127.0.0.9";
        ecp.mBelsarioUniqueID = "uuid:roku";
        roku.mServices.put(ServiceType.ROKU_ECP, ecp);
        roku.setDeviceType(DeviceType.ROKU);
        roku.mInternalIP = "127.0.0.9";
        roku.mBelsarioUniqueDeviceID = "uuid:roku";
        roku.mFriendlyName = "Living Room";
        roku.mDeviceController = ControllerFactory.create(roku);
        DeviceCache.getInstance().updateAllowedDevices(roku);
        CurrentDeviceModelFactory.getInstance().select(roku);
        CurrentDeviceModelFactory.getInstance().setStateAndDevice(CurrentDeviceModel.DeviceState.SCREEN_CONNECTED, roku);
        idle();
        return roku;
    }

    @Test
    public void registeredPluginShowsInTheDeviceCardAndGetsItsEvents() throws Exception {
        Object[] ready = new Object[1];
        BelsarioContext.getInstance().init(RuntimeEnvironment.getApplication(), "demo-app", new ISDKInitCallback<Void>() {
            @Override
            public void onSuccess() {
                ready[0] = "ready";
            }

            @Override
            public void onFailure(BelsarioError error) {
                ready[0] = error;
            }
        });
        assertEquals("ready", ConfigServiceRule.awaitResult(ready));

        BelsarioPluginManager pluginManager = BelsarioContext.getInstance().getPluginManager();
        TextPlugin plugin = new TextPlugin();
        pluginManager.register(plugin);
        pluginManager.configure(Collections.singletonList(new LayoutRule("Text plugin ready",
                new CardPluginEvent.OnReadyToShow("text_plugin"), (event, views) -> true,
                Arrays.asList(new LayoutAction("core_device_card", CardPluginViewType.MINI, CardPluginPosition.TOP),
                        new LayoutAction("text_plugin", CardPluginViewType.FULL_MINUS_MINI, CardPluginPosition.BOTTOM)))));

        RemoteActivity activity = Robolectric.buildActivity(RemoteActivity.class).setup().get();
        DeviceCardContract.View card = BelsarioUi.getStackManager().showDeviceCard(new DeviceCardContract.Controller() {
            @Override
            public void userDidPressDisconnect() {
            }

            @Override
            public void cardWasDismissed(Fragment fragment) {
            }
        });
        idle();
        ViewGroup plugins = ((Fragment) card).requireView().findViewById(R.id.vzb_device_card_plugins_container_view);
        assertEquals(1, plugins.getChildCount());
        assertTrue(plugins.getChildAt(0) instanceof DeviceStatusLayout);

        assertTrue(plugin.events.tryEmit(new CardPluginEvent.OnReadyToShow("text_plugin")));
        idle();
        assertEquals(2, plugins.getChildCount());
        assertTrue(plugins.getChildAt(0) instanceof DeviceStatusMiniLayout);
        assertSame(plugin.view, plugins.getChildAt(1));

        DeviceInstance roku = connectRoku();
        List<BelsarioEvent> received = new ArrayList<>();
        pluginManager.registerForEvent("tv.belsario.ratings", received::add);
        ((BaseSyncClientExtension) roku.mDeviceController.getSyncVideoClient()).getBaseClient().onReceive(SyncMessage.fromJSON(
                "{\"name\": \"event\", \"event\": {\"name\": \"tv.belsario.ratings\", \"data\": {\"stars\": 4}}}"));
        idle();
        assertEquals(1, received.size());
        assertEquals(4, received.get(0).getData().getInt("stars"));
        assertNotNull(activity);
    }
}
