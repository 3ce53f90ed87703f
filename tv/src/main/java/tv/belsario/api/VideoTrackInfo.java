/*
 * Immutable track value built through the nested Builder: the Builder takes id and type up front,
 * gathers the optional fields through chained setters, and build() passes the Builder itself to
 * the private constructor, which copies each field once. Optional fields never set stay null, or 0
 * for the subtype. The custom data JSONObject is kept by reference, so later changes to it show
 * through getCustomData.
 */
package tv.belsario.api;

import org.json.JSONObject;

/**
 * One track of a video (text, audio or video), made with its Builder. Type: 1 text, 2 audio,
 * 3 video. Subtype (text tracks): 0 none, 1 subtitles, 2 captions, 3 descriptions, 4 chapters,
 * 5 metadata.
 */
public class VideoTrackInfo {

    private final long mId;
    private final int mType;
    private final int mSubtype;
    private final String mContentId;
    private final String mContentType;
    private final JSONObject mCustomData;
    private final String mLanguage;
    private final String mName;

    /**
     * Private, so build() is the only way to make a track.
     */
    private VideoTrackInfo(Builder builder) {
        mId = builder.mId;
        mType = builder.mType;
        mSubtype = builder.mSubtype;
        mContentId = builder.mContentId;
        mContentType = builder.mContentType;
        mCustomData = builder.mCustomData;
        mLanguage = builder.mLanguage;
        mName = builder.mName;
    }

    public long getId() {
        return mId;
    }

    public int getType() {
        return mType;
    }

    public int getSubtype() {
        return mSubtype;
    }

    public String getContentId() {
        return mContentId;
    }

    public String getContentType() {
        return mContentType;
    }

    public JSONObject getCustomData() {
        return mCustomData;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        // For example, id 7, type 2, language "en" and no name give "VideoTrackInfo(7, type 2, en,
        // null)".
        return "VideoTrackInfo(" + mId + ", type " + mType + ", " + mLanguage + ", " + mName + ")";
    }

    public static class Builder {
        private final long mId;
        private final int mType;
        /**
         * Left at 0 unless setSubtype is called.
         */
        private int mSubtype;
        private String mContentId;
        private String mContentType;
        private JSONObject mCustomData;
        private String mLanguage;
        private String mName;

        /**
         * Id and type are the only required values, so they are final and set here.
         */
        public Builder(long id, int type) {
            mId = id;
            mType = type;
        }

        public Builder setSubtype(int subtype) {
            mSubtype = subtype;
            return this;
        }

        public Builder setContentId(String contentId) {
            mContentId = contentId;
            return this;
        }

        public Builder setContentType(String contentType) {
            mContentType = contentType;
            return this;
        }

        public Builder setCustomData(JSONObject customData) {
            mCustomData = customData;
            return this;
        }

        public Builder setLanguage(String language) {
            mLanguage = language;
            return this;
        }

        public Builder setName(String name) {
            mName = name;
            return this;
        }

        /**
         * Each call makes a new track, so one Builder can make several; setters called later do
         * not change tracks already built.
         */
        public VideoTrackInfo build() {
            return new VideoTrackInfo(this);
        }
    }
}
