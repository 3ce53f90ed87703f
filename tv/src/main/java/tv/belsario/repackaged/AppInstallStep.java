/*
 * Runs the app-install step for the session's selected device. On start it asks the device's
 * install manager whether the app is installed: if it is, the step finishes; if not, it either
 * reuses a pending install or shows one of two cards. The step fails if the device has no install
 * manager, if the status query fails, if the install fails, or if the card is dismissed. While it
 * runs, a broadcast receiver fails the step as soon as the selected device reports DISCONNECTED.
 * getPosition reports 1 or 0 from the step's player request state.
 */
package tv.belsario.repackaged;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import tv.belsario.config.controller.JSONReadHelper;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class AppInstallStep extends BaseStep implements AppInstallTracker.PlaybackListener {

    // Constructors

    public AppInstallStep(StateManager stateManager) {

        super(stateManager);

    }

    /**
     * Called from the receiver in registerReceivers on every selected-device state broadcast; only
     * the DISCONNECTED state ends the step, and any other state leaves it running.
     */
    private void failIfDisconnected() {
        if (SessionStateManager.getInstance().getDeviceState().equals(CurrentDeviceModel.DeviceState.DISCONNECTED)) {
            onFailure();
        }
    }

    // Methods

    // Check if the app is installed & continue to the install card if it isn't
    private void checkAppInstalled(final Device device) {

        Logger.d(TAG, "STEP 1: GetAppStatus device=" + device);

        // Both a null device and a device without an install manager end in onFailure, because the
        // status query needs the manager.
        AppInstallManager appInstallManager = null;
        if (device != null) {
            appInstallManager = device.installManager;
        }

        if (appInstallManager != null) {

            appInstallManager.getAppStatus(new ICommandCallback<Boolean>() {

                @Override
                public void onSuccess(Boolean response) {
                    boolean installed = (boolean) response;

                    // An installed app finishes the step without showing any card; otherwise
                    // control moves to launchInstallCard with the same device.
                    if (installed) {
                        // App is already installed
                        Logger.d(TAG, "App is already installed");
                        onFinish();
                    } else {
                        Logger.d(TAG, "App is not installed, proceeding with install");
                        launchInstallCard(device);
                    }
                }

                @Override
                public void onFailure(BelsarioError error) {
                    Logger.d(TAG, "App Install check failed: " + error.getMessage());
                    // Qualified with the outer class so that it calls the step's onFailure() and
                    // not this callback's onFailure(BelsarioError).
                    AppInstallStep.this.onFailure();
                }
            });
        } else {

            onFailure();
        }

    }

    // Launch the app install card
    private void launchInstallCard(Device device) {

        Logger.d(TAG, "Launching app install card " + device);
        AppInstallManager appInstallManager = device.installManager;
        if (appInstallManager != null) {
            final boolean installPending = appInstallManager.isInstallPending();
            // When an install is already pending, prepare() builds the card through the card
            // factory instead of choosing between the two card classes below.
            if (installPending) {
                // Install already pending
                prepare();
            } else {
                // A device-type config without an "enable" value defaults to false, which selects
                // AppInstallCard; for example, {"enable": true} selects DeviceConfirmCard instead.
                boolean enabled = (Boolean) JSONReadHelper.readBoolean(
                        LayoutConfigFacade.getInstance().getDeviceConfig(device.info.type), "enable")
                        .getValueOrDefault(Boolean.FALSE);
                if (enabled) {
                    showCard(DeviceConfirmCard.class);
                } else {
                    showCard(AppInstallCard.class);
                }
            }
        } else {
            // Hit the failure listener
            onFailure();
        }

    }

    @Override
    protected boolean prepare() {

        // The base class's checks run first; if they refuse, no card is created and false is
        // passed on to the caller.
        if (!super.prepare()) {
            return false;
        }

        this.card = CardManager.getCardFactory().createCard(this);

        return true;
    }

    @Override
    protected void registerReceivers() {
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                failIfDisconnected();
            }
        }, new IntentFilter("tv.belsario.action.SELECTED_DEVICE_STATE_CHANGED"));
    }

    @Override
    public boolean start(final StateManager stateManager) {
        // The status check runs asynchronously, so true is returned before the outcome is known;
        // finishing or failing happens later from the callback.
        if (!super.start(stateManager)) {
            return false;
        }

        // Get the device install status
        checkAppInstalled(SessionStateManager.getInstance().getSelectedDevice());

        return true;
    }

    // PlaybackListener

    @Override
    public void onCaptionsChanged(boolean success, Device device) {
        Logger.d(TAG, String.format("App install completed on %s, success = %s",
                device.friendlyName,
                success)
        );


        if (success) {

            // Only a successful result is checked against the current selection; a result for a
            // device that is no longer selected is ignored, and the step keeps waiting.
            if (!device.equals(SessionStateManager.getInstance().getSelectedDevice())) {
                Logger.d(TAG, "Ignoring callback from outdated selection " + device);
                return;
            }

            installPending = false;

            onFinish();
        } else {
            // A failed install fails the step whichever device it came from.
            onFailure();
        }

    }

    @Override
    public void onNotice(String error) {

        Logger.d(TAG, "App install failed with error: " + error);
        // The selection is cleared before failing, so the next attempt starts without a selected
        // device.
        SessionStateManager.getInstance().clearSelection();
        onFailure();
    }

    @Override
    public int getPosition() {
        // SMART_HELP mode always gives 1; in any other mode the result is 1 if any of the
        // SMART_INSTALL, CAST_INTRODUCTION or PAIRING listeners is present, and 0 otherwise.
        PlayerRequestState playerRequestState  = CardManager.getRequestStateStore().getState(this);

        if (playerRequestState.getMode() == ActiveSession.Mode.SMART_HELP) {
            return 1;
        }

        return playerRequestState.hasListener(CardTimeScope.SMART_INSTALL) ||
                playerRequestState.hasListener(CardTimeScope.CAST_INTRODUCTION) ||
                playerRequestState.hasListener(CardTimeScope.PAIRING) ?
                1 :
                0;
    }

    @Override
    protected void onCardDismissed() {
        Logger.d(TAG, "App install card was dismissed");
        // Dismissing the card is handled like an install error: the selection is cleared and the
        // step fails.
        SessionStateManager.getInstance().clearSelection();
        onFailure();
    }
}
