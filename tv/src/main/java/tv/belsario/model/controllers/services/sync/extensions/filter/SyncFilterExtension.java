/*
 * Connects a SyncFilter to the sync client's command and receive hooks. Each play, pause, stop or
 * seek command, and each change of active tracks, first arms a filter for that video. Each
 * incoming message then goes through beforeOnReceive, which returns false for a filtered message.
 * extend must run before any other hook, because it is what creates mSyncFilter.
 */
package tv.belsario.model.controllers.services.sync.extensions.filter;

import java.util.List;

import tv.belsario.api.VideoTrackInfo;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.controllers.services.sync.base.BaseSyncClient;
import tv.belsario.model.controllers.services.sync.extensions.BaseSyncClientExtension;
import tv.belsario.sync.message.SyncMessage;

public class SyncFilterExtension extends BaseSyncClientExtension {

    public SyncFilter mSyncFilter;

    public SyncFilterExtension(BaseSyncClient syncClient) {
        super(syncClient);
    }

    @Override
    public void extend() {
        super.extend();
        mSyncFilter = new SyncFilter();
    }

    @Override
    public boolean beforeStart(VideoInfo videoInfo, long position) {
        // A new start clears only this video's entry, so filters left over from earlier commands
        // do not apply to the new session's status reports.
        mSyncFilter.disableFilters(videoInfo);
        return true;
    }

    @Override
    public boolean beforePlay(VideoInfo videoInfo) {
        mSyncFilter.enableFilter(SyncFilter.SyncFilterType.PLAY_FILTER, videoInfo);
        return true;
    }

    @Override
    public boolean beforePause(VideoInfo videoInfo) {
        mSyncFilter.enableFilter(SyncFilter.SyncFilterType.PAUSE_FILTER, videoInfo);
        return true;
    }

    @Override
    public boolean beforeStop(VideoInfo videoInfo, String reason) {
        mSyncFilter.enableFilter(SyncFilter.SyncFilterType.STOP_FILTER, videoInfo);
        return true;
    }

    @Override
    public boolean beforeSeek(VideoInfo videoInfo, long position) {
        // The seek target is stored so that only reports more than 30000 ms away from it get
        // dropped.
        mSyncFilter.enableFilter(SyncFilter.SyncFilterType.SEEK_FILTER, videoInfo, position);
        return true;
    }

    @Override
    public boolean beforeOnReceive(SyncMessage msg) {
        return !mSyncFilter.shouldFilter(msg);
    }

    @Override
    public void setActiveTracks(VideoInfo videoInfo, List<VideoTrackInfo> activeTracks) {
        // A null or empty track list counts as captions off, and any non-empty list counts as
        // captions on, whatever tracks it holds.
        if (activeTracks == null || activeTracks.isEmpty()){
            mSyncFilter.enableFilter(SyncFilter.SyncFilterType.CC_OFF_FILTER, videoInfo);
        } else {
            mSyncFilter.enableFilter(SyncFilter.SyncFilterType.CC_ON_FILTER, videoInfo);
        }

        super.setActiveTracks(videoInfo, activeTracks);
    }

    @Override
    public void disconnect() {
        // All filters are cleared before the base disconnect runs.
        mSyncFilter.disableFilters();
        super.disconnect();
    }
}
