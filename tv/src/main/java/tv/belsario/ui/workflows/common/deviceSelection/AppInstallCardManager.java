package tv.belsario.ui.workflows.common.deviceSelection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import tv.belsario.config.controller.JSONReadHelper;
import tv.belsario.model.controllers.devices.base.AbstractDeviceController;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.presentations.cards.implementations.appInstall.AppInstallCardContract;
import tv.belsario.ui.stack.Card;
import tv.belsario.ui.workflows.common.entryPoint.EntryPointManager;
import tv.belsario.ui.workflows.states.UIWorkflowState;
import tv.belsario.ui.workflows.states.types.ParentStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * This Card represents the Belsario "Receiver Install" screen in the Pairing/Casting flows.
 */
public class AppInstallCardManager
extends ParentStateManager
implements AppInstallCardContract.Controller
{
    public AppInstallCardManager(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    //-----
    // ParentStateManager overrides
    //-----

    @Override
    public boolean show() {
        // The card is created only when the base class accepts the show, so a refused show pushes
        // no second install card.
        if (!super.show()) {
            return false;
        }

        // Update UI
        view = BelsarioUi.getStackManager().showAppInstallCard(this);
        return true;
    }

    @Override
    public void addModelListeners() {
        // Every change of the selected device's state comes through here, but onDeviceStateChanged
        // acts only on DISCONNECTED.
        registerBroadcastReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onDeviceStateChanged();
            }
        },
        new IntentFilter("tv.belsario.action.SELECTED_DEVICE_STATE_CHANGED"));
    }

    @Override
    public boolean start(TreeStateManager workflow) {
        if (!super.start(workflow)) {
            return false;
        }
        // The selection may be null. step1_getAppStatus then reports failure rather than throwing.
        DeviceInstance aDevice = CurrentDeviceModelFactory.getInstance().getSelectedDevice();
        step1_getAppStatus(aDevice);
        return true;
    }

    //-----
    // AppInstallCardContract.Controller implementation
    //-----

    @Override
    public void installationDidComplete(boolean success, DeviceInstance deviceWhereInstalled) {
        // Completed app install from the app store.  Check if currently selected device is the
        // one where install happened.  Note that user can actually switch selection while install is in progress.
        Logger.d(LOG_TAG, String.format("App install completed on %s, success = %s", deviceWhereInstalled.mFriendlyName, success));
        // A failed install that returns success = false fails without deselecting the device,
        // unlike installationDidFailWithError and onDismissed.
        if (success) {
            DeviceInstance aCurrentSelectedDevice = CurrentDeviceModelFactory.getInstance().getSelectedDevice();
            // If the user picked another device during the install, or cleared the selection, the
            // callback is dropped. This state then neither finishes nor fails.
            if (!deviceWhereInstalled.equals(aCurrentSelectedDevice)) {
                //this is ok, but we don't go to next state, we simply exit
                Logger.d(LOG_TAG, "Ignoring callback from outdated selection " + deviceWhereInstalled);
                return;
            }
            // don't pop this card from stack
            shouldPopCardOnHide = false;
            onFinish();
        }
        else {
            onFailure();
        }
    }

    @Override
    public void installationDidFailWithError(String errorMessage) {
        Logger.d(LOG_TAG, "App install failed with error: " + errorMessage);
        // de-select since install failed
        CurrentDeviceModelFactory.getInstance().deselect();
        // The device is deselected before the failure is reported, so the parent never sees a
        // failed state with the device still selected.
        onFailure();
    }

    @Override
    public int getInitialInstallStage() {
        // Returns 1 to start at the instructions stage and 0 otherwise. Smart help always gets 1,
        // and other entry points get 1 only after one of the three listed cards was shown.
        UIWorkflowState aWorkflowState = BelsarioUi.getWorkflowManager().getWorkflowState(this);

        EntryPointManager.EntryPoint entryPoint = aWorkflowState.getEntryPoint();

        if (entryPoint == EntryPointManager.EntryPoint.SMART_HELP) {
            // entry point is smart help, so return app install stage 1 (instructions)
            return 1;
        }

        // For non-smarthelp entry points, if we have shown any of these cards, then start at
        // stage 1 of app install. Else not.
        if (aWorkflowState.wasCardShown(Card.SMART_INSTALL)
        || aWorkflowState.wasCardShown(Card.CAST_INTRODUCTION)
        || aWorkflowState.wasCardShown(Card.PAIRING)) {
            return 1;
        }

        return 0;
    }

    @Override
    public void onDismissed() {
        Logger.d(LOG_TAG, "App install card was dismissed");
        // de-select the current device
        // we would get into this state through device selection card.
        CurrentDeviceModelFactory.getInstance().deselect();
        // tell parent that it failed
        onFailure();
    }

    //-----
    // Helper Methods
    //-----

    public final void onDeviceStateChanged()
    {
        CurrentDeviceModel.DeviceState aDeviceState = CurrentDeviceModelFactory.getInstance().getSelectedDeviceState();

        // Other state changes are ignored, and the install card stays up.
        if (aDeviceState.equals(CurrentDeviceModel.DeviceState.DISCONNECTED)) {
            onFailure();
        }
    }

    /**
     * Step 1 - Ask device if the app is already installed
     */
    public final void step1_getAppStatus(final DeviceInstance device) {
        Logger.d(LOG_TAG, "STEP 1: GetAppStatus device=" + device);
        AbstractDeviceController aController = null;
        // A null device and a device without a controller both end in onFailure.
        if (device != null) {
            aController = device.mDeviceController;
        }
        if (aController != null) {
            aController.isAppInstalled(new ICommandCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    if (result) {
                        Logger.d(LOG_TAG, "App is already installed");
                        // Proceed to app launch m/c
                        onFinish();
                    } else {
                        Logger.d(LOG_TAG, "App is not installed, proceeding with install");
                        step2_installApp(device);
                    }
                }

                @Override
                public void onFailure(BelsarioError error) {
                    Logger.d(LOG_TAG, "App Install check failed: " + error.getMessage());
                    // The qualifier is required. Inside the callback the name onFailure resolves
                    // to the callback's own onFailure(BelsarioError), and a no-argument call would
                    // not compile.
                    AppInstallCardManager.this.onFailure();
                }
            });
        }
        else {
            onFailure();
        }
    }

    /**
     * Step 2 - If app not installed on receiver, launch the install app flow (web/manual app install cards)
     */
    public final void step2_installApp(final DeviceInstance device)
    {
        // Reached from step 1 only for a device whose controller reported the app missing.
        Logger.d(LOG_TAG,"Launching app install card " + device);

        // Show the app store on the device. This is a best effort and dependent on support.
        AbstractDeviceController aController = device.mDeviceController;
        if (aController != null){
            // Without app store launch, the per-device-type guided install "enable" flag decides.
            // A missing or unreadable flag counts as false and leads to the manual install card.
            if (aController.canLaunchAppStore()){
                // This card itself is shown here, and no child is started. Completion then arrives
                // via installationDidComplete or installationDidFailWithError.
                show();
            } else {
                // check to see if guided app install is set to true, to start the app install flow
                if (JSONReadHelper.readBoolean(UiConfigManager.getInstance().getFlowGuidedAppInstall(device.mBelsarioDeviceType.mConfigName),"enable").getValueOrDefault(Boolean.FALSE)) {
                    //App store not supported, launch the guided app install flow
                    startChild(GuidedAppInstallCardManager.class);
                } else {
                    startChild(ManualAppInstallCardManager.class);
                }
            }
        } else{
            // device controller is null
            onFailure();
        }
    }
}
