package tv.belsario.sync.message;

/**
 * Asks the screen app to pause the video.
 */
public class PauseMessage extends SyncMessage {

    public PauseMessage() {
        super("pause");
    }
}
