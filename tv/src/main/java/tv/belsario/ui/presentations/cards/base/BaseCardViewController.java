package tv.belsario.ui.presentations.cards.base;

import androidx.fragment.app.Fragment;

/**
 * The controller of a card: the workflow state that shows it, told when the card goes away.
 */
public interface BaseCardViewController {

    /**
     * Called from the card's onDestroy, whatever removed it (back, dismiss, the stack).
     */
    void cardWasDismissed(Fragment fragment);
}
