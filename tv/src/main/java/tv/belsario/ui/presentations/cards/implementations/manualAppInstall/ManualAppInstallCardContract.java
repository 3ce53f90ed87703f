package tv.belsario.ui.presentations.cards.implementations.manualAppInstall;

import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.base.BaseCardViewController;

/**
 * Contract between the manual app install card view and its controller.
 */
public interface ManualAppInstallCardContract {

    interface Controller extends BaseCardViewController {

        void userDidTapDismissButton();
    }

    interface View extends BaseCardView<Controller> {

    }
}
