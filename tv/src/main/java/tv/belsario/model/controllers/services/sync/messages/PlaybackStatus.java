package tv.belsario.model.controllers.services.sync.messages;

/**
 * PlaybackStatus represents high-level playback states
 *
 * Use this list of playback states to describe what the TV is doing
 * at a high-level.
 */
public enum PlaybackStatus {
    SELECTED,
    LOADING,
    PLAYING,
    PAUSED_BY_UNKNOWN,
    PAUSED_BY_AD,
    PAUSED_BY_USER,
    BUFFERING,
    FAILED,
    INTERRUPTED,
    FINISHED,
    /**
     * This is the state VideoStatus.reset() sets before any status is reported.
     */
    UNKNOWN
}
