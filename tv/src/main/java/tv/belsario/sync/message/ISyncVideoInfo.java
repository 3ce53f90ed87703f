package tv.belsario.sync.message;

/**
 * What a message tells of the video itself.
 */
public interface ISyncVideoInfo {
    boolean isLive();

    String getTitle();

    String getImageURL();

    String getVideoDescription();
}
