/*
 * Drives BelsarioSessionManager through CurrentDeviceModel, against StandIns devices and a
 * SyncRelay on loopback. setUp starts the library and swaps in a fresh DeviceCache. It then starts
 * the relay, publishes its address through a system property, starts StandIns from a JSON list
 * holding one ROKU, and registers a listener that records session states. Each test connects
 * through connect(), then acts and waits with ConfigServiceRule.awaitResult on a one-element array
 * that a listener fills. tearDown deselects first and then restores the shared cache and the
 * static models.
 */
package tv.belsario.api.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.belsario.api.BelsarioContext;
import tv.belsario.api.VideoTrackInfo;
import tv.belsario.config.api.ConfigServiceRule;
import tv.belsario.core.VideoInfo;
import tv.belsario.environment.ServiceAddresses;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.stubs.dial.DialTv;
import tv.belsario.stubs.roku.RokuTv;
import tv.belsario.stubs.sync.SyncRelay;
import tv.belsario.stubs.tv.StandIns;
import tv.belsario.ui.workflows.common.postDeviceSelection.playVideoOnTV.PlayerCardManager;

/**
 * The host's session over a stand-in Roku that the user selects and connects to, as the device
 * selection card does.
 */
@RunWith(RobolectricTestRunner.class)
public class BelsarioSessionManagerTest {

    @ClassRule
    public static final ConfigServiceRule CONFIG_SERVICE = new ConfigServiceRule();

    /**
     * The same address serves the ROKU started by StandIns and the control URLs built by roku(),
     * so the session reaches that device.
     */
    private static final String ADDRESS = "127.0.0.7";

    private final SyncRelay mRelay = new SyncRelay();
    private StandIns mStandIns;
    /**
     * Kept so that tearDown can put the shared cache back after setUp replaces it.
     */
    private final DeviceCache mSharedCache = DeviceCache.sInstance;
    private BelsarioSessionManager mSessionManager;
    /**
     * Each session state heard since connect() last cleared the list.
     */
    private final List<Integer> mHeard = new ArrayList<>();
    private final Object[] mConnected = new Object[1];
    /**
     * mConnected[0] becomes true only on state 4, and any later state sets it back to null.
     */
    private final SessionStateListener mListener = newState -> {
        mHeard.add(newState);
        mConnected[0] = newState == 4 ? true : null;
    };

    @Before
    public void setUp() throws Exception {
        CONFIG_SERVICE.startLibrary();
        // A fresh cache, so devices left by other tests are not present.
        DeviceCache.setInstance(new DeviceCache());
        String relay = mRelay.start();
        // Published before StandIns and the session manager start, so both use this relay.
        System.setProperty(ServiceAddresses.SYNC_SERVICE, relay);
        // The TV app joins channel ext_ip:int_ip; the config service gives the phone 127.0.0.1 as ext_ip.
        mStandIns = StandIns.start(new StringReader("[{\"type\": \"ROKU\", \"name\": \"Living Room\", \"address\": \""
                + ADDRESS + "\", \"apps\": [\"12345\"]}]"), relay, "127.0.0.1");
        mSessionManager = BelsarioContext.getInstance().getSessionManager();
        mSessionManager.addSessionStateListener(mListener);
    }

    @After
    public void tearDown() throws Exception {
        // Deselecting comes first, and idle lets the session wind down while the relay and the
        // device are still running.
        CurrentDeviceModelFactory.getInstance().deselect();
        idle();
        // When setUp failed before the session manager was set, mStandIns may be unset as well, so
        // both steps are skipped.
        if (mSessionManager != null) {
            mSessionManager.removeSessionStateListener(mListener);
            mStandIns.stop();
        }
        // Clears the static models, so the next test builds new ones.
        CurrentDeviceModelFactory.setInstance(null);
        CurrentVideoModel.currentVideoModel = null;
        DeviceCache.setInstance(mSharedCache);
        mRelay.stop();
        System.clearProperty(ServiceAddresses.SYNC_SERVICE);
    }

    /** The Roku as discovery leaves it in the cache: its ECP and DIAL services, and its controller. */
    private static DeviceInstance roku() {
        DeviceInstance device = new DeviceInstance();
        for (ServiceType type : new ServiceType[] {ServiceType.ECP, ServiceType.DIAL}) {
            SSDPServiceInstance service = new SSDPServiceInstance();
            service.mServiceType = type;
            service.mInternalIP = ADDRESS;
            // Both services use RokuTv.PORT: ECP takes the root path and DIAL takes the
            // DialTv.APPS path.
            service.mControlURL = "http://" + ADDRESS + ":" + RokuTv.PORT + (type == ServiceType.DIAL ? DialTv.APPS : "/");
            device.mServices.put(type, service);
        }
        device.setDeviceType(DeviceType.ROKU);
        device.mInternalIP = ADDRESS;
        device.mFriendlyName = "Living Room";
        device.mBelsarioUniqueDeviceID = "roku-7";
        device.mStorageDeviceMapId = "SMI_roku-7";
        device.setOn();
        device.setController();
        return device;
    }

    private DeviceInstance connect() throws InterruptedException {
        return connect(false);
    }

    /** Puts the Roku in the cache, selects it and launches (or reconnects) and connects to its app. */
    private DeviceInstance connect(boolean reconnect) throws InterruptedException {
        DeviceInstance device = roku();
        // Puts the device in the cache, and idle lets the session manager react before state 2 is
        // checked.
        DeviceCache.getInstance().updateAllowedDevices(device);
        idle();
        assertEquals(2, mSessionManager.getSessionState());
        // Cleared, so mHeard holds only the states heard after selection.
        mHeard.clear();
        CurrentDeviceModel deviceModel = CurrentDeviceModelFactory.getInstance();
        deviceModel.select(device);
        // With reconnect set to true, the call asks to join the app already running rather than
        // launch it.
        deviceModel.launchAndConnect(device, reconnect);
        // Blocks until the listener has heard state 4.
        assertEquals(true, ConfigServiceRule.awaitResult(mConnected));
        return device;
    }

    private static void idle() throws InterruptedException {
        // The sleep gives background threads time to post their work before idle runs the main
        // looper.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aDeviceSelectedAndConnectedMovesTheSessionFromNotConnectedThroughConnectingToConnected() throws Exception {
        DeviceInstance device = connect();

        // After selection exactly 3 and then 4 were heard, with no other states.
        assertEquals(Arrays.asList(3, 4), mHeard);
        BelsarioSession session = mSessionManager.getCurrentSession();
        assertNotNull(session);
        // The session's screen takes its name from the device's friendly name.
        assertEquals(device.mFriendlyName, session.getBelsarioScreen().getScreenInfo().getFriendlyName());
    }

    @Test
    public void aReconnectToTheTvAppStillRunningIsToldAsAReconnect() throws Exception {
        // App 12345 is launched on the device before connecting, so it is already running when
        // connect(true) joins it.
        mStandIns.devices().get(0).launchApp("12345", Collections.<String, String>emptyMap());
        connect(true);

        assertEquals(true, CurrentDeviceModelFactory.getInstance().getDidReconnect());
    }

    @Test
    public void playAndPauseOnTheSessionsVideoClientReachTheScreen() throws Exception {
        DeviceInstance device = connect();
        VideoClient videoClient = mSessionManager.getCurrentSession().getVideoClient();
        // Playback is started from the device controller's sync client, and the host's VideoClient
        // must hear state 2.
        awaitPlayerState(videoClient, 2, () -> device.mDeviceController.getSyncVideoClient()
                .start(new VideoInfo("guid-1", "Title", "http://127.0.0.1/image.png", false), 0));

        // Each step waits for its own state before the next begins, so pause and play cannot
        // overlap.
        awaitPlayerState(videoClient, 3, videoClient::pause);
        awaitPlayerState(videoClient, 2, videoClient::play);
        assertEquals("guid-1", videoClient.getVideoStatus().getGuid());
    }

    @Test
    public void captionsTurnedOnAtThePlayerCardShowTheVideosEnglishTextTrack() throws Exception {
        DeviceInstance device = connect();
        VideoClient videoClient = mSessionManager.getCurrentSession().getVideoClient();
        VideoInfo video = new VideoInfo("guid-1", "Title", "http://127.0.0.1/image.png", false);
        video.getStreamInfo().setTracks(Collections.singletonList(new VideoTrackInfo.Builder(7, 1).setLanguage("en").build()));
        // The video model is given the same video and track before playback starts.
        CurrentVideoModel.getInstance().setRequestedVideo(video, 0);
        awaitPlayerState(videoClient, 2, () -> device.mDeviceController.getSyncVideoClient().start(video, 0));
        // The screen's caption tracks reach the host as text tracks.
        assertEquals(1, videoClient.getVideoStatus().getTextTrackStatus().getAvailableTracks().get(0).getType());

        // Called with null and true, as a tap on the captions button of the player card turning
        // captions on.
        new PlayerCardManager(null).onClosedCaptionsButtonClick(true);
        // Polls up to 100 times, sleeping 100 ms each time, for about 10 s in all, until the app
        // reports a caption track.
        for (int i = 0; i < 100 && mStandIns.devices().get(0).app().captionTrack() == null; i++) {
            idle();
        }
        // The 7 given to the track builder is what the app reports as its caption track.
        assertEquals("7", mStandIns.devices().get(0).app().captionTrack());
    }

    /** Runs action, then waits until the video client's listeners hear that player state. */
    private static void awaitPlayerState(VideoClient videoClient, int playerState, Runnable action) throws InterruptedException {
        final Object[] heard = new Object[1];
        // heard[0] is true only while the latest status has the wanted state, and any other state
        // sets it back to null.
        VideoClient.VideoStatusListener listener = status -> heard[0] = status.getPlayerState() == playerState ? true : null;
        videoClient.addVideoStatusListener(listener);
        action.run();
        assertEquals(true, ConfigServiceRule.awaitResult(heard));
        // Removed, so it cannot disturb later waits on the same client.
        videoClient.removeVideoStatusListener(listener);
    }
}
