// Stand-in for Google Cast (com.google.android.gms.cast), which no registry here serves: the
// media item a sender loads on the receiver.
package com.google.android.gms.cast;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class MediaInfo {

    public static final int STREAM_TYPE_NONE = 0;
    public static final int STREAM_TYPE_BUFFERED = 1;
    public static final int STREAM_TYPE_LIVE = 2;
    /** Stream duration when it is not known. */
    public static final long UNKNOWN_DURATION = -1;

    private final String mContentId;
    private final int mStreamType;
    private final String mContentType;
    private final MediaMetadata mMetadata;
    private final JSONObject mCustomData;
    private final List<MediaTrack> mMediaTracks;
    private final long mStreamDuration;

    private MediaInfo(Builder builder) {
        mContentId = builder.mContentId;
        mStreamType = builder.mStreamType;
        mContentType = builder.mContentType;
        mMetadata = builder.mMetadata;
        mCustomData = builder.mCustomData;
        mMediaTracks = builder.mMediaTracks;
        mStreamDuration = builder.mStreamDuration;
    }

    public String getContentId() {
        return mContentId;
    }

    public int getStreamType() {
        return mStreamType;
    }

    public JSONObject getCustomData() {
        return mCustomData;
    }

    public List<MediaTrack> getMediaTracks() {
        return mMediaTracks;
    }

    public long getStreamDuration() {
        return mStreamDuration;
    }

    /** The same item with the duration the receiver found. */
    MediaInfo withStreamDuration(long duration) {
        return new Builder(mContentId).setStreamType(mStreamType).setContentType(mContentType)
                .setMetadata(mMetadata).setCustomData(mCustomData).setMediaTracks(mMediaTracks)
                .setStreamDuration(duration).build();
    }

    @Override
    public String toString() {
        return "MediaInfo{" + mContentId + ", streamType=" + mStreamType + ", " + mContentType
                + ", duration=" + mStreamDuration + ", " + mMetadata + ", tracks=" + mMediaTracks + "}";
    }

    public static final class Builder {
        private final String mContentId;
        private int mStreamType = STREAM_TYPE_NONE;
        private String mContentType;
        private MediaMetadata mMetadata;
        private JSONObject mCustomData;
        private List<MediaTrack> mMediaTracks = new ArrayList<>();
        private long mStreamDuration = UNKNOWN_DURATION;

        /**
         * A null or empty content id is accepted here, while the library's builder throws
         * IllegalArgumentException for it.
         */
        public Builder(String contentId) {
            mContentId = contentId;
        }

        /**
         * Any int is stored, even one that matches no stream type constant, while the library's
         * setter rejects such a value with IllegalArgumentException.
         */
        public Builder setStreamType(int streamType) {
            mStreamType = streamType;
            return this;
        }

        public Builder setContentType(String contentType) {
            mContentType = contentType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            mMetadata = metadata;
            return this;
        }

        public Builder setCustomData(JSONObject customData) {
            mCustomData = customData;
            return this;
        }

        public Builder setMediaTracks(List<MediaTrack> mediaTracks) {
            mMediaTracks = mediaTracks;
            return this;
        }

        public Builder setStreamDuration(long duration) {
            mStreamDuration = duration;
            return this;
        }

        public MediaInfo build() {
            return new MediaInfo(this);
        }
    }
}
