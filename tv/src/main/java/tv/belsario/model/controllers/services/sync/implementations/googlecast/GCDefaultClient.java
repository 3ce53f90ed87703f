/*
 * Adapts the base sync client to a Cast default receiver, which has no sync channel of its own.
 * Connecting registers this object as the GoogleCastFacade media-player status listener, marks the
 * connection as connected, reports success and feeds itself a locally built hello message, then
 * asks the receiver for its status. Playback commands run the base class logic first and then go
 * to the facade singleton. Receiver status arrives through onStatusUpdated and is converted into a
 * VideoStatusMessage. That message enters the same onReceive path as any other message, which also
 * stamps the time of the last message.
 */
package tv.belsario.model.controllers.services.sync.implementations.googlecast;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import tv.belsario.api.VideoTrackInfo;
import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.controllers.services.sync.base.BaseSyncClient;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.channel.implementations.googlecast.GoogleCastFacade;
import tv.belsario.sync.message.HelloMessage;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.utils.Logger;

/*
 *  GCDefaultClient is an implementation of BaseSyncClient for receivers driven via the Google Cast SDK.
 *  This implementation works with the default receiver.
 */
public class GCDefaultClient extends BaseSyncClient implements
        RemoteMediaPlayer.OnStatusUpdatedListener {

    public static final String LOG_TAG = "GCDefaultClient";

    public GCDefaultClient() {
    }

    //
    // BaseSyncClient implementation
    //
    public void connect(SyncChannelConfig syncChannelConfig, String afid, boolean forEventReportingOnly,IChannelProvider.IChannelStatusCallback statusCb) {

        Logger.v(LOG_TAG, "In connectToChannel for GCSyncClient");

        // The base class connect runs first. preConnect then stores the callback, and postConnect
        // must come after it because it reads that stored callback.
        super.connect(syncChannelConfig, afid, forEventReportingOnly, statusCb);

        preConnect(syncChannelConfig, afid, forEventReportingOnly, statusCb);

        postConnect(syncChannelConfig, afid, forEventReportingOnly, statusCb);
    }

    public void preConnect(SyncChannelConfig syncChannelConfig, String afid, boolean forEventReportingOnly,IChannelProvider.IChannelStatusCallback statusCb) {

        mConnectionCallback = statusCb;

        // Register default receiver status listener
        GoogleCastFacade.getInstance().registerRemoteMediaPlayerStatusListener(this);

        // Clearing the timestamp marks that no message has been seen yet. The hello passed to
        // onReceive in postConnect sets it again.
        setTimeSinceLastMessage(null);
    }

    public void postConnect(SyncChannelConfig syncChannelConfig, String afid, boolean forEventReportingOnly,IChannelProvider.IChannelStatusCallback statusCb) {

        // Fake Connect to Google Cast Receiver
        mConnectionStatus = SyncConnectionStatus.CONNECTED;
        // The callback comes straight from the caller of connect and may be null.
        if (mConnectionCallback != null) {
            mConnectionCallback.onConnectionSuccess();
        }

        // No handshake with the default receiver happens here. Instead a hello with placeholder
        // header values is built and handed to onReceive, so it goes through the base class
        // handling like a received message.
        HelloMessage helloMessage = new HelloMessage();
        helloMessage.getHeader().ss = "FAKE";
        helloMessage.getHeader().senderID = "SELF";
        onReceive(helloMessage);

        // This is requested after preConnect registered the listener, so the status reply can
        // reach onStatusUpdated.
        GoogleCastFacade.getInstance().requestStatus();
    }

    @Override
    public void disconnect() {

        super.disconnect();

        // Unregister default receiver status listener
        GoogleCastFacade.getInstance().unRegisterRemoteMediaPlayerStatusListener(this);

        // Unregistering stops later receiver updates from feeding onReceive once disconnected.
        log();

    }

    @Override
    public BaseChannel getSyncChannel() {
        // Commands go through the facade rather than a BaseChannel, so callers get null here.
        return null;
    }

    @Override
    public boolean isVideoPlaying() {
        return GoogleCastFacade.getInstance().isVideoPlaying();
    }

    @Override
    public void launchApplet(String afid) {
        super.launchApplet(afid);

        Logger.w(LOG_TAG, "Launch Applet NOT implemented!");
    }

    @Override
    public void hello(String afid) {
        // Nothing is sent; the only hello this client sees is the one built in postConnect.
        Logger.w(LOG_TAG, "Hello NOT implemented!");
    }

    @Override
    public void exit(String secondScreenPrompt) {
        super.exit(secondScreenPrompt);
    }

    @Override
    public void start(VideoInfo videoInfo, long playPositionMs) {

        super.start(videoInfo, playPositionMs);

        Logger.v(LOG_TAG, String.format("Sent START_VIDEO message"));

        // The VideoInfo is converted to Cast MediaInfo and loaded starting at playPositionMs.
        MediaInfo mediaInfo = GCConverter.videoInfoToMediaInfo(videoInfo);
        GoogleCastFacade.getInstance().load(mediaInfo, playPositionMs);
    }

    @Override
    public void stop(VideoInfo currentVideo, String state) {
        super.stop(currentVideo, state);

        Logger.v(LOG_TAG, String.format("Sent stop message"));

        GoogleCastFacade.getInstance().stop();
    }

    @Override
    public void play(VideoInfo currentVideo) {
        super.play(currentVideo);

        Logger.v(LOG_TAG, String.format("Sent play message"));

        GoogleCastFacade.getInstance().play();
    }

    @Override
    public void pause(VideoInfo currentVideo) {
        super.pause(currentVideo);

        Logger.v(LOG_TAG, String.format("Sent pause message"));

        GoogleCastFacade.getInstance().pause();
    }

    @Override
    public void seek(VideoInfo videoInfo, long position) {
        super.seek(videoInfo, position);

        // TODO: Figure out how to set this in the protocol?

        Logger.v(LOG_TAG, String.format("Sent seek message: position = " + position));

        GoogleCastFacade.getInstance().seek(position);
    }

    @Override
    public void setActiveTracks(VideoInfo videoInfo, List<VideoTrackInfo> activeTracks) {

        // A null list is logged and ignored, and nothing reaches the receiver.
        if (activeTracks == null) {
            Logger.w(LOG_TAG, "Warning: Trying to set active tracks with null list!");
            return;
        }

        // Ids are copied in list order. An empty list gives an empty array that is still sent.
        long[] trackIds = new long[activeTracks.size()];

        for (int i = 0; i < activeTracks.size(); i++) {
            trackIds[i] = activeTracks.get(i).getId();
        }

        // TODO: Move this to PlayerData

        Logger.v(LOG_TAG, String.format("Send active tracks: %s", Arrays.toString(trackIds)));

        GoogleCastFacade.getInstance().setActiveTracks(trackIds);
    }

    //Handle receiving messages from the receiver (video status)
    @Override
    public void onReceive(SyncMessage msg) {
        // Every message refreshes the last-message time after the base class has handled it. This
        // includes the fake hello and converted status messages.
        super.onReceive(msg);

        // TODO: TIME OUT Logic: If we don't hear from receiver in over X seconds we need to call onDisconnect(reason)

        setTimeSinceLastMessage(new Date());
    }

    @Override
    public void onStatusUpdated() {

        MediaStatus mediaStatus = GoogleCastFacade.getInstance().getMediaStatus();

        Logger.v(LOG_TAG, String.format(Locale.US, "Got media status = %s", mediaStatus));

        // Generate a VideoStatusMessage and fire onReceive to get the higher layers to do the right thing
        VideoStatusMessage statusMessage = GCConverter.mediaStatusToVideoStatus(mediaStatus);
        // The converter can return null, and then nothing is forwarded.
        if (statusMessage != null) {
            onReceive(statusMessage);
        }

    }

}
