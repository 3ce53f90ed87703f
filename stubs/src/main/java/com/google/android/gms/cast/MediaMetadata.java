// Stand-in for Google Cast (com.google.android.gms.cast), which no registry here serves: the
// title, subtitle and images of a media item.
package com.google.android.gms.cast;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MediaMetadata {

    public static final int MEDIA_TYPE_MOVIE = 1;
    public static final String KEY_TITLE = "title";
    public static final String KEY_SUBTITLE = "subtitle";

    private final int mMediaType;
    private final Map<String, String> mStrings = new HashMap<>();
    private final List<WebImage> mImages = new ArrayList<>();

    public MediaMetadata(int mediaType) {
        mMediaType = mediaType;
    }

    /**
     * Any key takes any string here, while the library throws IllegalArgumentException for a null
     * or empty key.
     */
    public void putString(String key, String value) {
        mStrings.put(key, value);
    }

    public void addImage(WebImage image) {
        mImages.add(image);
    }

    @Override
    public String toString() {
        return "MediaMetadata{type=" + mMediaType + ", " + mStrings + ", images=" + mImages + "}";
    }
}
