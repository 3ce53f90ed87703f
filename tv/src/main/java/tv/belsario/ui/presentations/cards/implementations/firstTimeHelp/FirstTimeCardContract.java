package tv.belsario.ui.presentations.cards.implementations.firstTimeHelp;

import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.base.BaseCardViewController;

/**
 * Contract between the first time help card view and its controller.
 */
public interface FirstTimeCardContract {

    interface Controller extends BaseCardViewController {

        void userDidCompleteFirstTimeView();
    }

    interface View extends BaseCardView<Controller> {

    }
}
