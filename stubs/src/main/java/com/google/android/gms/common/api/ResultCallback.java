// Stand-in for Google Play services (com.google.android.gms.common.api), which no registry here
// serves: receives the result of a PendingResult.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
