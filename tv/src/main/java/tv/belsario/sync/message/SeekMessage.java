package tv.belsario.sync.message;

/**
 * Asks the screen app to move the video to a position; the param is the position in milliseconds.
 */
public class SeekMessage extends SyncMessage {

    public SeekMessage(long positionMs) {
        super("seek");
        setParam(String.valueOf(positionMs));
    }
}
