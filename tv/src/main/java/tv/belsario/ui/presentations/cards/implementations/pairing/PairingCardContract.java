/*
 * Ties the pairing card to its controller: the view passes on the PIN the user enters and refresh
 * requests, and is told to show a message, confirm the PIN, or clear the entry with a re-enter or
 * given message.
 */
package tv.belsario.ui.presentations.cards.implementations.pairing;

import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.base.BaseCardViewController;

/**
 * Contract between the pairing card view and its controller.
 */
public interface PairingCardContract {

    interface Controller extends BaseCardViewController {

        void userEnteredPIN(String pin);
        void userRequestedRefresh();
    }

    interface View extends BaseCardView<Controller> {

        void setMessage(String text);
        void confirmPINAccepted();
        void resetPINWithReenterMessage();
        void resetPINWithMessage(String text);
    }
}
