/*
 * Converts the caption part of a sync message into the player's VideoTrackStatus:
 * toVideoTrackStatus maps the current track and every available track through
 * syncTextTrackToVideoTrackInfo. SyncMessageState stores the result as its closed-caption state.
 */
package tv.belsario.model.controllers.services.sync.extensions.stateful;

import java.util.ArrayList;
import java.util.List;

import tv.belsario.api.VideoTrackInfo;
import tv.belsario.api.session.VideoTrackStatus;
import tv.belsario.sync.message.SyncTextTrack;
import tv.belsario.sync.message.SyncTextTrackStatus;
import tv.belsario.utils.Logger;

public class SyncTextTrackStatusHelper {

    public static final String LOG_TAG = "SyncTextTrackStatusHelper";

    public static VideoTrackStatus toVideoTrackStatus(SyncTextTrackStatus syncTextTrackStatus) {
        VideoTrackStatus result = new VideoTrackStatus();
        // A null status gives back a fresh empty VideoTrackStatus rather than null, so the caller
        // can store the result directly.
        if (syncTextTrackStatus == null) {
            Logger.w(LOG_TAG, "Warning: Trying to create VideoTrackStatus with a null SyncTextTrackStatus!");
            return result;
        }

        // With no current track, the result's current track is simply left unset.
        if (syncTextTrackStatus.getCurrentTextTrack() != null) {
            result.setCurrentTrack(syncTextTrackToVideoTrackInfo(syncTextTrackStatus.getCurrentTextTrack()));
        }

        List<VideoTrackInfo> videoTrackInfos = new ArrayList<>();
        // Tracks keep their incoming order, and an empty list gives an empty list.
        for (SyncTextTrack syncTextTrack : syncTextTrackStatus.getAvailableTracks()) {
            videoTrackInfos.add(syncTextTrackToVideoTrackInfo(syncTextTrack));
        }
        result.setAvailableTracks(videoTrackInfos);

        return result;
    }

    public static VideoTrackInfo syncTextTrackToVideoTrackInfo(SyncTextTrack syncTextTrack) {
        // Only the track ID and language code are carried over, as a text track (type 1).
        return new VideoTrackInfo.Builder(syncTextTrack.getTrackId(), 1)
                .setLanguage(syncTextTrack.getLanguageCode())
                .build();
    }
}
