package tv.belsario.sync.message;

/**
 * Asks the screen app to resume the paused video.
 */
public class PlayMessage extends SyncMessage {

    public PlayMessage() {
        super("play");
    }
}
