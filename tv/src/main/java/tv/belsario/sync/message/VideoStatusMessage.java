package tv.belsario.sync.message;

/**
 * The screen app's status of its video: vstatus, with the video's info, its ad, caption and audio
 * tracks when it has them. Status values: UNKNOWN, LOADING, PLAYING, BUFFERING, PAUSED_BY_USER,
 * PAUSED_BY_AD, FAILED, INTERRUPTED, STOPPED_ON_DISCONNECT, FINISHED.
 */
public class VideoStatusMessage extends SyncVideoMessage implements ISyncVideoInfo, ISyncVideoStatus, ISyncAdStatus {

    public VideoStatusMessage() {
        super("vstatus");
    }

    protected VideoStatusMessage(String name) {
        super(name);
    }
}
