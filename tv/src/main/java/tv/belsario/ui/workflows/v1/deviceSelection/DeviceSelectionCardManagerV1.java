/*
 * Runs the device-selection card as a chain of child state managers. On start, a pre-selected
 * device is selected directly; otherwise the card is shown and waits for userDidSelectDevice,
 * which pre-selects the device and starts a power-on child. Each finished child starts the next
 * fixed step: power-on, user auth, selecting the pre-selected device, pairing, app install, then
 * app launch and connect. The device model singleton holds the pre-selected and selected device
 * across these steps. If no video is requested or playing at the end, a 2000 ms UI-thread
 * countdown held in selectionTimerTask finishes the card; dismissal, a new selection or a
 * disconnect cancels it.
 */
package tv.belsario.ui.workflows.v1.deviceSelection;

import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.presentations.cards.implementations.deviceSelection.DeviceSelectionCardContract;
import tv.belsario.ui.workflows.common.deviceSelection.AppInstallCardManager;
import tv.belsario.ui.workflows.common.deviceSelection.AppLaunchAndConnectManager;
import tv.belsario.ui.workflows.common.deviceSelection.DevicePowerOnManager;
import tv.belsario.ui.workflows.common.deviceSelection.DeviceSelectionCardManager;
import tv.belsario.ui.workflows.common.deviceSelection.PairingCardManager;
import tv.belsario.ui.workflows.common.userAuth.UserAuthStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;

public class DeviceSelectionCardManagerV1 extends DeviceSelectionCardManager {

    public DeviceSelectionCardManagerV1(TreeStateManager parent) {
        super(parent);
    }

    @Override
    public boolean show() {
        // When super.show() returns false, the stack manager is not asked for a card, so view
        // keeps its earlier value.
        if (!super.show())
            return false;

        view = BelsarioUi.getStackManager().showDeviceSelectionCard(this);
        return true;
    }

    @Override
    public boolean start(TreeStateManager parent) {

        if (!super.start(parent)) {
            return false;
        }

        // Null means the user must pick a device from the card.
        DeviceInstance device = CurrentDeviceModelFactory.getInstance().getPreSelectedDevice();

        if (device != null) {

            // Pre-selected device: show the card only for a non-local device and handle the selection directly.

            if (!device.equals(DeviceInstance.getLocalDevice()))
                show();

            // Runs for the local device too, even though this call showed no card for it.
            handlePreSelectedDevice();
        } else {
            // No pre-selection. So show DeviceSelection and wait for user to select one

            Logger.d(LOG_TAG, "Showing DeviceSelection card");

            show();
        }

        return true;
    }

    @Override
    public boolean onChildFinished(TreeStateManager child) {

        if (!super.onChildFinished(child))
            return false;

        // The branch is chosen by childStateManager, not the child argument. Example: a finished
        // PairingCardManager starts AppInstallCardManager, whose finish starts
        // AppLaunchAndConnectManager.
        if (childStateManager instanceof DevicePowerOnManager) {
            //
            // Refresh the view
            //
            if (view != null)
                ((DeviceSelectionCardContract.View) view).onDeviceConnectionStatusChanged();

            // Power-on is followed by user auth, and handlePreSelectedDevice runs only after auth
            // finishes.
            startChild(UserAuthStateManager.class);
        } else if (childStateManager instanceof UserAuthStateManager) {
            // User auth done; continue with the pre-selected device
            handlePreSelectedDevice();
        } else if (childStateManager instanceof PairingCardManager) {
            startChild(AppInstallCardManager.class);
        } else if (childStateManager instanceof AppInstallCardManager) {
            startChild(AppLaunchAndConnectManager.class);
        } else if (childStateManager instanceof AppLaunchAndConnectManager) {
            onFinishWithDelay();
        }

        return true;
    }

    @Override
    public void onChildFailed() {
        // Any child failure drops the device choice, and no next child is started here.
        CurrentDeviceModelFactory.getInstance().deselect();
    }

    @Override
    public void onDismissed() {
        // Cancelled first so that a pending timer cannot call onFinish after the card is gone.
        abortSelectionCountdown();

        if (childStateManager != null) {
            if (childStateManager instanceof DevicePowerOnManager) {
                // Dismissing during power-on resets the device model to DISCONNECTED with a null
                // device.
                CurrentDeviceModelFactory.getInstance().setStateAndDevice(CurrentDeviceModel.DeviceState.DISCONNECTED, null);
            }

            // The child is stopped and its reference cleared before the superclass handles
            // dismissal.
            childStateManager.stop();
            childStateManager = null;
        }

        super.onDismissed();
    }

    @Override
    public void userDidSelectDevice(DeviceInstance deviceInstance) {
        // An early return here means the power-on chain below is not started again.
        if (isDeviceAlreadySelectedOrInvalid(deviceInstance))
            return;

        Logger.d(LOG_TAG, "User selected a device: " + deviceInstance.mFriendlyName);

        abortSelectionCountdown();

        // The device is only pre-selected at this point. handlePreSelectedDevice selects it once
        // power-on and user auth have both finished.
        CurrentDeviceModelFactory.getInstance().preSelect(deviceInstance);
        startChild(DevicePowerOnManager.class);
    }

    @Override
    public void userAcknowledgedTroubleShootingView() {
        onFinish();
    }

    @Override
    public void onSelectedDeviceStateChanged() {
        // A disconnect cancels any pending auto-finish, while the view is refreshed on every state
        // change.
        if (CurrentDeviceModelFactory.getInstance().getSelectedDeviceState() == CurrentDeviceModel.DeviceState.DISCONNECTED)
            abortSelectionCountdown();

        if (view != null)
            ((DeviceSelectionCardContract.View) view).onDeviceConnectionStatusChanged();
    }

    public final void onFinishWithDelay() {
        // With no requested and no current video, the card finishes 2000 ms later through the
        // countdown. Otherwise it finishes at once, with shouldPopCardOnHide cleared first.
        if (CurrentVideoModel.getInstance().getRequestedVideo() == null &&
            CurrentVideoModel.getInstance().getCurrentVideo() == null) {
            startSelectionCountdown();
        } else {
            shouldPopCardOnHide = false;
            onFinish();
        }
    }

    // //////////////////////////////////////////////////
    //
    // Helpers
    //
    // /////////////////////////////////////////////////

    // Selection Count Down (and auto dismiss)

    public final void startSelectionCountdown() {
        Logger.d(LOG_TAG, "Starting selection count down timer");

        // Aborting before arming keeps at most one timer pending, so a second call replaces the
        // first timer instead of adding one.
        abortSelectionCountdown();

        selectionTimerTask = new Runnable() {
            @Override
            public void run() {
                onTimerFinalizedSelection();
            }
        };

        // The 2000 ms delay runs on the UI thread; when it fires, onTimerFinalizedSelection calls
        // onFinish.
        AsyncManager.runOnUIDelayed(selectionTimerTask, 2000);
    }

    public final void abortSelectionCountdown() {
        Logger.d(LOG_TAG, "Aborting selection count down timer");

        if (selectionTimerTask != null) {
            AsyncManager.cancelUIRunnable(selectionTimerTask);
            // Clearing the field makes a repeated abort do nothing.
            selectionTimerTask = null;
        }

    }

    public final void onTimerFinalizedSelection() {
        Logger.d(LOG_TAG, "Finished selection count down timer");
        onFinish();
    }

    public final void handlePreSelectedDevice() {

        // The device is read from the model rather than passed in, so callers must pre-select
        // before calling, as start and userDidSelectDevice both do.
        DeviceInstance device = CurrentDeviceModelFactory.getInstance().getPreSelectedDevice();
        Logger.d(LOG_TAG, "handlePreSelectedDevice: " + (device != null ? device.mFriendlyName : "NULL"));

        CurrentDeviceModelFactory.getInstance().select(device);
        MetricsAdapter.deviceSelected();

        if (view != null)
            ((DeviceSelectionCardContract.View) view).smoothScrollToListPosition(0);

        // The local device needs no pairing, install or launch steps
        if (device.equals(DeviceInstance.getLocalDevice())) {
            // The local device skips the pairing chain and goes straight to the finish check.
            onFinishWithDelay();
            return;
        }

        startChild(PairingCardManager.class);
    }

    /**
     * Holds the pending countdown runnable, or null when none is armed.
     */
    public Runnable selectionTimerTask;

}
