package tv.belsario.api.session;

/**
 * Controls the video on the session's screen and reports its status.
 */
public interface VideoClient {

    interface VideoStatusListener {
        void onVideoStatusUpdated(VideoStatus videoStatus);
    }

    void play();

    void pause();

    void stop();

    /**
     * Moves the video to the position, in ms.
     */
    void seek(long position);

    /**
     * The last status the screen reported; a blank status (player state 0) before any.
     */
    VideoStatus getVideoStatus();

    void addVideoStatusListener(VideoStatusListener listener);

    void removeVideoStatusListener(VideoStatusListener listener);
}
