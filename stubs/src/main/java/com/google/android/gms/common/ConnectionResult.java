// Stand-in for Google Play services (com.google.android.gms.common), which no registry here
// serves: why a GoogleApiClient failed to connect.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int NETWORK_ERROR = 7;

    private final int mErrorCode;

    public ConnectionResult(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + mErrorCode + "}";
    }
}
