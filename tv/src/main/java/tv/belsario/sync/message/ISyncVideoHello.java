package tv.belsario.sync.message;

/**
 * What a hello tells of its sender.
 */
public interface ISyncVideoHello {
    String getSenderType();

    String getSenderID();

    boolean isVideoInProgress();
}
