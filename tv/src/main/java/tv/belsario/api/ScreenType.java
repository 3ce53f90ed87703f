package tv.belsario.api;

import java.util.HashMap;
import java.util.Locale;

/**
 * The kind of screen device a video is to be streamed to, as the host's content adapter sees it:
 * the device type's config name and the stream settings that the config gives for it.
 */
public class ScreenType {

    /** The streaming protocol of a video URL. */
    public enum Protocol {
        MP4,
        HLS,
        SMOOTH_STREAMING,
        DASH;

        /** Its name in the sync messages: "mp4", "hls", "smooth_streaming", "dash". */
        public String getValue() {
            return name().toLowerCase(Locale.US);
        }
    }

    /** The DRM that protects a stream. */
    public enum DRM {
        NONE,
        WIDEVINE,
        PLAYREADY;

        /** Its name in the sync messages: "none", "widevine", "playready". */
        public String getValue() {
            return name().toLowerCase(Locale.US);
        }
    }

    private String mTypeName = "";
    private HashMap<String, String> mStreamInfo = new HashMap<>();

    public String getTypeName() {
        return mTypeName;
    }

    public void setTypeName(String typeName) {
        mTypeName = typeName;
    }

    public HashMap<String, String> getStreamInfo() {
        return mStreamInfo;
    }

    public void setStreamInfo(HashMap<String, String> streamInfo) {
        mStreamInfo = streamInfo;
    }
}
