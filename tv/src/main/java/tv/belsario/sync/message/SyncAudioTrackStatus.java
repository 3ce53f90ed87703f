package tv.belsario.sync.message;

import java.util.ArrayList;
import java.util.List;

/**
 * The audio tracks of the video on the screen: the one playing (null when unknown) and those it
 * has.
 */
public class SyncAudioTrackStatus {

    private SyncAudioTrack mCurrentAudioTrack;
    private final List<SyncAudioTrack> mAvailableTracks = new ArrayList<>();

    public SyncAudioTrack getCurrentAudioTrack() {
        return mCurrentAudioTrack;
    }

    public void setCurrentAudioTrack(SyncAudioTrack currentAudioTrack) {
        mCurrentAudioTrack = currentAudioTrack;
    }

    public List<SyncAudioTrack> getAvailableTracks() {
        return mAvailableTracks;
    }
}
