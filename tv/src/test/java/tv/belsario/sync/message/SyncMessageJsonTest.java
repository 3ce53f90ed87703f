/*
 * Checks each sync message type against the JSON codec. A message serialised with toJSON and read
 * back with SyncMessage.fromJSON must keep its class, and serialising it again must give identical
 * text. Chosen fields are then read from parsed copies. A status message written the way the
 * screen side writes it is parsed to check its getters, capability answers and defaults for absent
 * fields.
 */
package tv.belsario.sync.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.belsario.utils.BelsarioError;

@RunWith(RobolectricTestRunner.class)
public class SyncMessageJsonTest {

    @Test
    public void everyKindSurvivesItsJsonRoundTrip() throws Exception {
        // The constructor's 30000 comes back below as the param string "30000".
        StartMessage start = new StartMessage(30000);
        start.setGUID("guid-1");
        start.setVideoURL("http://127.0.0.1/v.mp4");
        start.setIsLive(true);
        start.setTitle("Title");
        start.setCuepoints(Arrays.asList(1000L, 2000L));
        start.setCustomMetadata(new JSONObject().put("k", "v"));
        HelloMessage hello = new HelloMessage();
        hello.setType("req");
        // Header fields are public and written directly.
        hello.getHeader().senderID = "127.0.0.5";
        SyncMessageEvent event = new SyncMessageEvent();
        event.setEventName("tv.belsario.route");
        event.setEventData(new JSONObject().put("route", "home"));
        SenderTestGetVideoInfoMessage info = new SenderTestGetVideoInfoMessage();
        info.setType("rsp");
        // A response carrying an error, so the error object's own round trip is covered too.
        info.error = BelsarioError.newError("COMMAND_FAILED", "no video");
        StopMessage stop = new StopMessage();
        stop.setParam("stop_by_user");

        // Thirteen messages: the ones configured above plus others built from their constructors
        // alone; a message type missing from this list gets no round-trip check.
        List<SyncMessage> messages = Arrays.asList(start, hello, new OllehMessage(), stop, new PlayMessage(),
                new PauseMessage(), new SeekMessage(5000), new ExitMessage(), new ClosedCaptionsMessage("3"),
                new LaunchAppletMessage("applet"), event, new VideoStatusMessage(), info);
        // The JSON text is each assertion's message, so a failure shows which message broke;
        // comparing texts also requires field order to stay the same through a read.
        for (SyncMessage message : messages) {
            String json = message.toJSON().toString();
            SyncMessage read = SyncMessage.fromJSON(json);
            assertEquals(json, message.getClass(), read.getClass());
            assertEquals(json, read.toJSON().toString());
        }

        // Parses toString output, so these checks also cover that toString yields JSON that
        // fromJSON accepts.
        StartMessage readStart = (StartMessage) SyncMessage.fromJSON(start.toString());
        assertEquals("30000", readStart.getParam());
        assertEquals("guid-1", readStart.getGUID());
        assertTrue(readStart.isLive());
        // Cuepoints come back under vinfoext as a JSON array of the longs set above.
        assertEquals("[1000,2000]", readStart.toJSON().getJSONObject("vinfoext").getJSONArray("cuepoints").toString());
        // The test never set senderType, yet it reads back as phone.
        assertEquals("phone", readStart.getHeader().senderType);
        assertEquals("home", ((SyncMessageEvent) SyncMessage.fromJSON(event.toString())).getEventData().getString("route"));
        assertEquals("COMMAND_FAILED", ((SenderTestGetVideoInfoMessage) SyncMessage.fromJSON(info.toString())).error.getError());

        // The screen app's status, as the stand-in TV app writes it.
        VideoStatusMessage status = (VideoStatusMessage) SyncMessage.fromJSON("{\"name\":\"vstatus\","
                + "\"header\":{\"senderID\":\"127.0.0.5\",\"senderType\":\"screen\"},"
                + "\"vstatus\":{\"id\":\"guid-1\",\"st\":\"PLAYING\",\"du\":600000,\"po\":31000,\"vol\":50,\"caps\":9,\"vip\":true},"
                + "\"vinfoext\":{\"title\":\"Title\"},"
                + "\"cc\":{\"current\":{\"id\":3,\"lang\":\"en\"},\"available\":[{\"id\":3,\"lang\":\"en\"}]},"
                + "\"audio\":{\"available\":[{\"id\":7,\"lang\":\"fr\",\"name\":\"French\"}]}}");
        // Getters read the vstatus block: state, duration and position in the units written.
        assertEquals("PLAYING", status.getVideoStatus());
        assertEquals(600000, status.getVideoDuration());
        assertEquals(31000, status.getVideoPosition());
        // The capability answers follow from the caps value: play/pause and captions are allowed,
        // seek-forward and volume are not.
        assertTrue(status.mayPlayPause() && status.mayShowCaptions());
        assertFalse(status.maySeekForward() || status.mayAdjustVolume());
        assertEquals(3, status.getClosedCaptions().getCurrentTextTrack().getTrackId());
        // The audio block lists tracks but no current one, so the current track is null while the
        // list still resolves its display name.
        assertNull(status.getAudioTracks().getCurrentAudioTrack());
        assertEquals("French", status.getAudioTracks().getAvailableTracks().get(0).getDisplayName());
        // With no ad fields in the message, hasAd is false and the ad status is UNKNOWN.
        assertFalse(status.hasAd());
        assertEquals("UNKNOWN", status.getAdStatus());
        // Without caps every control but captions is allowed.
        assertTrue(new VideoStatusMessage().maySeekForward());
        assertFalse(new VideoStatusMessage().mayShowCaptions());
    }
}
