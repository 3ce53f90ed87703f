package tv.belsario.api;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * What the host tells about one of its videos (its content adapter's getMetadataFromVideo). The
 * texts are empty until set; cue points are kept in milliseconds.
 */
public class VideoMetadata {

    private String mGUID = "";
    private String mTitle = "";
    private String mSubtitle = "";
    private String mImageURL = "";
    private String mDescription = "";
    private boolean mLive;
    private boolean mAuthenticationRequired;
    private List<Long> mCuePoints = new ArrayList<>();
    private JSONObject mCustomMetadata = new JSONObject();

    /** A copy with its own cue point list; the custom metadata object is shared. */
    public VideoMetadata copy() {
        VideoMetadata copy = new VideoMetadata();
        copy.mGUID = mGUID;
        copy.mTitle = mTitle;
        copy.mSubtitle = mSubtitle;
        copy.mImageURL = mImageURL;
        copy.mDescription = mDescription;
        copy.mLive = mLive;
        copy.mAuthenticationRequired = mAuthenticationRequired;
        copy.mCuePoints = new ArrayList<>(mCuePoints);
        copy.mCustomMetadata = mCustomMetadata;
        return copy;
    }

    public String getGUID() {
        return mGUID;
    }

    public void setGUID(String guid) {
        mGUID = guid;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public void setSubtitle(String subtitle) {
        mSubtitle = subtitle;
    }

    public String getImageURL() {
        return mImageURL;
    }

    public void setImageURL(String imageURL) {
        mImageURL = imageURL;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public boolean isLive() {
        return mLive;
    }

    public void setLive(boolean live) {
        mLive = live;
    }

    /** Whether the user must be signed in (and authorized) to play it on a TV. */
    public boolean isAuthenticationRequired() {
        return mAuthenticationRequired;
    }

    public void setAuthenticationRequired(boolean authenticationRequired) {
        mAuthenticationRequired = authenticationRequired;
    }

    public void setCuePointsInSeconds(List<Long> cuePoints) {
        mCuePoints = new ArrayList<>();
        for (Long seconds : cuePoints) {
            mCuePoints.add(seconds * 1000);
        }
    }

    public void setCuePointsInMilliseconds(List<Long> cuePoints) {
        mCuePoints = new ArrayList<>(cuePoints);
    }

    /** The cue points in milliseconds. */
    public List<Long> getCuePoints() {
        return mCuePoints;
    }

    public JSONArray getCuePointsJSONArray() {
        return new JSONArray(mCuePoints);
    }

    public JSONObject getCustomMetadata() {
        return mCustomMetadata;
    }

    public void setCustomMetadata(JSONObject customMetadata) {
        mCustomMetadata = customMetadata;
    }
}
