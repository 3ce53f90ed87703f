/*
 * Mutable snapshot of one video's playback state: GUID, PlaybackStatus, duration, position,
 * volume, closed-caption state and a capability bitmask. reset() puts every field back to its
 * unknown value, and copy() overwrites this instance from another one.
 */
package tv.belsario.model.controllers.services.sync.messages;

/**
 * VideoStatus holds the state for a video on the TV.
 */
public class VideoStatus {

    /**
     * Each capability is one bit, so several can be combined with bitwise OR and tested with AND.
     */
    public static int CAP_PLAY_PAUSE = 1;
    public static int CAP_SEEK_FORWARD = 2;
    public static int CAP_SEEK_BACKWARD = 4;
    public static int CAP_CC_CONTROL = 8;
    public static int CAP_VOL_CONTROL = 16;
    /**
     * 1|2|4|16 = 23. Closed-caption control (8) is left out of the default.
     */
    public static int CAP_DEFAULT = CAP_PLAY_PAUSE | CAP_SEEK_FORWARD | CAP_SEEK_BACKWARD | CAP_VOL_CONTROL;

    public String mGUID;

    public PlaybackStatus mPlaybackStatus;

    public int mDuration;

    public int mPosition;

    public int mVolumeLevel;

    public int mCCStatus;

    public int mCaps;

    public VideoStatus() {
        reset();
    }

    public void reset() {
        mGUID = "UNKNOWN";
        mPlaybackStatus = PlaybackStatus.UNKNOWN;
        // -1 marks a numeric value as not yet known.
        mDuration = -1;
        mPosition = -1;
        mVolumeLevel = -1;
        mCCStatus = -1;

        mCaps = CAP_DEFAULT;
    }

    /**
     * Copies field by field into this instance, so c must be non-null.
     */
    public void copy(VideoStatus c) {
        mGUID = c.mGUID;
        mPlaybackStatus = c.mPlaybackStatus;
        mDuration = c.mDuration;
        mPosition = c.mPosition;
        mVolumeLevel = c.mVolumeLevel;
        mCCStatus = c.mCCStatus;
        mCaps = c.mCaps;
    }

    @Override
    public String toString() {
        // Only GUID, status, duration and position are printed. This relies on mPlaybackStatus
        // being non-null, which reset() ensures.
        return new StringBuilder().append("VideoStatus [")
                .append("GUID=").append(this.mGUID)
                .append(" status=").append(this.mPlaybackStatus.toString())
                .append(" du=").append(this.mDuration)
                .append(" po=").append(this.mPosition)
                .append("]").toString();
    }
}
