/*
 * Shows the cast introduction card when an asynchronous smart-help check allows it. It keeps the
 * card's device list in step with device cache broadcasts and turns a device pick into an
 * automatic device selection. start() runs the check; show() puts up the card and records it in
 * the shared workflow state. A pick stores a specific-device policy and finishes with
 * AutomaticDeviceSelectionManager as the next state, while a failed check finishes with none.
 */
package tv.belsario.ui.workflows.common.entryPoint.smartHelp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.presentations.cards.implementations.castIntroduction.CastIntroductionCardContract;
import tv.belsario.ui.stack.Card;
import tv.belsario.ui.workflows.common.automaticDeviceSelection.AutomaticDeviceSelectionManager;
import tv.belsario.ui.workflows.common.automaticDeviceSelection.AutomaticDeviceSelectionState;
import tv.belsario.ui.workflows.common.entryPoint.smartHelp.checkers.CastIntroductionChecker;
import tv.belsario.ui.workflows.common.entryPoint.smartHelp.checkers.SmartHelpChecker;
import tv.belsario.ui.workflows.states.types.ThreadSafeStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class CastIntroductionManager extends ThreadSafeStateManager implements CastIntroductionCardContract.Controller {

    public CastIntroductionManager(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    @Override
    public boolean start(TreeStateManager nextState) {
        if (!super.start(nextState)) {
            return false;
        }

        // start() returns true right away, and the check answers later. Success, whatever its
        // Boolean value, posts show() to the UI thread; failure finishes with no next state.
        SmartHelpChecker smartHelpChecker = new SmartHelpChecker();
        smartHelpChecker.shouldProceedWithFlow(new CastIntroductionChecker(), new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean success) {
                AsyncManager.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        show();
                    }
                });
            }

            @Override
            public void onFailure(BelsarioError belsarioError) {
                onFinish();
            }
        });
        return true;
    }


    @Override
    public boolean show() {
        if (!super.show()) {
            return false;
        }


        // A null card runs onFailure(), and the card is neither recorded in the workflow state nor
        // counted in metrics.
        view = BelsarioUi.getStackManager().showCastIntroductionCard(this);
        if (view == null) {
            onFailure();
            return false;
        }

        BelsarioUi.getWorkflowManager().getWorkflowState(this).addCard(Card.CAST_INTRODUCTION);
        MetricsAdapter.castIntroductionCardShown();
        return true;
    }

    @Override
    public void addModelListeners() {
        super.addModelListeners();

        // Each broadcast with this action pushes the current allowed device list to the card. The
        // receiver is registered through the inherited registerBroadcastReceiver.
        registerBroadcastReceiver(
                new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Logger.d(LOG_TAG, "DEVICE_CACHE_ALLOWED_DEVICES_CHANGED_EVENT received");
                        onAllowedDeviceListChanged();
                    }

                }, new IntentFilter("tv.belsario.action.DEVICE_CACHE_CHANGED"));
    }

    @Override
    public void onDeviceSelected(DeviceInstance deviceInstance) {
        // The card is marked for dismissal instead of being popped on hide. The policy and device
        // are stored in the workflow state before onFinish, so they are in place when the next
        // state starts.
        shouldPopCardOnHide = false;
        if (view != null) {
            BelsarioUi.getStackManager().markCardForDismissal(view);
        }
        BelsarioUi.getWorkflowManager().getWorkflowState(this).getAutomaticDeviceSelectionState().setPolicy(
                AutomaticDeviceSelectionState.AutomaticDeviceSelectionPolicy.SpecificDeviceInstance, false);
        BelsarioUi.getWorkflowManager().getWorkflowState(this).getAutomaticDeviceSelectionState().setPolicyDeviceInstance(deviceInstance);
        onFinish(new AutomaticDeviceSelectionManager(this));
    }

    public final void onAllowedDeviceListChanged() {
        // Before show() succeeds, view is null and the broadcast is ignored. Afterwards, the whole
        // allowed list is sent each time, not just the change.
        if (view != null) {
            ((CastIntroductionCardContract.View) view).onDeviceListUpdated(DeviceCache.getInstance().getAllowedDeviceList());
        }
    }
}
