/*
 * Connects a DefaultSyncClient to a TvApp through a local SyncRelay, then checks the hello
 * exchange and the PLAYING status of a started video. The relay's address is published in the
 * SYNC_SERVICE system property, and the TvApp is given the same relay. The channel config is built
 * from the template "ext_ip:int_ip", filled with the TvApp's two addresses so that both ends use
 * one channel id. Incoming SyncMessage values are collected in a list, and await runs the main
 * looper until the expected one appears.
 */
package tv.belsario.model.controllers.services.sync.implementations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.belsario.api.VideoTrackInfo;
import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.core.VideoInfo;
import tv.belsario.environment.ServiceAddresses;
import tv.belsario.stubs.sync.SyncRelay;
import tv.belsario.stubs.sync.TvApp;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.channel.factory.SyncChannelConfigFactory;
import tv.belsario.sync.message.HelloMessage;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.utils.BelsarioError;

@RunWith(RobolectricTestRunner.class)
public class DefaultSyncClientTest {

    /**
     * Created with each test instance; tearDown stops it after the TvApp exits.
     */
    private final SyncRelay mRelay = new SyncRelay();
    private TvApp mTvApp;

    @After
    public void tearDown() {
        mTvApp.exit();
        mRelay.stop();
    }

    @Test
    public void getsHelloThenStartsAVideoThatPlays() {
        String relay = mRelay.start();
        System.setProperty(ServiceAddresses.SYNC_SERVICE, relay);
        // The TvApp gets the relay and the same two addresses that fill the channel data below, so
        // both ends meet on one channel.
        mTvApp = new TvApp(relay, "127.0.0.5", "203.0.113.7");
        mTvApp.launch(Collections.<String, String>emptyMap());

        // The device's channel: the template's keys filled in with the device's values.
        final HashMap<String, String> data = new HashMap<>();
        data.put("ext_ip", "203.0.113.7");
        data.put("int_ip", "127.0.0.5");
        SyncChannelConfig config = new SyncChannelConfigFactory().getEnrichedSyncChannelConfig(
                SyncChannelConfigFactory.createPubnubChannelConfig("ext_ip:int_ip"),
                new SyncChannelConfigFactory.ChannelConfigDataProvider() {
                    @Override
                    public HashMap<String, String> getData() {
                        return data;
                    }
                });
        assertEquals("203.0.113.7:127.0.0.5", config.getChannelId());

        DefaultSyncClient client = new DefaultSyncClient();
        final List<SyncMessage> received = new ArrayList<>();
        client.addReceiver(received::add);
        final boolean[] connected = new boolean[1];
        // A failure or disconnection throws from the callback; callbacks run while await idles the
        // main looper, so the AssertionError fails the test there.
        client.connect(config, "APP Channel", false, new IChannelProvider.IChannelStatusCallback() {
            @Override
            public void onConnectionSuccess() {
                connected[0] = true;
            }

            @Override
            public void onConnectionFailure(BelsarioError error) {
                throw new AssertionError(error);
            }

            @Override
            public void onDisconnection(BelsarioError error) {
                throw new AssertionError(error);
            }
        });
        await(() -> connected[0]);

        // Sends a hello of type req; the TvApp's answer must arrive as a HelloMessage of type rsp.
        client.hello("req");
        await(() -> received.stream().anyMatch(m -> m instanceof HelloMessage && "rsp".equals(m.getType())));

        VideoInfo video = new VideoInfo("guid-1", "Title", "http://127.0.0.1/image.png", false);
        // The stream's caption track goes with the video, and the screen offers it.
        video.getStreamInfo().setTracks(Collections.singletonList(new VideoTrackInfo.Builder(7, 1).setLanguage("en").build()));
        // Starts at 30000 ms; the reported position may be anywhere in [30000, 40000) to allow for
        // playback time before the report.
        client.start(video, 30000);
        await(() -> playing(received) != null);
        VideoStatusMessage status = playing(received);
        assertEquals("guid-1", status.getGUID());
        assertEquals("Title", status.getTitle());
        assertEquals(TvApp.DEFAULT_DURATION_MS, status.getVideoDuration());
        assertTrue(status.getVideoPosition() >= 30000 && status.getVideoPosition() < 40000);
        // The caption track id 7 set on the stream info above must come back among the status's
        // available closed-caption tracks.
        assertEquals(7, status.getClosedCaptions().getAvailableTracks().get(0).getTrackId());
        assertTrue(client.getTimeSinceLastMessage() >= 0);
    }

    /**
     * Returns the first PLAYING status in arrival order, or null while none has arrived.
     */
    private static VideoStatusMessage playing(List<SyncMessage> received) {
        for (SyncMessage message : received) {
            if (message instanceof VideoStatusMessage && "PLAYING".equals(((VideoStatusMessage) message).getVideoStatus())) {
                return (VideoStatusMessage) message;
            }
        }
        return null;
    }

    // The channel's callbacks come on the main looper, which the test runs.
    private static void await(BooleanSupplier condition) {
        // A ten-second limit on the wall clock. Each pass runs the queued main-looper tasks, then
        // sleeps 10 ms so work on other threads can progress.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
