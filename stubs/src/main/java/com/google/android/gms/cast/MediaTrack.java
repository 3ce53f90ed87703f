// Stand-in for Google Cast (com.google.android.gms.cast), which no registry here serves: a text,
// audio or video track of a media item. A track of unknown type, or a text subtype on a track that
// is not text, is refused with IllegalArgumentException.
package com.google.android.gms.cast;

import org.json.JSONObject;

public final class MediaTrack {

    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_AUDIO = 2;
    public static final int TYPE_VIDEO = 3;

    public static final int SUBTYPE_UNKNOWN = -1;
    public static final int SUBTYPE_NONE = 0;
    public static final int SUBTYPE_SUBTITLES = 1;
    public static final int SUBTYPE_CAPTIONS = 2;
    public static final int SUBTYPE_DESCRIPTIONS = 3;
    public static final int SUBTYPE_CHAPTERS = 4;
    public static final int SUBTYPE_METADATA = 5;

    private final long mId;
    private final int mType;
    private final int mSubtype;
    private final String mLanguage;
    private final String mName;

    /**
     * Content id, content type and custom data set on the builder are dropped here, while the
     * library's MediaTrack keeps them for its getters.
     */
    private MediaTrack(Builder builder) {
        mId = builder.mId;
        mType = builder.mType;
        mSubtype = builder.mSubtype;
        mLanguage = builder.mLanguage;
        mName = builder.mName;
    }

    public long getId() {
        return mId;
    }

    public int getType() {
        return mType;
    }

    public String getLanguage() {
        return mLanguage;
    }

    @Override
    public String toString() {
        return "MediaTrack{id=" + mId + ", type=" + mType + ", subtype=" + mSubtype + ", "
                + mLanguage + ", " + mName + "}";
    }

    public static final class Builder {
        private final long mId;
        private final int mType;
        private int mSubtype = SUBTYPE_NONE;
        private String mContentId;
        private String mContentType;
        private JSONObject mCustomData;
        private String mLanguage;
        private String mName;

        public Builder(long trackId, int trackType) {
            if (trackType != TYPE_TEXT && trackType != TYPE_AUDIO && trackType != TYPE_VIDEO) {
                throw new IllegalArgumentException("Invalid track type " + trackType);
            }
            mId = trackId;
            mType = trackType;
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

        public Builder setSubtype(int subtype) {
            if (mType != TYPE_TEXT && subtype != SUBTYPE_NONE && subtype != SUBTYPE_UNKNOWN) {
                throw new IllegalArgumentException("Only text tracks have a subtype");
            }
            mSubtype = subtype;
            return this;
        }

        public MediaTrack build() {
            return new MediaTrack(this);
        }
    }
}
