package tv.belsario.model.controllers.services.sync.messages;

/**
 * AdStatus holds the state of an ad playing on the TV (the "adstatus" of a status message).
 */
public class AdStatus {

    public String mGUID;

    public PlaybackStatus mPlaybackStatus;

    public int mDuration;

    public int mPosition;

    public int mQuartile;

    public String mCompanionImageURL;

    public String mCompanionClickURL;

    /**
     * Until told otherwise: an unknown ad, -1 for the times and quartile, no companion.
     */
    public AdStatus() {
        mGUID = "UNKNOWN";
        mPlaybackStatus = PlaybackStatus.UNKNOWN;
        mDuration = -1;
        mPosition = -1;
        mQuartile = -1;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("AdStatus [")
                .append("GUID=").append(this.mGUID)
                .append(" status=").append(this.mPlaybackStatus)
                .append(" du=").append(this.mDuration)
                .append(" po=").append(this.mPosition)
                .append(" qu=").append(this.mQuartile)
                .append("]").toString();
    }
}
