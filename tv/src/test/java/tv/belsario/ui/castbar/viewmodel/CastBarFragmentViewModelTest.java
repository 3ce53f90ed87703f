/*
 * Checks that the cast bar view model falls from PLAYING back to CONNECTED when a video status
 * message reports either STOPPED_ON_DISCONNECT or UNKNOWN. Each status goes through the same
 * SyncMessage-to-VideoStatus conversion that real messages use.
 */
package tv.belsario.ui.castbar.viewmodel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.belsario.api.session.VideoStatusHelper;
import tv.belsario.sync.message.SyncMessage;

/**
 * The cast bar leaves "playing" for "connected" once the TV's video ends, however it ends.
 */
@RunWith(RobolectricTestRunner.class)
public class CastBarFragmentViewModelTest {

    @Test
    public void aStopOnDisconnectOrAnUnknownStatusEndsPlaying() throws Exception {
        CastBarFragmentViewModel castBar = new CastBarFragmentViewModel();
        // One view model serves both passes. Each pass sets PLAYING first, so the second assertion
        // proves a move out of PLAYING rather than a CONNECTED left over from the previous pass.
        for (String status : new String[]{"STOPPED_ON_DISCONNECT", "UNKNOWN"}) {
            castBar.onVideoStatusUpdated(VideoStatusHelper.toVideoStatus(vstatus("PLAYING"), null));
            assertEquals(CastBarState.PLAYING, castBar.getStateLiveData().getValue());
            castBar.onVideoStatusUpdated(VideoStatusHelper.toVideoStatus(vstatus(status), null));
            // The status string is the failure message, so a failing run names the ending that
            // broke.
            assertEquals(status, CastBarState.CONNECTED, castBar.getStateLiveData().getValue());
        }
    }

    /**
     * Builds a vstatus message whose st field holds the given status, with a fixed id for every
     * call.
     */
    private static SyncMessage vstatus(String status) throws Exception {
        return SyncMessage.fromJSON("{\"name\": \"vstatus\", \"vstatus\": {\"id\": \"guid-1\", \"st\": \"" + status + "\"}}");
    }
}
