/*
 * Drives a card that launches the app on the chosen screen device and finishes once the screen
 * side connects. start checks the connection manager's state. If the screen is not yet connected,
 * it builds the card view and calls launchAndConnect; if it is already connected, it either
 * finishes at once or just shows the view. Later progress arrives through a local broadcast, which
 * refreshes the view and then finishes, fails or keeps waiting. A finish with no video playing or
 * queued waits 2000 ms through a single pending countdown runnable, which the abort, failure and
 * cancel paths cancel first.
 */
package tv.belsario.repackaged;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

import tv.belsario.metrics.MetricsEvent;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;

/**
 * Card that launches and connects to the selected device.
 */
public class DeviceCard extends CardController implements DeviceCardContract.Listener {
    /**
     * Holds at most one pending countdown and is null when none is scheduled, so
     * cancelSelectionCountDown can tell whether there is anything to remove.
     */
    private Runnable countDownRunnable;

    public DeviceCard(Controller context) {
        super(context);
    }

    @Override
    protected boolean startConnection() {
        // The view is created only once the base connection step succeeds; otherwise false is
        // passed up and no view exists.
        if (!super.startConnection())
            return false;
        cardView = ComponentRegistry.getUiComponents().createDeviceCardView(this);

        return true;
    }

    @Override
    public boolean start(Controller bundle) {
        if (!super.start(bundle)) {
            return false;
        }

        ScreenDevice pendingDevice = ConnectionManagerProvider.getInstance().getDevice();
        ConnectionManager.State connectionState = ConnectionManagerProvider.getInstance().getState();

        //
        // Not connected to the screen yet: launch and connect to the device
        //
        if (ConnectionManager.State.SCREEN_CONNECTED != connectionState) {
            Logger.v(logTag, "Launching DeviceCard (Starting LaunchAndConnect...) ");
            startConnection();
            ConnectionManagerProvider.getInstance().launchAndConnect(pendingDevice);
        } else {

            // Already connected: finish immediately when a video is playing or queued,
            // otherwise show the card
            if (VideoSessionManager.getInstance().getCurrentVideo() != null || VideoSessionManager.getInstance().getQueuedVideo() != null) {
                onFinish();
            } else {
                Logger.v(logTag, "Launching DeviceCard (Connected but no video)");
                startConnection();
            }
        }

        // Returns true even when the already-connected branch has finished the card straight away.
        return true;
    }

    @Override
    protected void onAbort() {
        // The countdown is cancelled first so a pending delayed finish cannot run after the card
        // has failed.
        cancelSelectionCountDown();

        // Ignore any ongoing launching
        onFailure();
    }

    @Override
    protected void registerReceivers() {
        super.registerReceivers();
        registerLocalReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                onDeviceStateChanged();
            }
        }, new IntentFilter("tv.belsario.action.SELECTED_DEVICE_STATE_CHANGED"));

    }

    /**
     * Runs on each SELECTED_DEVICE_STATE_CHANGED broadcast. SCREEN_CONNECTED leads to
     * finishWithDelay, while DISCONNECTED and PHONE_CONNECTED each cancel the countdown and fail
     * the card; any other state only refreshes the view.
     */
    private void onDeviceStateChanged() {
        ConnectionManager pc = ConnectionManagerProvider.getInstance();
        Logger.d(logTag, "Device state changed " + pc.getState());

        // The view may not exist yet if startConnection never got past the base check.
        if (cardView != null) {
            ((DeviceCardContract.View) cardView).refresh();
        }

        if (ConnectionManager.State.SCREEN_CONNECTED == pc.getState()) {
            Logger.v(logTag, "App launch success on " + pc.getDevice().friendlyName);
            finishWithDelay();
            return;
        } else if (ConnectionManager.State.DISCONNECTED == pc.getState()) {
            Logger.v(logTag, "App connection disconnected");
            cancelSelectionCountDown();
            onFailure();
        }
        if (ConnectionManager.State.PHONE_CONNECTED == pc.getState()) {
            Logger.v(logTag, "App connection Phone connected");
            cancelSelectionCountDown();
            onFailure();
        }
    }

    /**
     * Holds the card weakly, so a countdown still queued on the UI thread does not keep a
     * discarded card reachable; if the card is gone when the countdown runs, nothing happens.
     */
    private static class WeakFinishRunnable implements Runnable {

        private final WeakReference<DeviceCard> ref;

        private WeakFinishRunnable(@NonNull DeviceCard deviceCard) {
            ref = new WeakReference<>(deviceCard);
        }

        @Override
        public void run() {
            DeviceCard deviceCard = ref.get();
            if(deviceCard != null) {
                deviceCard.onCountDownFinished();
            }

            ref.clear();
        }
    }

    private void startSelectionCountDown() {
        Logger.v(logTag, "Starting selection count down timer");
        // Cancels any earlier countdown first, so repeated calls restart the 2000 ms wait instead
        // of queuing several finishes.
        cancelSelectionCountDown();

        countDownRunnable = new WeakFinishRunnable(this);
        AsyncManager.runOnUIDelayed(countDownRunnable, 2000L);

    }

    private void cancelSelectionCountDown() {
        Logger.v(logTag, "Aborting selection count down timer");

        if (countDownRunnable != null) {
            AsyncManager.cancelUIRunnable(countDownRunnable);
            countDownRunnable = null;
        }
    }

    private void onCountDownFinished() {
        Logger.v(logTag, "Finished selection count down timer");
        onFinish();
    }

    public void finishWithDelay() {
        Logger.d(logTag, "onFinishWithDelay() called");
        // Finish right away when a video is playing or queued; otherwise wait before finishing
        if (VideoSessionManager.getInstance().getCurrentVideo() != null || VideoSessionManager.getInstance().getQueuedVideo() != null) {
            Logger.v(logTag, "Finishing without delay: shouldPopCardOnHide");
            shouldPopCardOnHide = false;
            onFinish();

        } else {
            Logger.v(logTag, "Finishing with delay");
            startSelectionCountDown();
        }
    }

    @Override
    public void cancelLaunch() {
        ScreenDevice launchingDevice = ConnectionManagerProvider.getInstance().getDevice();
        ConnectionManager.State phoneConnectionState = ConnectionManagerProvider.getInstance().getState();

        // The cancel metric is logged only when a device is known and the screen side has not
        // connected yet; cancelling after a screen connection logs nothing.
        if (launchingDevice != null) {
            //if the device is launching, or we are in the middle of handoff, then log it as cancel event
            if (phoneConnectionState != ConnectionManager.State.SCREEN_CONNECTED) {
                MetricsTracker.logAppLaunchEvent(MetricsEvent.APP_LAUNCH_CONNECT_CANCELLED, MetricsEvent.APP_LAUNCH_CONNECT_STARTED, 0L, 0L, "USER_INVOKED_CANCEL", launchingDevice, null);
            }
        }
        // The countdown is dropped before the connection is cancelled and the card finished, so no
        // delayed finish follows this one.
        cancelSelectionCountDown();
        ConnectionManagerProvider.getInstance().cancelConnection();
        onFinish();
    }
}
