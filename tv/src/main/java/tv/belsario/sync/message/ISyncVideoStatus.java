package tv.belsario.sync.message;

/**
 * What a message tells of the video's playback on the screen. Times are in milliseconds, the
 * volume 0 to 100.
 */
public interface ISyncVideoStatus {
    String getVideoStatus();

    String getGUID();

    long getVideoDuration();

    long getVideoPosition();

    long getVolumeLevel();

    SyncTextTrackStatus getClosedCaptions();

    boolean mayPlayPause();

    boolean maySeekForward();

    boolean maySeekBackward();

    boolean mayShowCaptions();

    boolean mayAdjustVolume();
}
