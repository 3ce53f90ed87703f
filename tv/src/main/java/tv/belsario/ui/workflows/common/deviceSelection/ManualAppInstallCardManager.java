package tv.belsario.ui.workflows.common.deviceSelection;

import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.presentations.cards.implementations.manualAppInstall.ManualAppInstallCardContract;
import tv.belsario.ui.workflows.states.types.ThreadSafeStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;

/**
 * Handle installing this app on a receiver when neither app store launch nor
 * guided app install is available.
 */
public class ManualAppInstallCardManager
extends ThreadSafeStateManager
implements ManualAppInstallCardContract.Controller
{
    public ManualAppInstallCardManager(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    //-----
    // ThreadSafeStateManager overrides
    //-----

    @Override
    public boolean show() {
        if (!super.show()) {
            return false;
        }

        // Update UI
        view = BelsarioUi.getStackManager().showManualAppInstallCard(this);
        return true;
    }

    /**
     * This overrides the no-argument start, unlike the sibling managers that take the workflow.
     */
    @Override
    public boolean start() {
        if (!super.start()) {
            return false;
        }
        // The card is shown as soon as the state starts and remains until the user dismisses it.
        show();
        return true;
    }

    //-----
    // ManualAppInstallCardContract.Controller implementation
    //-----

    @Override
    public void userDidTapDismissButton() {
        // Dismissal is the only exit, and it is reported to the parent as failure.
        onFailure();
    }

}
