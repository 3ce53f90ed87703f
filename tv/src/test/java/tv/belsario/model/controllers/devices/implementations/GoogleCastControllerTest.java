/*
 * Drives a CHROMECAST-typed DeviceController from discovery to playback. A device is registered
 * with CastDevice.addStandIn, GoogleCastScanner finds it, and ConfigServiceRule.awaitDevice
 * returns the resulting DeviceInstance. Each test then launches and connects through the
 * controller and watches the VideoStatusMessage values on its sync video client. The two tests
 * differ in the "method" entry they put into the CHROMECAST config's mSyncInfo. That entry, the
 * registered device, the static scanner field, the discovery queue and the facade's API client
 * outlive a single test, so each finally block resets all of them.
 */
package tv.belsario.model.controllers.devices.implementations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tv.belsario.config.api.ConfigServiceRule.awaitDevice;
import static tv.belsario.config.api.ConfigServiceRule.awaitResult;
import static tv.belsario.config.api.ConfigServiceRule.connection;

import com.google.android.gms.cast.CastDevice;

import java.util.Collections;
import java.util.HashMap;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.belsario.config.api.ConfigServiceRule;
import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.services.sync.base.BaseSyncClient;
import tv.belsario.model.discovery.manager.ServiceDiscoveryQueue;
import tv.belsario.model.discovery.scanners.googlecast.GoogleCastScanner;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.stubs.sync.TvApp;
import tv.belsario.sync.channel.implementations.googlecast.GoogleCastFacade;
import tv.belsario.sync.message.VideoStatusMessage;

@RunWith(RobolectricTestRunner.class)
public class GoogleCastControllerTest {

    /**
     * A class rule, so both tests share the config service it sets up; each test still calls
     * startLibrary itself.
     */
    @ClassRule
    public static final ConfigServiceRule CONFIG_SERVICE = new ConfigServiceRule();

    @Test
    public void aCastDeviceFoundByTheScannerRunsTheAppAndPlaysAVideo() throws Exception {
        CONFIG_SERVICE.startLibrary();
        // Synced over the receiver app's custom channel, which the Cast stand-in's app answers as
        // the sync TV app does.
        ScreenDeviceConfig config = DeviceType.CHROMECAST.getDeviceConfig();
        // The finally block removes this entry again so it does not outlive the test.
        config.mSyncInfo.put("method", "googlecast_custom_channel");
        // The device lists the config's app store id as its only app, and a TvApp on the same
        // address answers for it; "Kitchen" is the friendly name that awaitDevice waits for below.
        CastDevice cast = CastDevice.addStandIn("cast-1", "Kitchen", "Chromecast", "127.0.0.6",
                Collections.singleton(config.mAppStoreId), new TvApp(null, "127.0.0.6", "127.0.0.1"));
        // Initialised before the scanner is created and started; the finally block uninitialises
        // it after stopScan.
        ServiceDiscoveryQueue.init();
        GoogleCastScanner scanner = GoogleCastScanner.create(RuntimeEnvironment.getApplication(), config.mAppStoreId);
        scanner.startScan();
        try {
            // Blocks until discovery has produced a device with this friendly name; the type check
            // confirms that the Cast device was mapped to CHROMECAST.
            DeviceInstance device = awaitDevice("Kitchen");
            assertEquals(DeviceType.CHROMECAST, device.getDeviceType());

            DeviceController controller = device.mDeviceController;
            // A one-element array lets the callback store its result, and awaitResult polls that
            // slot.
            final Object[] connected = new Object[1];
            controller.launchAndConnect(new HashMap<>(), false, connection(connected));
            assertEquals(true, awaitResult(connected));
            // A successful connect must also leave the receiver app running, and the facade
            // reports that app as the running application id.
            assertEquals(config.mAppStoreId, GoogleCastFacade.getInstance().getRunningApplicationId());

            final Object[] playing = new Object[1];
            // The receiver is added before start so the first PLAYING status cannot be missed; any
            // other status is ignored.
            controller.getSyncVideoClient().addReceiver(message -> {
                if (message instanceof VideoStatusMessage
                        && "PLAYING".equals(((VideoStatusMessage) message).getVideoStatus())) {
                    playing[0] = message;
                }
            });
            // Playback starts at 30000 ms, which is why the reported position is checked to be at
            // least 30000.
            controller.getSyncVideoClient().start(new VideoInfo("guid-1", "Title", "http://127.0.0.1/i.png", false), 30000);
            VideoStatusMessage status = (VideoStatusMessage) awaitResult(playing);
            assertEquals("guid-1", status.getGUID());
            assertTrue(status.getVideoPosition() >= 30000);
            assertTrue(GoogleCastFacade.getInstance().isVideoPlaying());
        } finally {
            // Runs even after a failed assertion: the scan stops before the queue is torn down and
            // the device removed, then the facade's client, the config entry and the static
            // scanner are reset for the next test.
            scanner.stopScan();
            ServiceDiscoveryQueue.uninit();
            cast.remove();
            GoogleCastFacade.getInstance().clearGoogleAPIClient();
            config.mSyncInfo.remove("method");
            GoogleCastScanner.googleCastScanner = null;
        }
    }

    @Test
    public void theCastPlayerReportsAStoppedVideoAsInterrupted() throws Exception {
        CONFIG_SERVICE.startLibrary();
        // Synced over Cast's own media channel only.
        ScreenDeviceConfig config = DeviceType.CHROMECAST.getDeviceConfig();
        // Only Cast's own media channel is used here, and no TvApp is given to the device below.
        config.mSyncInfo.put("method", "googlecast");
        CastDevice cast = CastDevice.addStandIn("cast-2", "Hall", "Chromecast", "127.0.0.7",
                Collections.singleton(config.mAppStoreId), null);
        ServiceDiscoveryQueue.init();
        GoogleCastScanner scanner = GoogleCastScanner.create(RuntimeEnvironment.getApplication(), config.mAppStoreId);
        scanner.startScan();
        try {
            DeviceController controller = awaitDevice("Hall").mDeviceController;
            final Object[] connected = new Object[1];
            controller.launchAndConnect(new HashMap<>(), false, connection(connected));
            assertEquals(true, awaitResult(connected));

            final Object[] stopped = new Object[1];
            // Every PLAYING status triggers a stop with the user reason. The first status that is
            // not PLAYING is kept, and later ones are ignored because stopped[0] is no longer
            // null, so the assertion needs that first non-PLAYING status to be INTERRUPTED.
            controller.getSyncVideoClient().addReceiver(message -> {
                if (message instanceof VideoStatusMessage
                        && "PLAYING".equals(((VideoStatusMessage) message).getVideoStatus())) {
                    controller.getSyncVideoClient().stop(null, BaseSyncClient.STOP_VIDEO_REASON_BY_USER);
                } else if (message instanceof VideoStatusMessage && stopped[0] == null
                        && !"PLAYING".equals(((VideoStatusMessage) message).getVideoStatus())) {
                    stopped[0] = ((VideoStatusMessage) message).getVideoStatus();
                }
            });
            // Starts at position 0, because only the sequence of statuses matters here.
            controller.getSyncVideoClient().start(new VideoInfo("guid-2", "Title", "http://127.0.0.1/i.png", false), 0);
            // The stop was sent with STOP_VIDEO_REASON_BY_USER, yet the expected status is
            // INTERRUPTED.
            assertEquals("INTERRUPTED", awaitResult(stopped));
        } finally {
            scanner.stopScan();
            ServiceDiscoveryQueue.uninit();
            cast.remove();
            GoogleCastFacade.getInstance().clearGoogleAPIClient();
            config.mSyncInfo.remove("method");
            GoogleCastScanner.googleCastScanner = null;
        }
    }
}
