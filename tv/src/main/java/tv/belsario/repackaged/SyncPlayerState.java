/*
 * Keeps a mutable, publicly readable snapshot of a remote media player, built from the messages
 * that arrive through onReceive. Hello and video-status messages first reset all video and ad
 * fields and then apply the message. Route and UI-state event messages change only those two
 * values. Route and UI state survive reset; only initialize clears them. A single route listener
 * and a single UI-state listener, each optional, are told of changes as they are applied.
 */
package tv.belsario.repackaged;

import java.util.Arrays;

import org.json.JSONObject;

import tv.belsario.api.session.VideoTrackStatus;
import tv.belsario.sync.channel.base.SyncMessageEmitter;
import tv.belsario.sync.message.HelloMessage;
import tv.belsario.sync.message.ISyncAdStatus;
import tv.belsario.sync.message.ISyncVideoHello;
import tv.belsario.sync.message.ISyncVideoInfo;
import tv.belsario.sync.message.ISyncVideoStatus;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.SyncMessageEvent;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.utils.Logger;

/**\brief Represents the state of a media player through its sync channel interface */
public class SyncPlayerState implements SyncMessageEmitter.SyncMessageReceiver {

    private static final String TAG = "SyncMessageState";

    /**
     * Route applied when the player or ad status is INTERRUPTED; it is also the fallback passed to
     * optString when a route event is read.
     */
    private static final String DEFAULT_ROUTE = "content-browsing";

    // Sender information
    public String senderType;
    public String senderId;

    // Player state
    public boolean videoInProgress;
    public String route;
    public JSONObject uiState;

    // Video information
    public String guid;
    public String contentId;
    public boolean live;
    public boolean dvrSupported;
    public String title;
    public String imageUrl;
    public String videoDescription;
    public String videoStatus;
    public long videoDuration;
    public long videoPosition;
    public long volumeLevel;
    public VideoTrackStatus closedCaptions;
    public VideoTrackStatus audioTracks;
    public boolean mayPlayPause;
    public boolean maySeekForward;
    public boolean maySeekBackward;
    public boolean mayShowCaptions;
    public boolean mayAdjustVolume;

    // Ad information
    public boolean hasAd;
    public String adId;
    public String adStatus;
    public long adDuration;
    public long adPosition;
    public long adQuartile;

    // Receiver state
    public boolean received;

    /**
     * One listener of each kind; a setter replaces the previous one, and null disables the
     * callbacks.
     */
    private RouteChangeListener routeListener;
    private UiStateListener uiStateListener;

    // Constructors
    public SyncPlayerState() {
        initialize();
    }

    // Hello message
    private void applyHello(ISyncVideoHello hello) {
        senderType = hello.getSenderType();
        senderId = hello.getSenderID();
        videoInProgress = hello.isVideoInProgress();

        Logger.v(TAG, "Hello message current route: " + hello.getCurrentRoute() + " vs " + route);

        // The route changes, and the listener fires, only for a non-null route that differs from
        // the current one; for example, "" becoming "player" fires, while "player" again does not.
        if (hello.getCurrentRoute() != null && !hello.getCurrentRoute().equals(route)) {
            route = hello.getCurrentRoute();
            if (routeListener != null) {
                Logger.v(TAG, "FromHello: Invoking route changed callback with route: " + route);
                routeListener.onRouteChanged(route);
            }
        }

        Logger.v(TAG, "Hello message current UI state: " + hello.getCurrentUIState() + " vs " + uiState);

        // A hello without a UI state keeps the previous one; a non-null state replaces it and
        // notifies the listener even when it is unchanged.
        if (hello.getCurrentUIState() == null)
            return;

        uiState = hello.getCurrentUIState();
            if (uiStateListener != null) {
                Logger.v(TAG, "Invoking UI state changed callback with state: " + uiState);
                uiStateListener.onUiStateChanged(uiState);
        }
    }

    // Video info message

    private void applyLiveFlag(ISyncVideoInfo videoInfo) {
        live = videoInfo.isLive();
    }

    private void applyVideoInfo(ISyncVideoInfo videoInfo) {
        title = videoInfo.getTitle();
        imageUrl = videoInfo.getImageURL();
        videoDescription = videoInfo.getVideoDescription();
        dvrSupported = videoInfo.isDVRSupported();
    }

    // Player state

    private void applyVideoStatus(ISyncVideoStatus videoStatus) {
        // Is the video in progress?
        videoInProgress = !Arrays.asList("FAILED", "INTERRUPTED", "STOPPED_ON_DISCONNECT", "FINISHED").contains(videoStatus.getVideoStatus());

        guid = videoStatus.getGUID();
        this.videoStatus = videoStatus.getVideoStatus();
        // Negative durations become 0, and the position is clamped to the range 0 to the already
        // clamped duration; for example, a duration of 120 and a position of 150 give 120, and a
        // position of -5 gives 0.
        videoDuration = videoStatus.getVideoDuration() < 0 ? 0 : videoStatus.getVideoDuration();
        videoPosition = videoStatus.getVideoPosition() < 0 ? 0 :
                (videoStatus.getVideoPosition() > videoDuration ? videoDuration : videoStatus.getVideoPosition());

        // Clamp the volume
        volumeLevel = videoStatus.getVolumeLevel() < 0 ? 0 :
                (videoStatus.getVolumeLevel() > 100 ? 100 : videoStatus.getVolumeLevel());


        closedCaptions = ClosedCaptionsParser.parse(videoStatus.getClosedCaptions());
        audioTracks = AudioTrackStatusHelper.toVideoTrackStatus(videoStatus.getAudioTracks());

        mayPlayPause = videoStatus.mayPlayPause();
        maySeekForward = videoStatus.maySeekForward();
        maySeekBackward = videoStatus.maySeekBackward();
        mayShowCaptions = videoStatus.mayShowCaptions();
        mayAdjustVolume = videoStatus.mayAdjustVolume();
    }

    // Ad state

    private void applyAdStatus(ISyncAdStatus adStatus) {
        hasAd = adStatus.hasAd();

        if (hasAd) {
            adId = adStatus.getAdID();
            this.adStatus = adStatus.getAdStatus();
            adDuration = adStatus.getAdDuration();
            adPosition = adStatus.getAdPosition();
            adQuartile = adStatus.getAdQuartile();
        } else {
            // Without an ad, the ad fields return to the same placeholder values that reset uses.
            adId = "?";
            this.adStatus = "UNKNOWN";
            adDuration = -1;
            adPosition = -1;
            adQuartile = -1;
        }
    }


    // Replaces the video status only when it differs from the current one
    private void updateVideoStatus(String videoStatus) {
        if (this.videoStatus == videoStatus || videoStatus.toString().equals(this.videoStatus.toString()))
            return;

        this.videoStatus = videoStatus;
    }

    /**
     * Unlike reset, this also clears received, route and uiState, returning the object to its
     * freshly constructed state.
     */
    public void initialize() {
        received = false;
        route = "";
        uiState = new JSONObject();
        // reset leaves route and uiState alone, so both persist across hello and status messages.
        reset();
    }

    public void reset() {
        senderType = null;
        senderId = null;
        videoInProgress = false;
        live = false;
        dvrSupported = false;
        guid = null;
        imageUrl = null;
        title = null;
        videoDescription = null;
        contentId = null;
        videoStatus = "UNKNOWN";
        videoDuration = -1;
        videoPosition = -1;
        volumeLevel = 0;
        closedCaptions = new VideoTrackStatus();
        audioTracks = new VideoTrackStatus();
        mayPlayPause = false;
        maySeekForward = false;
        maySeekBackward = false;
        mayShowCaptions = false;
        mayAdjustVolume = false;
        hasAd = false;
        adId = "?";
        adStatus = "UNKNOWN";
        adDuration = -1;
        adPosition = -1;
        adQuartile = -1;
    }

    public void setRouteListener(RouteChangeListener listener) {
        this.routeListener = listener;
    }

    public void setUiStateListener(UiStateListener listener) {
        this.uiStateListener = listener;
    }

    @Override
    public void onReceive(SyncMessage syncMessage) {
        // Set before dispatching, so a message that reaches the unhandled branch still marks the
        // state as received.
        received = true;

        if (syncMessage instanceof HelloMessage) {
            // After the reset, applyHello may set videoInProgress; only then are live, info and
            // status applied. Ad fields are never set from a hello, so they keep their
            // placeholders.
            reset();
            HelloMessage message = (HelloMessage) syncMessage;
            applyHello(message);
            if (videoInProgress) {
                applyLiveFlag(message);
                applyVideoInfo(message);
                applyVideoStatus(message);
            }
        } else if (syncMessage instanceof VideoStatusMessage) {
            // A status message always applies live, info, status and ad data, and videoInProgress
            // is derived from its video status.
            reset();
            VideoStatusMessage message = (VideoStatusMessage) syncMessage;
            applyLiveFlag(message);
            applyVideoInfo(message);
            applyVideoStatus(message);
            applyAdStatus(message);

            String receiverPlayerStatus = message.getVideoStatus();
            String receiverAdStatus =  message.getAdStatus();

            // Fall back to the default route when playback was interrupted
            if ("INTERRUPTED".equals(receiverPlayerStatus) || "INTERRUPTED".equals(receiverAdStatus)) {
                // Unlike the hello and event paths, this sets the default route and notifies the
                // listener on every INTERRUPTED message, even when the route is already the
                // default.
                route = DEFAULT_ROUTE;

                if (routeListener != null) {
                    Logger.v(TAG, "From INTERRUPTED: Invoking route changed callback with route: " + route);
                    routeListener.onRouteChanged(route);
                }
            }
        }
        else if (syncMessage instanceof SyncMessageEvent) {
            SyncMessageEvent event = (SyncMessageEvent)syncMessage;
            if (event.getEventName().equals("tv.belsario.route")) {
                JSONObject routeEventData = event.getEventData();
                // Sanity check
                if (routeEventData.has("route_name")) {
                    String outRoute = routeEventData.optString(
                            "route_name", DEFAULT_ROUTE);

                    Logger.v(TAG, "Event message current route: " + outRoute + " vs " + route);

                    if (outRoute != null && !outRoute.equals(route)) {
                        route = outRoute;

                        if (routeListener != null) {
                            Logger.v(TAG, "FromEvent: Invoking route changed callback with route: " + route);
                            routeListener.onRouteChanged(route);
                        }
                    }
                }
            } else if (event.getEventName().equals("tv.belsario.uistate")) {
                JSONObject inUIState = event.getEventData();

                Logger.v(TAG, "Received UI state change event: " + inUIState + " vs " + uiState);

                // A UI-state event replaces the state unconditionally and always notifies the
                // listener.
                uiState = inUIState;

                if (uiStateListener != null) {
                    Logger.v(TAG, "Invoking UI state changed callback with state: " + uiState);
                    uiStateListener.onUiStateChanged(uiState);
                }
            }


        } else {
            Logger.w(TAG, "Unhandled sync message: " + syncMessage.toString());
        }

        Logger.v(TAG, this.toString());
    }

    @Override
    public String toString() {
        // Only the in-progress flag and the two track statuses are printed; this summary is logged
        // after every message.
        StringBuilder builder = new StringBuilder();
        builder.append("\n===========================\n");
        builder.append("Sync Player State\n");
        builder.append("----------------------------\n");

        builder.append(String.format("VIP : %s\n", videoInProgress));
        builder.append(String.format("captions track status : %s\n", closedCaptions));
        builder.append(String.format("audio track status : %s\n", audioTracks));

        builder.append("\n===========================\n");

        return builder.toString();
    }

}
