// Stand-in for Google Cast (com.google.android.gms.cast), which no registry here serves: the
// receiver's player state at one moment.
package com.google.android.gms.cast;

import java.util.Arrays;

public final class MediaStatus {

    public static final int PLAYER_STATE_UNKNOWN = 0;
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int PLAYER_STATE_BUFFERING = 4;

    public static final int IDLE_REASON_NONE = 0;
    public static final int IDLE_REASON_FINISHED = 1;
    /**
     * Only three idle reasons exist here, while the library also defines interrupted and error
     * reasons.
     */
    public static final int IDLE_REASON_CANCELED = 2;

    private final MediaInfo mMediaInfo;
    private final int mPlayerState;
    private final int mIdleReason;
    private final long mStreamPosition;
    private final long[] mActiveTrackIds;

    MediaStatus(MediaInfo mediaInfo, int playerState, int idleReason, long streamPosition,
                long[] activeTrackIds) {
        mMediaInfo = mediaInfo;
        mPlayerState = playerState;
        mIdleReason = idleReason;
        mStreamPosition = streamPosition;
        mActiveTrackIds = activeTrackIds;
    }

    public MediaInfo getMediaInfo() {
        return mMediaInfo;
    }

    public int getPlayerState() {
        return mPlayerState;
    }

    public int getIdleReason() {
        return mIdleReason;
    }

    public long getStreamPosition() {
        return mStreamPosition;
    }

    public long[] getActiveTrackIds() {
        return mActiveTrackIds;
    }

    @Override
    public String toString() {
        return "MediaStatus{state=" + mPlayerState + ", idleReason=" + mIdleReason + ", position="
                + mStreamPosition + ", activeTracks=" + Arrays.toString(mActiveTrackIds) + ", "
                + mMediaInfo + "}";
    }
}
