// Stand-in for Google Play services (com.google.android.gms.common.api), which no registry here
// serves: the outcome of an asynchronous call.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
