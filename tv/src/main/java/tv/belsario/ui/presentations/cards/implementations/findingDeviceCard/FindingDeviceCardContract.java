package tv.belsario.ui.presentations.cards.implementations.findingDeviceCard;

import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.base.BaseCardViewController;

/**
 * Contract between the finding device card view and its controller.
 */
public interface FindingDeviceCardContract {

    interface Controller extends BaseCardViewController {

        void userDidPlayOnPhone();
        void fragmentCreated(boolean fragmentCreated);
    }

    interface View extends BaseCardView<Controller> {

    }
}
