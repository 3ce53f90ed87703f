package tv.belsario.sync.message;

/**
 * Asks the screen app to play a video, described by its vinfo and vinfoext, from a position; the
 * param is the position in milliseconds.
 */
public class StartMessage extends SyncVideoMessage {

    public StartMessage(long positionMs) {
        super("start");
        setParam(String.valueOf(positionMs));
    }
}
