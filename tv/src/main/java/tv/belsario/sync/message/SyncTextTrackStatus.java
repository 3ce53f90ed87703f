package tv.belsario.sync.message;

import java.util.ArrayList;
import java.util.List;

/**
 * The caption tracks of the video on the screen: the one shown (null for none) and those it has.
 */
public class SyncTextTrackStatus {

    private SyncTextTrack mCurrentTextTrack;
    private final List<SyncTextTrack> mAvailableTracks = new ArrayList<>();

    public SyncTextTrack getCurrentTextTrack() {
        return mCurrentTextTrack;
    }

    public void setCurrentTextTrack(SyncTextTrack currentTextTrack) {
        mCurrentTextTrack = currentTextTrack;
    }

    public List<SyncTextTrack> getAvailableTracks() {
        return mAvailableTracks;
    }

    public boolean areTracksAvailable() {
        return !mAvailableTracks.isEmpty();
    }
}
