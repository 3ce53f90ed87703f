/*
 * Runs the automatic device selection step of a workflow. It applies the policy held in the
 * workflow's AutomaticDeviceSelectionState and then does one of three things: finishes at once,
 * waits for discovery through an AutomaticDeviceSelectionWaiter while showing a finding device
 * card, or hands off to a DeviceSelectionCardManager. The waiter reports through
 * didFinishWithDevice and the card's fragment through fragmentCreated. The two flags let the
 * device selection card open only after that fragment exists. Finishing or failing stops the
 * waiter.
 */
package tv.belsario.ui.workflows.common.automaticDeviceSelection;

import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.discovery.manager.DiscoveryManager;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.presentations.cards.implementations.findingDeviceCard.FindingDeviceCardContract;
import tv.belsario.ui.workflows.common.deviceSelection.DeviceSelectionCardManager;
import tv.belsario.ui.workflows.common.postDeviceSelection.PostDeviceSelectionManager;
import tv.belsario.ui.workflows.states.types.ParentStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.Logger;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

/**
 * Selects a device automatically based on the current policy, waiting for discovery if needed
 */
public class AutomaticDeviceSelectionManager extends ParentStateManager
        implements IAutomaticDeviceSelectionWaiter, FindingDeviceCardContract.Controller {

    /**
     * Set by fragmentCreated and cleared by invokeOnFinish; invokeOnFinish below is the pending
     * flag set when the waiter finishes before the fragment exists.
     */
    public boolean isFragmentCreated = false;
    public boolean invokeOnFinish = false;
    public AutomaticDeviceSelectionWaiter automaticDeviceSelectionWaiter;

    public AutomaticDeviceSelectionManager(TreeStateManager parent) {
        super(parent);
    }

    @Override
    public boolean show() {
        if (!super.show())
            return false;

        // Finding device card
        view = BelsarioUi.getStackManager().showFindingDeviceCard(this);
        return true;
    }

    @Override
    public boolean start(TreeStateManager manager) {
        if (!super.start(manager))
            return false;

        AutomaticDeviceSelectionState automaticDeviceSelectionState = BelsarioUi.getWorkflowManager().getWorkflowState(this).getAutomaticDeviceSelectionState();

        // Select automatically a device based on the current policy
        automaticDeviceSelectionState.doAutomaticDeviceSelection();
        // A policy match ends this step with onFinish() and no next manager, skipping both the
        // wait and the device selection card.
        if(automaticDeviceSelectionState.getAutomaticallySelectedDeviceInstance() != null) {
            Logger.v(LOG_TAG, "invoking OnFinish as getAutomaticallySelectedDeviceInstance is not null");
            onFinish();
            return true;
        }
        else if(automaticDeviceSelectionState.policy() == AutomaticDeviceSelectionState.AutomaticDeviceSelectionPolicy.None && DeviceCache.getInstance().getAllowedDeviceCount() > 0) {
            // Under policy None, any allowed device already in the cache is enough to finish
            // without waiting.
            Logger.v(LOG_TAG, "invoking OnFinish as AutomaticDeviceSelectionPolicy is none and there are available devices");
            onFinish();
            return true;
        }

        if(automaticDeviceSelectionState.shouldWaitMinDiscoveryTimeForPolicy()) {
            // Seconds still to wait: e.g. a configured minimum of 10 with scanners started 4 s ago
            // gives 6; after 10 s or more the result is zero or negative and the device selection
            // card opens at once.
            long remainingTime = UiConfigManager.getInstance().getAutomaticDeviceSelectionMinimumWaitInSecondsSinceDiscoveryStarted() - DiscoveryManager.getInstance().timeSinceScannersStartedInSeconds();

            if (remainingTime > 0) {
                Logger.v(LOG_TAG, "Wait for devices to be discovered remainingTime=" + remainingTime);
                automaticDeviceSelectionWaiter = new AutomaticDeviceSelectionWaiter(this);
                automaticDeviceSelectionWaiter.startWaitingWithTime(remainingTime);
                // The waiter runs even in the background, but the finding device card is shown
                // only while the app is in the foreground.
                if (AppStateMonitor.getInstance().isAppInForeground()) {
                    Logger.v(LOG_TAG, "Show finding device card");
                    show();
                }
            } else {
                Logger.d(LOG_TAG, "Invoking onFinish as we don't have to wait for the devices to be discovered");
                openDeviceSelectionCard();
            }
        }
        else {
            Logger.d(LOG_TAG, "Invoking onFinish as we don't have to wait for the devices to be discovered");
            openDeviceSelectionCard();
        }
        return true;
    }

    @Override
    public boolean beforeOnFailure() {
        // Stops the timer, the broadcast receiver and any pending delayed report so the waiter
        // does not call back after this state has failed.
        if(automaticDeviceSelectionWaiter != null)
            automaticDeviceSelectionWaiter.stopWaiting();
        return super.beforeOnFailure();
    }

    @Override
    public boolean beforeOnFinish() {
        // Same as on failure: the waiter is stopped once this state finishes.
        if(automaticDeviceSelectionWaiter != null)
            automaticDeviceSelectionWaiter.stopWaiting();
        return super.beforeOnFinish();
    }

    //----------------------------------------------------------
    //
    // IAutomaticDeviceSelectionWaiter methods
    //
    //----------------------------------------------------------

    @Override
    public AutomaticDeviceSelectionState getAutomaticDeviceSelectionState() {
        return BelsarioUi.getWorkflowManager().getWorkflowState(this).getAutomaticDeviceSelectionState();
    }

    @Override
    public void didFinishWithDevice(DeviceInstance deviceInstance) {
        // The device is not used here; a timeout (null) and a policy match both lead to the device
        // selection card.
        invokeOnFinish();
    }

    //----------------------------------------------------------
    //
    // FindingDeviceCardContract.Controller methods
    //
    //----------------------------------------------------------

    @Override
    public void userDidPlayOnPhone() {
        // Chooses the local device and goes straight to the post device selection step, skipping
        // the device selection card.
        CurrentDeviceModelFactory.getInstance().select(DeviceInstance.getLocalDevice());
        onFinish(new PostDeviceSelectionManager(this));
    }

    @Override
    public void fragmentCreated(boolean fragmentCreated) {
        this.isFragmentCreated = fragmentCreated;
        // Opens the device selection card deferred by invokeOnFinish, whatever value
        // fragmentCreated carries.
        if(invokeOnFinish) {
            invokeOnFinish = false;
            openDeviceSelectionCard();
        }
    }

    public final void invokeOnFinish() {
        Logger.d(LOG_TAG,"invokeOnFinish");
        // Clears shouldPopCardOnHide and, when a finding device card was shown, marks it for
        // dismissal through the stack manager.
        shouldPopCardOnHide = false;
        if (view != null) {
            // Remove the finding device card from the stack
            BelsarioUi.getStackManager().markCardForDismissal(view);
        }

        // Without a created fragment the opening is deferred until fragmentCreated is called.
        if(isFragmentCreated) {
            isFragmentCreated = false;
            openDeviceSelectionCard();
        }
        else {
            invokeOnFinish = true;
        }
    }

    public final void openDeviceSelectionCard() {
        onFinish(new DeviceSelectionCardManager(this));
    }
}
