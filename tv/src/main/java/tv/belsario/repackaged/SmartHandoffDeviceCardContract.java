package tv.belsario.repackaged;

import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.base.BaseCardViewController;

/**
 * Contract between the smart handoff device card (which TV the handoff app now plays on) and the
 * state that shows it.
 */
public interface SmartHandoffDeviceCardContract {

    interface PresenterContract extends BaseCardViewController {
    }

    interface ViewContract extends BaseCardView<PresenterContract> {
    }
}
