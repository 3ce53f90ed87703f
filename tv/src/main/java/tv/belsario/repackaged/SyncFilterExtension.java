/*
 * Keeps a SyncFilter that routed commands arm: play, pause, stop, seek, track selection and UI
 * state updates each enable a matching filter. A session start disables the filters and a reset
 * clears them. onMessage returns false for any incoming sync message the filters match. The filter
 * object is created in onInit, which must run before any other hook.
 */
package tv.belsario.repackaged;

import java.util.List;

import org.json.JSONObject;

import tv.belsario.api.VideoTrackInfo;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.Logger;

/**
 * An extension that sets sync message filters for the commands it sees and filters incoming messages with them.
 */

public class SyncFilterExtension extends RoutingExtensionBase {

    private SyncFilter filters;

    public SyncFilterExtension(ExtensionHost host) {
        super(host);
    }

    @Override
    protected void onInit() {
        super.onInit();

        filters = new SyncFilter();
    }

    @Override
    protected boolean onStartSession(ActiveApp content, long position) {
        filters.disableFilters(content);
        return true;
    }

    @Override
    protected boolean onPlay(ActiveApp content) {
        filters.enableFilter(FilterType.PLAY_FILTER, content);
        return true;
    }

    @Override
    protected boolean onPause(ActiveApp content) {
        filters.enableFilter(FilterType.PAUSE_FILTER, content);
        return true;
    }

    @Override
    protected boolean onStop(ActiveApp content, String reason) {
        filters.enableFilter(FilterType.STOP_FILTER, content);
        return true;
    }

    @Override
    protected boolean onSeek(ActiveApp content, long newPosition) {
        // Seek passes the target position and an empty JSON object along with the content.
        filters.enableFilter(FilterType.SEEK_FILTER, content, newPosition, new JSONObject());
        return true;
    }

    @Override
    protected boolean onMessage(SyncMessage message) {
        return !filters.filterMessage(message);
    }

    @Override
    public void onTracksSelected(ActiveApp content, List<VideoTrackInfo> videoTracks, int trackType) {
        // track type 1 is closed captions, 2 is audio
        if (trackType == 1) {
            // Captions: a null or empty list arms the off filter, and any track arms the on
            // filter.
            if (videoTracks == null || videoTracks.isEmpty()) {
                filters.enableFilter(FilterType.CC_OFF_FILTER, content);
            } else {
                filters.enableFilter(FilterType.CC_ON_FILTER, content);
            }
        } else if (trackType == 2) {
            // Audio: the tracks become the content's current tracks before the filter is armed,
            // and an empty list changes nothing.
            if (!videoTracks.isEmpty()) {
                content.getTrackInfo().setCurrentTracks(videoTracks);
                filters.enableFilter(FilterType.AUDIO_TRACK_FILTER, content);
            }
        }

        // The base handler runs after the filter step for every track type, including types other
        // than 1 and 2.
        super.onTracksSelected(content, videoTracks, trackType);
    }

    @Override
    protected boolean beforeSetUIState(JSONObject data) {
        Logger.d("SyncFilterExtension", "SyncFilterExtension: beforeSetUIState: " + data);
        filters.enableUiStateFilter(data);
        return true;
    }

    @Override
    public void onReset() {
        // Filters are cleared before the base reset runs.
        filters.clearFilters();
        super.onReset();
    }
}
