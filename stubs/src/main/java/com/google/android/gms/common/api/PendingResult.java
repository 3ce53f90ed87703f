// Stand-in for Google Play services (com.google.android.gms.common.api), which no registry here
// serves: a result that the stand-in has already worked out, handed to its callback on the main
// thread, as the real library does.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {

    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(mResult));
    }
}
