/*
 * Immutable snapshot of the screen's video status: every field is final and set once by the full
 * constructor, and a changed status needs a new instance. The no-argument constructor passes empty
 * texts, zero times, not live, player state 0, no ad and a new empty text track status. The text
 * track status is held by reference, so its own setters can still change what getTextTrackStatus
 * returns.
 */
package tv.belsario.api.session;

/**
 * The status of the video on the session's screen, as the host sees it. Player states: 0 unknown,
 * 1 started, 2 playing, 3 paused, 4 buffering, 5 loading, 6 error, 7 interrupted, 8 finished,
 * 9 stopped on disconnect. Times are in ms. The no-argument form is the status before any report.
 */
public class VideoStatus {

    private final String mGuid;
    private final String mTitle;
    private final String mSubTitle;
    private final String mImageUrl;
    private final long mStreamPosition;
    private final long mStreamDuration;
    /**
     * Ad times are kept apart from the stream times.
     */
    private final long mAdPosition;
    private final long mAdDuration;
    private final boolean mStreamLive;
    private final int mPlayerState;
    private final boolean mAdPlaying;
    private final VideoTrackStatus mTextTrackStatus;

    public VideoStatus() {
        // A new VideoTrackStatus here means even the blank status gives a non-null text track
        // status with no tracks.
        this("", "", "", "", 0, 0, 0, 0, false, 0, false, new VideoTrackStatus());
    }

    /**
     * Values are stored as given, with no null or range checks; for example, a player state
     * outside 0 to 9 is kept.
     */
    public VideoStatus(String guid, String title, String subTitle, String imageUrl,
                       long streamPosition, long streamDuration, long adPosition, long adDuration,
                       boolean streamLive, int playerState, boolean adPlaying,
                       VideoTrackStatus textTrackStatus) {
        mGuid = guid;
        mTitle = title;
        mSubTitle = subTitle;
        mImageUrl = imageUrl;
        mStreamPosition = streamPosition;
        mStreamDuration = streamDuration;
        mAdPosition = adPosition;
        mAdDuration = adDuration;
        mStreamLive = streamLive;
        mPlayerState = playerState;
        mAdPlaying = adPlaying;
        mTextTrackStatus = textTrackStatus;
    }

    public String getGuid() {
        return mGuid;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSubTitle() {
        return mSubTitle;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public long getStreamPosition() {
        return mStreamPosition;
    }

    public long getStreamDuration() {
        return mStreamDuration;
    }

    public long getAdPosition() {
        return mAdPosition;
    }

    public long getAdDuration() {
        return mAdDuration;
    }

    public boolean isStreamLive() {
        return mStreamLive;
    }

    public int getPlayerState() {
        return mPlayerState;
    }

    public boolean isAdPlaying() {
        return mAdPlaying;
    }

    public VideoTrackStatus getTextTrackStatus() {
        return mTextTrackStatus;
    }
}
