package tv.belsario.ui.workflows.v2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.metrics.MetricsEvent;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.repackaged.DelayedFinishState;
import tv.belsario.repackaged.SmartHandoffDevice;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.presentations.cards.implementations.deviceCard.DeviceCardContract;
import tv.belsario.ui.workflows.states.types.ThreadSafeStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;

/**
 * Shows the device card while the app launches and connects on the selected device. It finishes
 * once the screen is connected (or, on a launch-only device, launched) and fails on disconnect or
 * dismissal.
 */
public class DeviceCardManager extends ThreadSafeStateManager implements DeviceCardContract.Controller {

    // Member variables
    public Runnable mSelectionTimerTask;


    public DeviceCardManager(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    @Override
    public boolean show() {

        if (super.show() == false) {
            return false;
        }

        // The view is assigned only after the base show() succeeds. It stays null when start()
        // finishes silently.
        this.view = BelsarioUi.getStackManager().showDeviceCard(this);

        return true;
    }

    @Override
    public boolean start(TreeStateManager previousState) {
        if (super.start(previousState) == false) {
            return false;
        }

        DeviceInstance selectedDevice = CurrentDeviceModelFactory.getInstance().getSelectedDevice();
        // Handoff devices whose setup mode says not to launch skip the card entirely and go to
        // DelayedFinishState.
        if (selectedDevice instanceof SmartHandoffDevice && !((SmartHandoffDevice) selectedDevice).getAppSetupMode().shouldLaunch()) {
            Logger.d(LOG_TAG, "Skipping DeviceCard for SmartHandoff device");
            onFinish(new DelayedFinishState(this));
            return true;
        }

        CurrentDeviceModel.DeviceState deviceState = CurrentDeviceModelFactory.getInstance().getSelectedDeviceState();
        // Any state other than SCREEN_CONNECTED, including DISCONNECTED, starts
        // launch-and-connect. The card is shown first so progress is visible, and the result
        // arrives later through the SELECTED_DEVICE_STATE_CHANGED broadcast.
        if (CurrentDeviceModel.DeviceState.SCREEN_CONNECTED != deviceState) {
            Logger.v(LOG_TAG, "Launching DeviceCard (Starting LaunchAndConnect...) ");
            show();
            CurrentDeviceModelFactory.getInstance().launchAndConnect(selectedDevice);
        } else {

            // Final check, show only if we don't have a video to be destined to
            if (CurrentVideoModel.getInstance().getRequestedVideo() == null &&
                    CurrentVideoModel.getInstance().getCurrentVideo() == null) {
                Logger.v(LOG_TAG, "Launching DeviceCard (Connected but no video)");
                show();
            } else {

                // if we have an app connected and we have a video to be destined to, we silently proceed
                onFinish();
            }
        }

        return true;
    }

    @Override
    public void onDismissed() {
        // Cancels any pending timer so it cannot call onFinish() after this manager has already
        // failed.
        abortSelectionCountdown();
        onFailure();
    }

    @Override
    public void addModelListeners() {
        super.addModelListeners();

        registerBroadcastReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onSelectedDeviceStateChanged();
            }
        }, new IntentFilter("tv.belsario.action.SELECTED_DEVICE_STATE_CHANGED"));

    }

    @Override
    public void userDidPressDisconnect() {

        DeviceInstance selected = CurrentDeviceModelFactory.getInstance().getSelectedDevice();

        CurrentDeviceModel.DeviceState deviceState = CurrentDeviceModelFactory.getInstance().getSelectedDeviceState();
        if (selected != null) {
            // A cancellation metric is logged only while launch was still in progress, meaning not
            // yet screen-connected. Deselection happens in every case.
            if (deviceState != CurrentDeviceModel.DeviceState.SCREEN_CONNECTED) {
                MetricsAdapter.logStageCancelled(MetricsEvent.APP_LAUNCH_CONNECT_CANCELLED, MetricsEvent.APP_LAUNCH_CONNECT_STARTED, 0, 0, "USER_INVOKED_CANCEL", selected, null);
            }
        }

        abortSelectionCountdown();
        CurrentDeviceModelFactory.getInstance().deselect();

        onFinish();
    }

    public final void onSelectedDeviceStateChanged() {

        CurrentDeviceModel m = CurrentDeviceModelFactory.getInstance();

        // The view can be null here when start() never called show().
        if (this.view != null) {
            ((DeviceCardContract.View) this.view).onDeviceStateChanged();
        }

        // Only the settled states act. Intermediate states just refresh the card.
        if (CurrentDeviceModel.DeviceState.SCREEN_APP_LAUNCH_COMPLETED == m.getSelectedDeviceState()) {
            Logger.v(LOG_TAG, "App launch completed on " + m.getSelectedDevice().mFriendlyName);
            // A launch-only device: the countdown's 2 seconds, then disconnect and finish
            startSelectionCountdown();
        } else if (CurrentDeviceModel.DeviceState.SCREEN_CONNECTED == m.getSelectedDeviceState()) {
            Logger.v(LOG_TAG, "App launch success on " + m.getSelectedDevice().mFriendlyName);
            // When there is no video, the card lingers before finishing. When there is one, it
            // finishes at once.
            onFinishWithDelay();
        } else if (CurrentDeviceModel.DeviceState.DISCONNECTED == m.getSelectedDeviceState()
                || CurrentDeviceModel.DeviceState.PHONE_CONNECTED == m.getSelectedDeviceState()) {
            // PHONE_CONNECTED is where the model falls back to when the screen drops.
            Logger.v(LOG_TAG, "App connection disconnected");
            abortSelectionCountdown();
            onFailure();
        }

    }

    public final void onFinishWithDelay() {
        if (CurrentVideoModel.getInstance().getRequestedVideo() == null &&
                CurrentVideoModel.getInstance().getCurrentVideo() == null) {
            // If there is no video (requested or current), stay on the device card for
            // 2 seconds before finishing
            startSelectionCountdown();
        } else {
            // If there is a video (requested or current), finish right away without popping the card
            shouldPopCardOnHide = false;
            onFinish();
        }
    }

    public final void startSelectionCountdown() {
        Logger.v(LOG_TAG, "Starting selection count down timer");
        // Aborting first leaves at most one pending timer, even if the connected state is reported
        // more than once.
        abortSelectionCountdown();
        mSelectionTimerTask = new FinalizeSelectionTask(this);
        // 2000 ms is the 2-second pause on the card before finishing.
        AsyncManager.runOnUIDelayed(mSelectionTimerTask, 2000);
    }

    public final void abortSelectionCountdown() {
        Logger.v(LOG_TAG, "Aborting selection count down timer");
        if (mSelectionTimerTask != null) {
            AsyncManager.cancelUIRunnable(mSelectionTimerTask);
            mSelectionTimerTask = null;
        }
    }

    public final void onTimerFinalizedSelection() {
        Logger.v(LOG_TAG, "Finished selection count down timer");
        // A launch-only device (its app launched, nothing to connect to) is left as its card ends
        if (CurrentDeviceModel.DeviceState.SCREEN_APP_LAUNCH_COMPLETED == CurrentDeviceModelFactory.getInstance().getSelectedDeviceState()) {
            CurrentDeviceModelFactory.getInstance().deselect();
        }
        onFinish();
    }


    // Holds the manager weakly so a pending timer does not keep it alive
    public static class FinalizeSelectionTask implements Runnable {

        public final WeakReference<DeviceCardManager> deviceCardManagerWeakReference;

        public FinalizeSelectionTask(@NonNull final DeviceCardManager stateManager) {
            deviceCardManagerWeakReference = new WeakReference<>(stateManager);
        }

        @Override
        public void run() {
            // The manager may already be collected. In that case the timer does nothing.
            final DeviceCardManager stateManager = deviceCardManagerWeakReference.get();
            if (stateManager != null) {
                stateManager.onTimerFinalizedSelection();
            }
            // The task is single-shot, so the reference is dropped after running.
            deviceCardManagerWeakReference.clear();
        }
    }

}
