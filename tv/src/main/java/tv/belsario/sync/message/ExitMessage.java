package tv.belsario.sync.message;

/**
 * Asks the screen app to close; the param, when set, is the reason in lower case.
 */
public class ExitMessage extends SyncMessage {

    public ExitMessage() {
        super("exit");
    }
}
