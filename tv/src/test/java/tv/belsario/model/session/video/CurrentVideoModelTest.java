package tv.belsario.model.session.video;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.belsario.core.VideoInfo;
import tv.belsario.sync.message.SyncMessage;

@RunWith(RobolectricTestRunner.class)
public class CurrentVideoModelTest {

    @Test
    public void theTvAppsHelloGivesTheCurrentVideoItsStatus() throws Exception {
        CurrentVideoModel model = new CurrentVideoModel();
        // the video was requested, so its info is at hand and nothing is fetched
        model.requestedVideoInfo = new VideoInfo("guid-1", "Title", "", false);
        List<SyncMessage> emitted = new ArrayList<>();
        model.addReceiver(emitted::add);

        // The hello answer of a TV app whose video is paused, as the stand-in TV app writes it.
        SyncMessage hello = SyncMessage.fromJSON("{\"name\":\"hello\",\"type\":\"rsp\","
                + "\"header\":{\"senderID\":\"127.0.0.5\",\"senderType\":\"screen\"},"
                + "\"vstatus\":{\"id\":\"guid-1\",\"st\":\"PAUSED_BY_USER\",\"du\":600000,\"po\":4000,\"vip\":true}}");
        model.onReceive(hello);

        assertEquals("guid-1", model.getCurrentVideo().getGUID());
        assertEquals(4000, model.getCurrentVideoPosition());
        assertEquals(Arrays.asList(hello), emitted);
    }
}
