// Stand-in for Google Play services (com.google.android.gms.common.api), which no registry here
// serves: a client connection to the APIs it was built with. connect() succeeds on the main
// thread when every API can reach its target (for Cast: the stand-in device is up), and fails
// with NETWORK_ERROR otherwise.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private enum State { DISCONNECTED, CONNECTING, CONNECTED }

    private final Map<Api<?>, Object> mApis;
    private final List<ConnectionCallbacks> mConnectionCallbacks;
    private final List<OnConnectionFailedListener> mFailedListeners;
    private volatile State mState = State.DISCONNECTED;

    private GoogleApiClient(Builder builder) {
        mApis = builder.mApis;
        mConnectionCallbacks = builder.mConnectionCallbacks;
        mFailedListeners = builder.mFailedListeners;
    }

    public static final class Builder {
        private final Map<Api<?>, Object> mApis = new LinkedHashMap<>();
        private final List<ConnectionCallbacks> mConnectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<>();

        public Builder(Context context) {
        }

        public <O> Builder addApi(Api<O> api, O options) {
            mApis.put(api, options);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mConnectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    public void connect() {
        if (mState != State.DISCONNECTED) {
            return;
        }
        mState = State.CONNECTING;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mState != State.CONNECTING) {
                return;
            }
            // Success here depends only on each Api's predicate applied to the options passed to
            // addApi, not on Google Play services, and every failure reports NETWORK_ERROR
            // whatever the cause.
            if (allReachable()) {
                mState = State.CONNECTED;
                for (ConnectionCallbacks callbacks : mConnectionCallbacks) {
                    callbacks.onConnected(null);
                }
            } else {
                mState = State.DISCONNECTED;
                for (OnConnectionFailedListener listener : mFailedListeners) {
                    listener.onConnectionFailed(new ConnectionResult(ConnectionResult.NETWORK_ERROR));
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private boolean allReachable() {
        for (Map.Entry<Api<?>, Object> entry : mApis.entrySet()) {
            if (!((Api<Object>) entry.getKey()).mReachable.test(entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    public void disconnect() {
        mState = State.DISCONNECTED;
    }

    public boolean isConnected() {
        return mState == State.CONNECTED;
    }

    public boolean isConnecting() {
        return mState == State.CONNECTING;
    }

    /** Stand-in only: the options this client was built with for api, or null. */
    @SuppressWarnings("unchecked")
    public <O> O getOptions(Api<O> api) {
        return (O) mApis.get(api);
    }
}
