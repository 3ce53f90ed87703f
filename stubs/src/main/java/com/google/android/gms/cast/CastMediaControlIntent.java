// Stand-in for Google Cast (com.google.android.gms.cast), which no registry here serves: the
// MediaRouter control category of the routes that can run a given receiver app.
package com.google.android.gms.cast;

public final class CastMediaControlIntent {

    private CastMediaControlIntent() {
    }

    public static String categoryForCast(String applicationId) {
        return "com.google.android.gms.cast.CATEGORY_CAST/" + applicationId;
    }
}
