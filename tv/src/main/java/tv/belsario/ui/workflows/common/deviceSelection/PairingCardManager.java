/*
 * Decides whether the selected device needs a PIN and drives the pairing card to match. start
 * either marks SCREEN_PAIRING_STARTED and finishes, when the device's controller reports that no
 * pairing is needed, or asks the controller through checkPairing(false): an unpaired answer shows
 * the card and a paired one finishes. From the card, userEnteredPIN confirms the pin and either
 * finishes or schedules a delayed checkPairing(true); userRequestedRefresh also calls
 * checkPairing(true). A DISCONNECTED broadcast or a controller failure ends in onFailure, and the
 * stored view and retryTask are shared by all these callbacks.
 */
package tv.belsario.ui.workflows.common.deviceSelection;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.presentations.cards.implementations.pairing.PairingCardContract;
import tv.belsario.ui.stack.Card;
import tv.belsario.ui.workflows.states.types.ThreadSafeStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Checks if the casting device requires pairing and, if so, shows the pairing card so the user
 * can enter the pin. It listens to SELECTED_DEVICE_STATE_CHANGED to detect a disconnected device.
 * The user can also ask to refresh the pairing.
 */
public class PairingCardManager extends ThreadSafeStateManager implements PairingCardContract.Controller {

    /**
     * Holds the pending delayed re-check so onDismissed can cancel it; it is null when no retry
     * has been scheduled or after a cancel.
     */
    public Runnable retryTask;

    public PairingCardManager(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    @Override
    public boolean show() {

        // When the base class refuses to show, no card is pushed and nothing is recorded in the
        // workflow state.
        if (!super.show())
            return false;

        // The returned view is kept so later callbacks can update or dismiss the card; each of
        // them checks it for null first.
        view = BelsarioUi.getStackManager().showPairingCard(this);

        BelsarioUi.getWorkflowManager().getWorkflowState(this).addCard(Card.PAIRING);

        return true;
    }

    @Override
    public boolean start(TreeStateManager nextStateManager) {

        if (!super.start(nextStateManager))
            return false;

        // On devices where pairing is not required, mark pairing as started and finish
        DeviceInstance device = CurrentDeviceModelFactory.getInstance().getSelectedDevice();
        // Only a present controller that reports no pairing requirement skips the card; every
        // other case, including a null device or controller, goes through checkPairing.
        if (device != null && device.mDeviceController != null && !device.mDeviceController.requiresPairing()) {
            // The state is updated before onFinish, so it is already set when the workflow moves
            // on.
            CurrentDeviceModelFactory.getInstance().setSelectedDeviceState(CurrentDeviceModel.DeviceState.SCREEN_PAIRING_STARTED);
            onFinish();
        } else {
            // False because the card is not on screen yet, so an unpaired result shows it instead
            // of updating it.
            checkPairing(false);
        }

        return true;
    }

    @Override
    public void onDismissed() {

        // Cancelling the pending retry keeps a queued checkPairing(true) from running after the
        // card has been dismissed.
        if (retryTask != null) {
            AsyncManager.cancelUIRunnable(retryTask);
            retryTask = null;
        }

        super.onDismissed();
    }

    @Override
    public void addModelListeners() {
        // Listen for when the selected device state changes
        registerBroadcastReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every state broadcast re-reads the current state; only DISCONNECTED leads to
                // failure.
                onDeviceStateChanged();
            }
        }, new IntentFilter("tv.belsario.action.SELECTED_DEVICE_STATE_CHANGED"));
    }

    // PairingCardContract.Controller
    // =========================================================================

    @Override
    public void userEnteredPIN(String pin) {

        DeviceInstance device = CurrentDeviceModelFactory.getInstance().getSelectedDevice();

        // Without a device or controller the pin is dropped and the card is left unchanged.
        if (device == null || device.mDeviceController == null)
            return;

        if (view != null) {
            ((PairingCardContract.View) view).setMessage("Checking...");
        }

        // Results are posted to the UI thread through AsyncManager before the view or the workflow
        // is touched.
        device.mDeviceController.confirmPairing(pin, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean paired) {

                if (paired) {

                    AsyncManager.runOnUI(() -> {

                        Logger.d(LOG_TAG, "Finished (success) - pin was accepted.");

                        // On acceptance this clears shouldPopCardOnHide and marks the card for
                        // dismissal through the stack manager, then shows the accepted state and
                        // finishes.
                        shouldPopCardOnHide = false;

                        if (view != null) {
                            Logger.v(LOG_TAG, "Mark card for dismissal");
                            BelsarioUi.getStackManager().markCardForDismissal(view);
                        }

                        if (view != null) {
                            ((PairingCardContract.View) view).confirmPINAccepted();
                        }

                        onFinish();
                    });

                } else {

                    // A wrong pin leads to checkPairing(true) about 500 ms later; if the device is
                    // still unpaired, that call resets the pin field with the re-enter message.
                    Logger.d(LOG_TAG, "Entered incorrect PIN, try again");

                    // Re-check the pairing after a short delay
                    recheckPairingAfterShortTimeGap(500);

                }
            }

            @Override
            public void onFailure(BelsarioError error) {

                Logger.d(LOG_TAG, "Confirm pairing failed with error=" + error.getMessage());

                AsyncManager.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        // The qualifier reaches the manager's own onFailure, because inside this
                        // callback a bare onFailure names the callback's method.
                        PairingCardManager.this.onFailure();
                    }
                });

            }
        });
    }

    @Override
    public void userRequestedRefresh() {
        // Re-start Pairing
        AsyncManager.runOnUI(new Runnable() {
            @Override
            public void run() {
                // True because the request comes from the card, which is already showing.
                checkPairing(true);
            }
        });

    }

    // Pairing
    // =========================================================================

    /**
     * Called when the selected device state changes. If we're getting
     * the DISCONNECTED state, it's a failure
     */
    public final void onDeviceStateChanged() {
        // Handle error state in connectivity
        if (CurrentDeviceModelFactory.getInstance().getSelectedDeviceState().equals(CurrentDeviceModel.DeviceState.DISCONNECTED)) {
            onFailure();
        }
    }

    /**
     * The flag picks one of four outcomes: paired and showing posts confirmPINAccepted then
     * onFinish to the UI thread; paired and not showing finishes directly; unpaired and showing
     * resets the pin; unpaired and not showing posts show().
     */
    public final void checkPairing(final boolean isFragmentShowing) {

        DeviceInstance device = CurrentDeviceModelFactory.getInstance().getSelectedDevice();

        if (device == null || device.mDeviceController == null)
            return;

        device.mDeviceController.checkPairing(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean paired) {

                if (paired) {

                    if (isFragmentShowing) {

                        AsyncManager.runOnUI(new Runnable() {
                            @Override
                            public void run() {

                                // PIN check succeeded. We can dismiss the fragment.
                                if (view != null) {
                                    ((PairingCardContract.View) view).confirmPINAccepted();
                                }

                                onFinish();
                            }
                        });

                    } else {

                        // Nothing is on screen in this case, so onFinish runs directly on the
                        // callback's thread with no UI post.
                        Logger.d(LOG_TAG, "Device is already paired");

                        // PIN check succeeded. We can dismiss the fragment.
                        onFinish();
                    }

                } else {

                    if (isFragmentShowing) {

                        Logger.d(LOG_TAG, "Device requires pairing: updating existing Pairing Fragment");

                        // We are already showing the fragment. So update the existing fragment
                        AsyncManager.runOnUI(new Runnable() {
                            @Override
                            public void run() {
                                if (view != null) {
                                    ((PairingCardContract.View) view).resetPINWithReenterMessage();
                                }
                            }
                        });

                    } else {

                        Logger.d(LOG_TAG, "Device requires pairing: starting new Pairing Fragment");

                        // Device Requires Pairing. We are not showing the fragment. First show it.
                        AsyncManager.runOnUI(new Runnable() {
                            @Override
                            public void run() {
                                show();
                            }
                        });
                    }
                }
            }

            @Override
            public void onFailure(BelsarioError error) {

                // A pairing-in-progress error also shows a short toast, but only when an activity
                // is presenting; the failure handling below still runs.
                if (error != null && "COMMAND_FAILED_PAIRING_IN_PROGRESS".equals(error.getError())) {

                    Logger.w(LOG_TAG, "Start pairing failed because pairing is already in progress");

                    final Activity activity = BelsarioUi.getStackManager().getPresentingActivity();

                    if (activity != null) {
                        AsyncManager.runOnUI(new Runnable() {
                            @Override
                            public void run() {
                                Logger.v(LOG_TAG, "Showing pairing already in progress toast");
                                Toast.makeText(activity, "Pairing is already in progress. Try again later.", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }

                // Both branches end in onFailure; only when the card is showing is the call posted
                // to the UI thread.
                if (!isFragmentShowing) {
                    // No existing Pairing Fragment.
                    Logger.d(LOG_TAG, "Cannot check pairing. No ClassicPairingCardFragment created. Error=" + error.getMessage());

                    PairingCardManager.this.onFailure();
                } else {
                    Logger.d(LOG_TAG, "Cannot check pairing. Closing ClassicPairingCardFragment. Error=" + error.getMessage());

                    // View changes are made on the UI thread
                    AsyncManager.runOnUI(new Runnable() {
                        @Override
                        public void run() {
                            PairingCardManager.this.onFailure();
                        }
                    });
                }
            }
        });
    }

    /**
     * Check Pairing after a short delay.
     *
     * We use this method only when the user has entered an incorrect code.
     */
    public final void recheckPairingAfterShortTimeGap(long timeGapMillis) {
        // Replaces any earlier reference, so only the most recently scheduled retry can be
        // cancelled by onDismissed.
        this.retryTask = new Runnable() {
            @Override
            public void run() {
                checkPairing(true);
            }
        };
        AsyncManager.runOnUIDelayed(retryTask, timeGapMillis);
    }
}
