// Stand-in for Google Play services (com.google.android.gms.common.api), which no registry here
// serves: an API that a GoogleApiClient is built with. The stand-in API says whether a client
// with the given options can connect (for Cast: whether the device is up).
package com.google.android.gms.common.api;

import java.util.function.Predicate;

public final class Api<O> {

    final Predicate<O> mReachable;

    public Api(Predicate<O> reachable) {
        mReachable = reachable;
    }
}
