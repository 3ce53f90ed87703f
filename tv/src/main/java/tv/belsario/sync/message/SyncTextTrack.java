package tv.belsario.sync.message;

/**
 * A text (caption) track of the video on the screen.
 */
public class SyncTextTrack {

    private final long mTrackId;
    private final String mLanguageCode;

    public SyncTextTrack(long trackId, String languageCode) {
        mTrackId = trackId;
        mLanguageCode = languageCode;
    }

    public long getTrackId() {
        return mTrackId;
    }

    public String getLanguageCode() {
        return mLanguageCode;
    }
}
