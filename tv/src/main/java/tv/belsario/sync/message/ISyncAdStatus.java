package tv.belsario.sync.message;

/**
 * What a message tells of an ad playing on the screen. Times are in milliseconds.
 */
public interface ISyncAdStatus {
    boolean hasAd();

    String getAdID();

    String getAdStatus();

    long getAdDuration();

    long getAdPosition();

    long getAdQuartile();
}
