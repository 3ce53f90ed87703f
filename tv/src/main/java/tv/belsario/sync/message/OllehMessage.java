package tv.belsario.sync.message;

/**
 * The screen app says goodbye: it is closing and leaves the channel.
 */
public class OllehMessage extends SyncMessage {

    public OllehMessage() {
        super("olleh");
    }
}
