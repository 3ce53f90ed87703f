package tv.belsario.api.session;

import java.util.ArrayList;
import java.util.List;

import tv.belsario.api.VideoTrackInfo;

/**
 * The tracks of one kind (text or audio) that the screen offers, and the one in use (null when
 * none is).
 */
public class VideoTrackStatus {

    private VideoTrackInfo mCurrentTrack;
    private List<VideoTrackInfo> mAvailableTracks = new ArrayList<>();

    public VideoTrackInfo getCurrentTrack() {
        return mCurrentTrack;
    }

    public void setCurrentTrack(VideoTrackInfo currentTrack) {
        mCurrentTrack = currentTrack;
    }

    public List<VideoTrackInfo> getAvailableTracks() {
        return mAvailableTracks;
    }

    public void setAvailableTracks(List<VideoTrackInfo> availableTracks) {
        mAvailableTracks = availableTracks;
    }
}
