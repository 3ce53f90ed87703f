/*
 * Drives the device status card while a screen device is launched and connected, and decides when
 * the flow moves on to the player or fails. start either skips the card, finishes at once, or
 * shows it and begins launchAndConnect. After that, two inputs push the flow forward: device-state
 * broadcasts, handled in onDeviceStateChanged, and sync messages from the video service, which
 * show whether a video is playing. Both inputs end in onFinish or onFailure. A single
 * countDownRunnable slot holds the pending two-second delayed finish, and every path that finishes
 * or fails cancels it first.
 */
package tv.belsario.repackaged;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

import tv.belsario.metrics.MetricsEvent;
import tv.belsario.sync.channel.base.SyncMessageEmitter;
import tv.belsario.sync.message.HelloMessage;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;

public class DeviceCardScenario extends BaseCardFragment implements CardContract.Presenter {

    /**
     * Handles each message on the UI thread. Only HelloMessage and VideoStatusMessage can mark a
     * video as playing, and any other message type leaves videoIsPlaying false, so the handler
     * does nothing.
     */
    private SyncMessageEmitter.SyncMessageReceiver syncMessageReceiver = new SyncMessageEmitter.SyncMessageReceiver() {
        @Override
        public void onSyncMessageReceived(final SyncMessage syncMessage) {
            AsyncManager.runOnUI(new Runnable() {
                @Override
                public void run() {
                    Logger.d(TAG, "Received sync message: " + syncMessage.getName() + ", " + syncMessage);

                    boolean videoIsPlaying = false;

                    if (syncMessage instanceof HelloMessage) {
                        HelloMessage helloMessage = (HelloMessage) syncMessage;
                        videoIsPlaying = helloMessage.isVideoInProgress();
                    } else if (syncMessage instanceof VideoStatusMessage) {
                        VideoStatusMessage videoStatusMessage = (VideoStatusMessage) syncMessage;
                        // Any status other than INTERRUPTED, including null, counts as playing.
                        videoIsPlaying =  !"INTERRUPTED".equals(videoStatusMessage.getVideoStatus());
                    }

                    if (videoIsPlaying) {
                        if (shouldStayOnDeviceCard()) {
                            return;
                        }

                        if (card != null) {
                            ((CardContract.View) card).hide();
                        }

                        // Cleared before onFinish, the same step finishWithDelay takes when it
                        // leaves the card for the player.
                        shouldPopOnHide = false;
                        Logger.d(TAG, "[SWITCH TO PLAYER SCENARIO] Video is now playing, we should switch to the player");
                        onFinish();
                    }
                }
            });
        }
    };

    /**
     * Holds the scenario only through a WeakReference, so a pending delayed post does not keep a
     * discarded scenario reachable. A run after the scenario has been collected does nothing.
     */
    private static class CountDownTask implements Runnable {
        private final WeakReference<DeviceCardScenario> scenario;

        private CountDownTask(@NonNull DeviceCardScenario scenario) {
            this.scenario = new WeakReference<>(scenario);
        }

        @Override
        public void run() {
            DeviceCardScenario scenario = this.scenario.get();
            if (scenario != null) {
                scenario.onCountDownFinished();
            }
            this.scenario.clear();
        }
    }

    /**
     * Single pending delayed task, either a CountDownTask or the disconnect-and-finish task, so
     * scheduling one replaces the other.
     */
    private Runnable countDownRunnable;

    public DeviceCardScenario(StateManager stateManager) {
        super(stateManager);
    }

    /**
     * Returns true when the card has to stay despite a playing video. Example: no requested video,
     * a current video, and a route other than PLAYER gives true. The same case with a PLAYER route
     * gives false, so the caller switches to the player.
     */
    private boolean shouldStayOnDeviceCard() {
        ActiveApp requestedVideo = ServiceLocator.getVideoService().getRequestedVideo();
        ActiveApp currentVideo = ServiceLocator.getVideoService().getCurrentVideo();
        CurrentDeviceModel.RouteType routeType = SessionStateManager.getInstance().getRouteType();

        if (requestedVideo == null && currentVideo == null) {
            Logger.d(TAG, "[NO VIDEO SCENARIO] Rare scenario! No requested video and no current video, lets stay on the device status card");
            return true;
        } else if (requestedVideo == null && (routeType != CurrentDeviceModel.RouteType.PLAYER)) {
            Logger.d(TAG, "[PREVIEW MODE SCENARIO] We have just joined a video but the TV app says the route is not player, lets stay on the device status card");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Every state change refreshes the card first, and then only the four states checked below
     * lead to an action.
     */
    private void onDeviceStateChanged() {
        CurrentDeviceModel sessionStateManager = SessionStateManager.getInstance();
        Logger.d(TAG, "Device state changed " + sessionStateManager.getDeviceState());

        if (card != null) {
            ((CardContract.View) card).refresh();
        }

        if (CurrentDeviceModel.DeviceState.SCREEN_APP_LAUNCH_COMPLETED == sessionStateManager.getDeviceState()) {
            Logger.v(TAG, "App launch completed on " + sessionStateManager.getCurrentDevice().name);
            // wait 2 seconds, then disconnect and finish
            cancelCountDown();
            // After the launch completes, the session is disconnected two seconds later and the
            // scenario finishes.
            countDownRunnable = new Runnable() {
                        @Override
                        public void run() {
                            SessionStateManager.getInstance().disconnectCurrent();
                            onFinish();
                        }
                    };
            AsyncManager.runOnUIDelayed(countDownRunnable, 2000);
        } else if (CurrentDeviceModel.DeviceState.SCREEN_CONNECTED == sessionStateManager.getDeviceState()) {
            Logger.v(TAG, "App launch success on " + sessionStateManager.getCurrentDevice().name);
            // Once the screen is connected, the finish waits on the video state, which
            // finishWithDelay checks.
            finishWithDelay();
        } else {
            if (CurrentDeviceModel.DeviceState.DISCONNECTED == sessionStateManager.getDeviceState()) {
                Logger.v(TAG, "App connection disconnected");
                cancelCountDown();
                // Losing the connection, or falling back to the phone, fails the scenario and
                // drops any pending finish.
                onFailure();
            }
            if (CurrentDeviceModel.DeviceState.PHONE_CONNECTED == sessionStateManager.getDeviceState()) {
                Logger.v(TAG, "App connection Phone connected");
                cancelCountDown();
                onFailure();
            }
        }
    }

    private void startCountDown() {
        Logger.v(TAG, "Starting selection count down timer");
        // Cancelling first keeps at most one delayed finish pending.
        cancelCountDown();
        countDownRunnable = new CountDownTask(this);
        AsyncManager.runOnUIDelayed(countDownRunnable, 2000);
    }

    private void cancelCountDown() {
        Logger.v(TAG, "Aborting selection count down timer");
        // Null means nothing is pending, so calling this twice in a row is harmless.
        if (countDownRunnable != null) {
            AsyncManager.cancelUIRunnable(countDownRunnable);
            countDownRunnable = null;
        }
    }

    private void onCountDownFinished() {
        Logger.v(TAG, "Finished selection count down timer");
        onFinish();
    }

    @Override
    protected boolean launchDeviceCard() {
        // The base class decides whether a card may be shown. On false, no card is created and no
        // sync receiver is added.
        if (!super.launchDeviceCard()) {
            return false;
        }
        card = CardManager.getCardFactory().createCard(DeviceCardScenario.this);

        SyncMessageEmitter videoService = (SyncMessageEmitter) ServiceLocator.getVideoService();
        // The sync receiver is added only when a card is shown, and dismissCard and
        // unregisterReceivers both remove it.
        videoService.addReceiver(syncMessageReceiver);

        return true;
    }


    @Override
    public boolean start(final StateManager stateManager) {
        if (!super.start(stateManager)) {
            return false;
        }

        Device device = SessionStateManager.getInstance().getCurrentDevice();
        // A SmartHandoff device whose setup mode says not to launch skips the card entirely and
        // hands over to a DelayedFinishState.
        if (device instanceof SmartHandoffDevice && !((SmartHandoffDevice) device).getAppSetupMode().shouldLaunch()) {
            Logger.d(TAG, "Skipping DeviceCard for SmartHandoff device");
            onFinish(new DelayedFinishState(this));
            return true;
        }

        Device currentDevice = SessionStateManager.getInstance().getCurrentDevice();
        CurrentDeviceModel.DeviceState deviceState = SessionStateManager.getInstance().getDeviceState();
        CurrentDeviceModel.RouteType routeType = SessionStateManager.getInstance().getRouteType();

        // Only a device that is not yet screen-connected triggers launchAndConnect; the connected
        // branches below show the card in the same cases in which shouldStayOnDeviceCard returns
        // true.
        if (CurrentDeviceModel.DeviceState.SCREEN_CONNECTED != deviceState) {
            Logger.v(TAG, "Launching DeviceCard (Starting LaunchAndConnect...) ");
            launchDeviceCard();

            SessionStateManager.getInstance().launchAndConnect(currentDevice);

        } else if (ServiceLocator.getVideoService().getRequestedVideo() == null && ServiceLocator.getVideoService().getCurrentVideo() == null) {
            Logger.v(TAG, "Launching DeviceCard (Connected but no video)");
            launchDeviceCard();

        } else if (ServiceLocator.getVideoService().getRequestedVideo() == null && routeType != CurrentDeviceModel.RouteType.PLAYER) {
            Logger.v(TAG, "Launching DeviceCard (Connected, no requested video and not in player route)");
            launchDeviceCard();

        } else {

            // Connected with a video already requested, or playing in the player route, needs no
            // card.
            onFinish();
        }

        return true;
    }

    @Override
    protected void dismissCard() {
        // Dismissal is treated as failure, and the pending finish is cancelled so it cannot fire
        // onFinish afterwards.
        cancelCountDown();
        onFailure();

        Logger.d(TAG, "onDismissed() called");
        SyncMessageEmitter videoService = (SyncMessageEmitter) ServiceLocator.getVideoService();
        videoService.removeReceiver(syncMessageReceiver);
    }

    @Override
    protected void registerReceivers() {
        super.registerReceivers();

        BroadcastReceiver deviceStateChangedReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                onDeviceStateChanged();
            }
        };
        // Device state changes reach onDeviceStateChanged only through this broadcast action, for
        // as long as the receiver stays registered.
        registerReceiver(deviceStateChangedReceiver, new IntentFilter("tv.belsario.action.SELECTED_DEVICE_STATE_CHANGED"));
    }

    @Override
    protected void unregisterReceivers() {
        super.unregisterReceivers();

        Logger.d(TAG, "Removing sync message receiver");
        SyncMessageEmitter videoService = (SyncMessageEmitter) ServiceLocator.getVideoService();
        videoService.removeReceiver(syncMessageReceiver);
    }

    @Override
    public void finishWithDelay() {
        Logger.d(TAG, "onFinishWithDelay() called");

        // Example: connected but with neither a requested nor a current video, the card stays for
        // two seconds and CountDownTask then calls onFinish.
        if (ServiceLocator.getVideoService().getRequestedVideo() == null && ServiceLocator.getVideoService().getCurrentVideo() == null) {
            // no video yet: wait before finishing
            Logger.v(TAG, "Finishing with delay");
            startCountDown();
        } else {

            if (shouldStayOnDeviceCard()) {
                return;
            }

            Logger.v(TAG, "Finishing without delay: shouldPopCardOnHide");

            if (card != null) {
                ((CardContract.View) card).hide();
            }

            shouldPopOnHide = false;
            onFinish();
        }

    }

    @Override
    public void onUserDisconnect() {
        Device device = SessionStateManager.getInstance().getCurrentDevice();
        CurrentDeviceModel.DeviceState currentDeviceState = SessionStateManager.getInstance().getDeviceState();

        Logger.d(TAG, "User pressed disconnect on device card. State: " + currentDeviceState + " Device: " + device);

        // The cancellation metric is recorded only when a device exists and the connect has not
        // reached SCREEN_CONNECTED, which is a cancel during launch.
        if (device != null && currentDeviceState != CurrentDeviceModel.DeviceState.SCREEN_CONNECTED) {
            CardAnalytics.track(MetricsEvent.APP_LAUNCH_CONNECT_CANCELLED, MetricsEvent.APP_LAUNCH_CONNECT_STARTED, 0L, 0L, "USER_INVOKED_CANCEL", device, null);
        }

        // Cancelling before the disconnect keeps a pending delayed task from calling onFinish a
        // second time.
        cancelCountDown();
        SessionStateManager.getInstance().disconnectCurrent();
        onFinish();
    }

    @Override
    public void cardWasDismissed(Fragment cardFragment) {
        super.cardWasDismissed(cardFragment);
    }
}
