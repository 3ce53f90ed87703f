// Stand-in for Google Cast (com.google.android.gms.cast, the GoogleApiClient API), which no
// registry here serves: the Cast API of a client connected to a stand-in CastDevice. Launch, join
// and leave a receiver app, volume and mute, and messages on a namespace; results and callbacks
// reach the sender on the main thread. Calls on a client that is not connected throw
// IllegalStateException.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

public final class Cast {

    public static final Api<CastOptions> API =
            new Api<>(options -> options.mDevice != null && options.mDevice.isUp());

    public static final CastApi CastApi = new CastApi();

    private Cast() {
    }

    public static final class CastOptions {
        final CastDevice mDevice;
        final Listener mListener;

        private CastOptions(CastDevice device, Listener listener) {
            mDevice = device;
            mListener = listener;
        }

        public static Builder builder(CastDevice device, Listener listener) {
            return new Builder(device, listener);
        }

        public static final class Builder {
            private final CastDevice mDevice;
            private final Listener mListener;

            private Builder(CastDevice device, Listener listener) {
                mDevice = device;
                mListener = listener;
            }

            public CastOptions build() {
                return new CastOptions(mDevice, mListener);
            }
        }
    }

    /** Events of the device a client is connected to. */
    public abstract static class Listener {
        public void onApplicationStatusChanged() {
        }

        public void onVolumeChanged() {
        }

        public void onApplicationDisconnected(int statusCode) {
        }
    }

    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }

    public interface ApplicationConnectionResult extends Result {
        ApplicationMetadata getApplicationMetadata();

        String getSessionId();

        String getApplicationStatus();

        boolean getWasLaunched();
    }

    public static final class CastApi {

        private CastApi() {
        }

        public PendingResult<ApplicationConnectionResult> launchApplication(
                GoogleApiClient client, String applicationId, LaunchOptions launchOptions) {
            return new PendingResult<>(deviceOf(client).launch(client, applicationId));
        }

        public PendingResult<ApplicationConnectionResult> joinApplication(
                GoogleApiClient client, String applicationId) {
            return new PendingResult<>(deviceOf(client).join(client, applicationId));
        }

        public PendingResult<Status> leaveApplication(GoogleApiClient client) {
            deviceOf(client).leave(client);
            return new PendingResult<>(Status.SUCCESS);
        }

        /** The running receiver app, or null when none runs. */
        public ApplicationMetadata getApplicationMetadata(GoogleApiClient client) {
            return deviceOf(client).runningApplication();
        }

        public double getVolume(GoogleApiClient client) {
            return deviceOf(client).getVolume();
        }

        public boolean isMute(GoogleApiClient client) {
            return deviceOf(client).isMute();
        }

        public void setVolume(GoogleApiClient client, double volume) throws IOException {
            deviceOf(client).setVolume(volume);
        }

        public void setMute(GoogleApiClient client, boolean mute) throws IOException {
            deviceOf(client).setMute(mute);
        }

        /** Sends message to the receiver app; its answers reach the namespace's callbacks. */
        public PendingResult<Status> sendMessage(GoogleApiClient client, String namespace, String message) {
            return new PendingResult<>(deviceOf(client).receive(client, namespace, message));
        }

        /** A null callbacks removes the namespace's callback. */
        public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace,
                                                MessageReceivedCallback callbacks) throws IOException {
            deviceOf(client).setMessageReceivedCallbacks(client, namespace, callbacks);
        }
    }

    static CastDevice deviceOf(GoogleApiClient client) {
        if (client == null || !client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return client.getOptions(API).mDevice;
    }

    static Listener listenerOf(GoogleApiClient client) {
        return client.getOptions(API).mListener;
    }
}
