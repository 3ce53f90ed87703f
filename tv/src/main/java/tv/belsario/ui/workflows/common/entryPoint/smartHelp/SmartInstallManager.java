/*
 * Offers to install the app on a device picked by an asynchronous smart-install check, and turns a
 * yes into an automatic device selection. start() runs the check. A successful result carrying a
 * device, with a host activity present, stores that device as the specific-device policy in the
 * shared workflow state and shows the card. Yes dismisses the card and finishes with
 * AutomaticDeviceSelectionManager as the next state. No, a failed check or any other result
 * finishes with no next state.
 */
package tv.belsario.ui.workflows.common.entryPoint.smartHelp;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.presentations.cards.implementations.smartinstall.SmartInstallCardContract;
import tv.belsario.ui.stack.Card;
import tv.belsario.ui.workflows.common.automaticDeviceSelection.AutomaticDeviceSelectionManager;
import tv.belsario.ui.workflows.common.automaticDeviceSelection.AutomaticDeviceSelectionState;
import tv.belsario.ui.workflows.common.entryPoint.smartHelp.checkers.SmartHelpChecker;
import tv.belsario.ui.workflows.common.entryPoint.smartHelp.checkers.SmartInstallChecker;
import tv.belsario.ui.workflows.states.types.ThreadSafeStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.SuccessBlock;
import tv.belsario.utils.BelsarioError;

public class SmartInstallManager extends ThreadSafeStateManager implements SmartInstallCardContract.Controller {

    // Reference to this manager, used to look up the workflow state from callbacks
    public ThreadSafeStateManager self;

    /**
     * Stays null until a successful check result supplies it on the UI thread; it is read through
     * getAppInstallDevice().
     */
    @VisibleForTesting
    public DeviceInstance appInstallDevice;

    public SmartInstallManager(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    @Override
    public boolean start(TreeStateManager nextState) {
        if (!super.start(nextState)) {
            return false;
        }
        // Inside the anonymous callback and Runnable, this names those objects, so the workflow
        // lookup there uses self, which must be set before the check starts.
        self = this;

        SmartHelpChecker checker = new SmartHelpChecker();
        checker.shouldProceedWithFlow(new SmartInstallChecker(), new ICommandCallback<Object>() {
            @Override
            public void onSuccess(@NonNull final Object result) {
                AsyncManager.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        // Only a SuccessBlock with success status goes on, and its info is taken
                        // as the device. Example: a SuccessBlock whose isSuccessStatus() is false,
                        // or any other object, finishes with no next state and leaves
                        // appInstallDevice null.
                        if (result instanceof SuccessBlock) {
                            SuccessBlock successBlock = (SuccessBlock)result;
                            if (successBlock.isSuccessStatus()) {
                                appInstallDevice = (DeviceInstance) successBlock.getInfo();
                                // With no host activity, the state finishes without showing the
                                // card and without writing the policy.
                                if(BelsarioUi.getStackManager().getHostActivity() != null) {

                                    AutomaticDeviceSelectionState autoDeviceState =
                                            BelsarioUi.getWorkflowManager().getWorkflowState(self).getAutomaticDeviceSelectionState();
                                    autoDeviceState.setPolicy(AutomaticDeviceSelectionState.AutomaticDeviceSelectionPolicy.SpecificDeviceInstance, false);
                                    autoDeviceState.setPolicyDeviceInstance(appInstallDevice);
                                    show();
                                } else {
                                    onFinish();
                                }
                            } else {
                                onFinish();
                            }
                        } else {
                            onFinish();
                        }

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

        // A null card runs onFailure() and skips recording SMART_INSTALL in the workflow state.
        view = BelsarioUi.getStackManager().showSmartInstallCard(this);
        if (view == null) {
            onFailure();
            return false;
        }
        BelsarioUi.getWorkflowManager().getWorkflowState(this).addCard(Card.SMART_INSTALL);
        return true;
    }

    // Returns the device chosen for the app install.
    @Override
    public DeviceInstance getAppInstallDevice() {
        return appInstallDevice;
    }

    @Override
    public void userDidYes() {
        // The card is marked for dismissal instead of being popped on hide; the next state follows
        // the policy stored in start().
        shouldPopCardOnHide = false;
        if (view != null) {
            BelsarioUi.getStackManager().markCardForDismissal(view);
        }
        onFinish(new AutomaticDeviceSelectionManager(this));
    }

    @Override
    public void userDidNo() {
        // Finishes with no next state; the specific-device policy stored in start() stays in the
        // workflow state.
        onFinish();
    }

    @Override
    public void userDidSelectDevice(DeviceInstance deviceInstance) {
        // Intentionally empty.
    }

    @Override
    public void getAppInstallableDevices(SmartInstallCardContract.Callback callback) {
        // Intentionally empty.
    }
}
