package tv.belsario.sync.message;

/**
 * Asks the screen app to stop the video; the param is the reason.
 */
public class StopMessage extends SyncMessage {

    public StopMessage() {
        super("stop");
    }
}
