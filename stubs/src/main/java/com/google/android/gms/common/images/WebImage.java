// Stand-in for Google Play services (com.google.android.gms.common.images), which no registry
// here serves: an image address with its size, carried in media metadata.
package com.google.android.gms.common.images;

import android.net.Uri;

public final class WebImage {

    private final Uri mUrl;
    private final int mWidth;
    private final int mHeight;

    public WebImage(Uri url, int width, int height) {
        mUrl = url;
        mWidth = width;
        mHeight = height;
    }

    @Override
    public String toString() {
        return "WebImage{" + mUrl + " " + mWidth + "x" + mHeight + "}";
    }
}
