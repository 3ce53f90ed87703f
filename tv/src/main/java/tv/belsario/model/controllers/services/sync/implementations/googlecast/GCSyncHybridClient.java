/*
 * Keeps DefaultSyncClient's connection and messaging, but sends playback commands to the Cast
 * receiver through the GoogleCastFacade singleton. Unlike GCDefaultClient, the start, stop, play,
 * pause and seek overrides here do not call their superclass versions. Only the facade call and a
 * log line happen. Receiver status updates are only logged, not turned into sync messages, and
 * exit does nothing but log.
 */
package tv.belsario.model.controllers.services.sync.implementations.googlecast;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.RemoteMediaPlayer;

import java.util.Arrays;
import java.util.List;

import tv.belsario.api.VideoTrackInfo;
import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.controllers.services.sync.implementations.DefaultSyncClient;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.channel.implementations.googlecast.GoogleCastFacade;
import tv.belsario.utils.Logger;

/*
 *  GCSyncHybridClient is a DefaultSyncClient that drives playback through the Google Cast SDK
 *  and listens for default receiver status updates.
 */
public class GCSyncHybridClient extends DefaultSyncClient
        implements RemoteMediaPlayer.OnStatusUpdatedListener {

    public static final String LOG_TAG = "GCSyncHybridClient";

    public GCSyncHybridClient() {
        super();
    }

    @Override
    public void connect(SyncChannelConfig syncChannelConfig, String afid, boolean forEventReportingOnly,
                        IChannelProvider.IChannelStatusCallback statusCb) {
        Logger.v(LOG_TAG, "In connect for GCSyncClient");
        // The superclass connect runs before this object is registered as the receiver status
        // listener.
        super.connect(syncChannelConfig, afid, forEventReportingOnly, statusCb);

        // Register default receiver status listener
        GoogleCastFacade.getInstance().registerRemoteMediaPlayerStatusListener(this);
    }

    @Override
    public void disconnect() {

        super.disconnect();

        // Unregister default receiver status listener
        GoogleCastFacade.getInstance().unRegisterRemoteMediaPlayerStatusListener(this);

        // Unregistering after the superclass disconnect stops the facade from calling
        // onStatusUpdated on this client.
        log();

    }

    @Override
    public void start(VideoInfo videoInfo, long playPositionMs) {

        Logger.v(LOG_TAG, String.format("Sent START_VIDEO message"));

        // The VideoInfo is converted to Cast MediaInfo and loaded at playPositionMs. No START
        // message goes through DefaultSyncClient.
        MediaInfo mediaInfo = GCConverter.videoInfoToMediaInfo(videoInfo);
        GoogleCastFacade.getInstance().load(mediaInfo, playPositionMs);
    }

    @Override
    public void stop(VideoInfo currentVideo, String state) {

        Logger.v(LOG_TAG, String.format("Sent stop message"));

        GoogleCastFacade.getInstance().stop();
    }

    @Override
    public void play(VideoInfo currentVideo) {

        Logger.v(LOG_TAG, String.format("Sent play message"));

        GoogleCastFacade.getInstance().play();
    }

    @Override
    public void pause(VideoInfo currentVideo) {

        Logger.v(LOG_TAG, String.format("Sent pause message"));

        GoogleCastFacade.getInstance().pause();
    }

    @Override
    public void seek(VideoInfo videoInfo, long position) {

        // TODO: Figure out how to set this in the protocol?

        Logger.v(LOG_TAG, String.format("Sent seek message: position = " + position));

        // The position is passed to the facade unchanged.
        GoogleCastFacade.getInstance().seek(position);
    }

    @Override
    public void exit(String secondScreenPrompt) {

        // DefaultSyncClient's exit is not called, so exiting has no effect beyond this log line.
        Logger.d(LOG_TAG, "EXIT called with reason ignored, reason:" + secondScreenPrompt);
    }

    @Override
    public void setActiveTracks(VideoInfo videoInfo, List<VideoTrackInfo> activeTracks) {

        // A null list is logged and ignored, and nothing is sent.
        if (activeTracks == null) {
            Logger.w(LOG_TAG, "Warning: Trying to set active tracks with null list!");
            return;
        }

        // Ids are copied in list order. An empty list still sends an empty array.
        long[] trackIds = new long[activeTracks.size()];

        for (int i = 0; i < activeTracks.size(); i++) {
            trackIds[i] = activeTracks.get(i).getId();
        }

        // TODO: Move this to PlayerData

        Logger.v(LOG_TAG, String.format("Send active tracks: %s", Arrays.toString(trackIds)));

        GoogleCastFacade.getInstance().setActiveTracks(trackIds);
    }

    @Override
    public void onStatusUpdated() {
        // The status is read twice from the facade and only logged, as "null" when absent.
        Logger.v(LOG_TAG, "onStatusUpdated = " + (GoogleCastFacade.getInstance().getMediaStatus() != null ? GoogleCastFacade.getInstance().getMediaStatus().toString() : "null"));
    }

}
