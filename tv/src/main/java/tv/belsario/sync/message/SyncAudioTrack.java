/*
 * Holds one audio track as a fixed id, language code and display name; SyncVideoMessage reads and
 * writes these under the "audio" part's "current" and "available" keys.
 */
package tv.belsario.sync.message;

/**
 * An audio track of the video on the screen.
 */
public class SyncAudioTrack {

    private final long mTrackId;
    private final String mLanguageCode;
    private final String mDisplayName;

    public SyncAudioTrack(long trackId, String languageCode, String displayName) {
        mTrackId = trackId;
        mLanguageCode = languageCode;
        mDisplayName = displayName;
    }

    public long getTrackId() {
        return mTrackId;
    }

    public String getLanguageCode() {
        return mLanguageCode;
    }

    public String getDisplayName() {
        return mDisplayName;
    }
}
