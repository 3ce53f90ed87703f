package tv.belsario.model.controllers.services.sync.extensions.stateful;

import java.util.Arrays;
import java.util.List;

import tv.belsario.api.session.VideoTrackStatus;
import tv.belsario.sync.channel.base.SyncMessageEmitter;
import tv.belsario.sync.message.HelloMessage;
import tv.belsario.sync.message.ISyncAdStatus;
import tv.belsario.sync.message.ISyncVideoHello;
import tv.belsario.sync.message.ISyncVideoInfo;
import tv.belsario.sync.message.ISyncVideoStatus;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.utils.Logger;

/**
 * Represents the current state of the video on the player
 * based on a series of messages
 */

public class SyncMessageState implements SyncMessageEmitter.SyncMessageReceiver {

    public static final String LOG_TAG = "SyncMessageState";

    //region VARIABLES
    // Below values are automatically updated as messages are received
    // ----------------------------------------------------------------

    // Hello Message
    public String mSenderType;
    public String mSenderID;
    public boolean mVideoInProgress;

    // Video Extended Information
    public boolean mIsLive;
    // eg. tt23465
    public String mGUID;
    // Title of the video or content
    public String mTitle;
    // Description of the video or content
    public String mDescription;
    // A thumbnail image url associated with the content or video
    public String mImageURL;
    // URL Of the video (mp4, mkv, mpeg-dash) that can be played
    public String mVideoURL;

    // General Video Status
    public String mVideoStatus;
    // Total duration of the video, never negative once a status was received
    public long mVideoDuration;
    // Position of the video, kept within [0, mVideoDuration]
    public long mVideoPosition;
    // Restrictions on video
    public boolean mMayPlayPause;
    public boolean mMaySeekForward;
    public boolean mMaySeekBackward;
    public boolean mMayShowCaptions;
    public boolean mMayAdjustVolume;

    // Captions
    public VideoTrackStatus mClosedCaptions;

    // Volume
    public long mVolume;

    // Ad Playback info
    public boolean mHasAd;
    public String mAdID;
    public String mAdStatus;
    public long mAdDuration;
    public long mAdPosition;
    // An overall lower bound for what quartile we are at
    public long mAdQuartile;

    // Based on first update
    public boolean mReceivedFirstUpdate;

    //endregion

    //region CONSTRUCTOR
    public SyncMessageState() {
        // The constructor goes through reset, so a new state starts with the same defaults as
        // after a disconnect, including mReceivedFirstUpdate cleared.
        reset();
    }

    /**
     * Unlike resetMessageState, this also clears the first-update flag, which the stateful
     * extension uses to hold back the connection success callback.
     */
    public void reset() {
        mReceivedFirstUpdate = false;
        resetMessageState();
    }

    public void resetMessageState() {
        // HELLO
        mSenderType = null;
        mSenderID = null;
        mVideoInProgress = false;

        // Video Extended Info
        mIsLive = false;
        mGUID = mTitle = mDescription = mImageURL = mVideoURL = null;

        // Video StatusMessage
        mVideoStatus = "UNKNOWN";
        // -1 means no status has arrived yet. Once a status is applied, both values are clamped to
        // zero or more.
        mVideoDuration = mVideoPosition = -1;
        mVolume = 0;
        mClosedCaptions = new VideoTrackStatus();

        // Restrictions on video
        mMayPlayPause = mMaySeekForward = mMaySeekBackward = mMayShowCaptions = mMayAdjustVolume = false;

        // Ad Status
        mHasAd = false;
        // These placeholders match the no-ad branch of updateWithSyncAdStatus, so "no ad" looks
        // the same whether or not a status arrived.
        mAdID = "?";
        mAdStatus = "UNKNOWN";
        mAdDuration = mAdPosition = mAdQuartile = -1;
    }
    //endregion

    //region METHODS
    @Override
    public void onReceive(SyncMessage message) {

        // This is set for every message, even an unhandled one, so any incoming message counts as
        // the first update.
        mReceivedFirstUpdate = true;
        if (message instanceof HelloMessage) {
            // A hello replaces the whole state. Video fields are filled only when the hello
            // reports a video in progress; otherwise they keep their defaults.
            SyncMessageState.this.resetMessageState();

            HelloMessage hello_msg = (HelloMessage) message;
            SyncMessageState.this.updateWithSyncVideoHello(hello_msg);
            if (mVideoInProgress) {
                SyncMessageState.this.updateWithSyncVideoInfo(hello_msg);
                SyncMessageState.this.updateWithSyncVideoExtendedInfo(hello_msg);
                // This recomputes mVideoInProgress from the hello's status, which can override the
                // flag the hello itself carried. Ad fields are never taken from a hello.
                SyncMessageState.this.updateWithSyncVideoStatus(hello_msg);
            }

        } else if (message instanceof VideoStatusMessage) {
            // A status message also wipes the sender type and ID set by an earlier hello, so those
            // stay null until the next hello.
            SyncMessageState.this.resetMessageState();

            VideoStatusMessage videoStatusMessage = (VideoStatusMessage) message;
            SyncMessageState.this.updateWithSyncVideoInfo(videoStatusMessage);
            SyncMessageState.this.updateWithSyncVideoExtendedInfo(videoStatusMessage);
            SyncMessageState.this.updateWithSyncVideoStatus(videoStatusMessage);
            SyncMessageState.this.updateWithSyncAdStatus(videoStatusMessage);

        } else {
            // An unrecognised message leaves the previous state untouched.
            Logger.w(LOG_TAG, "Unhandled sync message: " + message.toString());
        }
        Logger.v(LOG_TAG, SyncMessageState.this.toString());
    }

    @Override
    public String toString() {
        StringBuilder c = new StringBuilder();
        c.append("\n===========================\n");
        c.append("Sync Player State\n");
        c.append("----------------------------\n");
        c.append(String.format("VIP : %s\n", mVideoInProgress));
        c.append("\n===========================\n");
        return c.toString();
    }
    //endregion

    //region SYNC MESSAGE PRIMITIVE HANDLERS
    public final void updateWithSyncVideoHello(ISyncVideoHello hello_msg) {
        mSenderType = hello_msg.getSenderType();
        mSenderID = hello_msg.getSenderID();
        mVideoInProgress = hello_msg.isVideoInProgress();
    }

    public final void updateWithSyncVideoInfo(ISyncVideoInfo vInfo) {
        mIsLive = vInfo.isLive();
    }

    /**
     * The GUID is not set here; it comes from the video status update.
     */
    public final void updateWithSyncVideoExtendedInfo(ISyncVideoInfo vExtInfo) {
        mTitle = vExtInfo.getTitle();
        mImageURL = vExtInfo.getImageURL();
        mDescription = vExtInfo.getVideoDescription();
    }

    public final void updateWithSyncVideoStatus(ISyncVideoStatus vStatus) {
        List<String> endStatuses = Arrays.asList(new String[]{
                "FAILED",
                "INTERRUPTED",
                "STOPPED_ON_DISCONNECT",
                "FINISHED"
        });
        // Any status outside this list counts as in progress, including a null or unrecognised
        // status.
        mVideoInProgress = !(endStatuses.contains(vStatus.getVideoStatus()));

        mGUID = vStatus.getGUID();
        mVideoStatus = vStatus.getVideoStatus();
        // Duration is clamped before position because the position's upper bound uses it. For
        // example, duration -5 becomes 0, so any position becomes 0; with duration 100, a position
        // of 120 becomes 100.
        mVideoDuration = vStatus.getVideoDuration() < 0 ? 0 : vStatus.getVideoDuration();
        mVideoPosition = vStatus.getVideoPosition() < 0 ? 0
                : vStatus.getVideoPosition() > mVideoDuration ? mVideoDuration
                : vStatus.getVideoPosition();
        // Volume is kept within 0 to 100. For example, 150 becomes 100 and -3 becomes 0.
        mVolume = vStatus.getVolumeLevel() < 0 ? 0
                : vStatus.getVolumeLevel() > 100 ? 100
                : vStatus.getVolumeLevel();
        // A null caption status becomes an empty VideoTrackStatus, so mClosedCaptions is never
        // null here.
        mClosedCaptions = SyncTextTrackStatusHelper.toVideoTrackStatus(vStatus.getClosedCaptions());

        // Restrictions on Video
        mMayPlayPause = vStatus.mayPlayPause();
        mMaySeekForward = vStatus.maySeekForward();
        mMaySeekBackward = vStatus.maySeekBackward();
        mMayShowCaptions = vStatus.mayShowCaptions();
        mMayAdjustVolume = vStatus.mayAdjustVolume();
    }

    /**
     * Ad values are copied without clamping, unlike the video values. When there is no ad, every
     * ad field goes back to its placeholder.
     */
    public final void updateWithSyncAdStatus(ISyncAdStatus adStatus) {
        mHasAd = adStatus.hasAd();
        if (mHasAd) {
            mAdID = adStatus.getAdID();
            mAdStatus = adStatus.getAdStatus();
            mAdDuration = adStatus.getAdDuration();
            mAdPosition = adStatus.getAdPosition();
            mAdQuartile = adStatus.getAdQuartile();
        } else {
            mAdID = "?";
            mAdStatus = "UNKNOWN";
            mAdDuration = mAdPosition = mAdQuartile = -1;
        }
    }
    //endregion

    //region RANDOM UTILS
    public final void setVideoStatus(String videoStatus) {
        // Both the argument and the current status must be non-null, or this comparison throws. An
        // equal string leaves the field unchanged.
        if (mVideoStatus != videoStatus && !videoStatus.toString().equals(mVideoStatus.toString())) {
            mVideoStatus = videoStatus;
        }
    }
    //endregion
}
