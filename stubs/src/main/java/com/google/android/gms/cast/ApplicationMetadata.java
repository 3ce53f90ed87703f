// Stand-in for Google Cast (com.google.android.gms.cast), which no registry here serves: which
// receiver app runs on a device.
package com.google.android.gms.cast;

public final class ApplicationMetadata {

    private final String mApplicationId;

    ApplicationMetadata(String applicationId) {
        mApplicationId = applicationId;
    }

    public String getApplicationId() {
        return mApplicationId;
    }

    @Override
    public String toString() {
        return "ApplicationMetadata{id=" + mApplicationId + "}";
    }
}
