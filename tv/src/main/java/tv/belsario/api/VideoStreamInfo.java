package tv.belsario.api;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * How a video streams to a device (the host's content adapter's getStreamingInfoFromVideo): its
 * URL, protocol, DRM and tracks. An MP4 without DRM until set; the DRM texts are null then.
 */
public class VideoStreamInfo {

    private String mVideoURL;
    private ScreenType.Protocol mScreenProtocol = ScreenType.Protocol.MP4;
    private ScreenType.DRM mDRM = ScreenType.DRM.NONE;
    private String mDrmLicenseURL;
    private String mDrmCustomData;
    private JSONObject mCustomStreamInfo = new JSONObject();
    private List<VideoTrackInfo> mTracks = new ArrayList<>();

    /** A copy with its own track list; the custom stream info object is shared. */
    public VideoStreamInfo copy() {
        VideoStreamInfo copy = new VideoStreamInfo();
        copy.mVideoURL = mVideoURL;
        copy.mScreenProtocol = mScreenProtocol;
        copy.mDRM = mDRM;
        copy.mDrmLicenseURL = mDrmLicenseURL;
        copy.mDrmCustomData = mDrmCustomData;
        copy.mCustomStreamInfo = mCustomStreamInfo;
        copy.mTracks = new ArrayList<>(mTracks);
        return copy;
    }

    public String getVideoURL() {
        return mVideoURL;
    }

    public void setVideoURL(String videoURL) {
        mVideoURL = videoURL;
    }

    public ScreenType.Protocol getScreenProtocol() {
        return mScreenProtocol;
    }

    public void setScreenProtocol(ScreenType.Protocol screenProtocol) {
        mScreenProtocol = screenProtocol;
    }

    public ScreenType.DRM getDRM() {
        return mDRM;
    }

    public void setDRM(ScreenType.DRM drm) {
        mDRM = drm;
    }

    public String getDrmLicenseURL() {
        return mDrmLicenseURL;
    }

    public void setDrmLicenseURL(String drmLicenseURL) {
        mDrmLicenseURL = drmLicenseURL;
    }

    public String getDrmCustomData() {
        return mDrmCustomData;
    }

    public void setDrmCustomData(String drmCustomData) {
        mDrmCustomData = drmCustomData;
    }

    public JSONObject getCustomStreamInfo() {
        return mCustomStreamInfo;
    }

    public void setCustomStreamInfo(JSONObject customStreamInfo) {
        mCustomStreamInfo = customStreamInfo;
    }

    public List<VideoTrackInfo> getTracks() {
        return mTracks;
    }

    public void setTracks(List<VideoTrackInfo> tracks) {
        mTracks = tracks;
    }
}
