package tv.belsario.sync.message;

/**
 * Asks the screen app to show a caption track; the param is the track id, empty for none.
 */
public class ClosedCaptionsMessage extends SyncMessage {

    public ClosedCaptionsMessage(String trackId) {
        super("cc");
        setParam(trackId);
    }
}
