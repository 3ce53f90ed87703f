/*
 * Shows a welcome card to first-time users on the cast icon flow and finishes once it has been
 * completed or skipped. On start it checks a stored walk-through flag and a UI config flag; the
 * card is shown only if both hold, otherwise it finishes at once. When the card reports completion
 * through the controller callback, the stored flag is cleared so later starts skip the card. The
 * card is then marked for dismissal before this state finishes.
 */
package tv.belsario.ui.workflows.common.entryPoint.castIcon;

import tv.belsario.model.session.BelsarioStorage;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.presentations.cards.implementations.firstTimeHelp.FirstTimeCardContract;
import tv.belsario.ui.workflows.states.types.ThreadSafeStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.Logger;

public class FirstTimeManager extends ThreadSafeStateManager implements FirstTimeCardContract.Controller {
    public FirstTimeManager(TreeStateManager parent) {
        super(parent);
    }

    @Override
    public boolean start() {
        if (!super.start()) {
            return false;
        }

        // Both conditions must hold; with either one off the state finishes at once and the parent
        // moves on.
        if (BelsarioStorage.shouldShowWalkThrough() && UiConfigManager.getInstance().getFlowHelpShowFirstTimeOnCastIcon()) {
            Logger.d(LOG_TAG, "First time user!");
            show();
        } else {
            onFinish();
        }
        return true;
    }

    @Override
    public boolean show() {
        if (!super.show()) {
            return false;
        }

        // The returned view is kept so the completion callback can mark this exact card for
        // dismissal.
        view = BelsarioUi.getStackManager().showWelcomeCard(this);
        return true;
    }

    /*************************
     *** Controller impl
     *************************/
    @Override
    public void userDidCompleteFirstTimeView() {
        Logger.d(LOG_TAG, "[]");
        // Persisted, so every later start of this manager takes the onFinish branch.
        BelsarioStorage.setShowWalkThrough(false);
        // Cleared because the card is handed to markCardForDismissal on the next line.
        shouldPopCardOnHide = false;
        BelsarioUi.getStackManager().markCardForDismissal(view);
        onFinish();
    }
}
