/*
 * Base for presenters that hold one card. show() marks the presenter SHOWING only when no card is
 * held yet, and subclasses then obtain the card. hide() hands an owned card back to the card
 * source and clears it. The stop, remove and pause hooks call hide() once the base class accepts
 * them. Subclasses share the state and ownsCard fields, and may clear ownsCard so that hide()
 * skips releasing the card.
 */
package tv.belsario.repackaged;

import androidx.fragment.app.Fragment;

import tv.belsario.utils.Logger;

/**
 * The basic presenter shown with a card of any kind.
 * It requests a card when shown and releases it when hidden.
 */

public abstract class CardPresenter extends BasePresenter implements Listener {

    enum CardState {
        SHOWING,
        HIDDEN,
        DISMISSED;

        // fixed width name for aligned log output
        @Override
        public String toString() {
            // Right-justifies the name in 16 columns: for example, SHOWING becomes nine spaces
            // followed by SHOWING. The substring only trims names longer than 16 characters, and
            // none of these names are that long.
            return String.format("%16s", name().substring(0, Math.min(name().length(), 16)));
        }
    }

    protected Card card;

    protected CardState state;

    /**
     * When false, hide() drops the card without handing it to releaseCard. Both show() and hide()
     * set it back to true.
     */
    protected boolean ownsCard;

    protected void setState(CardState newState) {
        state = newState;
        Logger.d(LoggedComponent.BASE_LOG_TAG, String.format("%s %s", state, getStateNameString()));
    }

    /**
     * Sets the state to {@link CardState#SHOWING} if no card is shown yet.
     *
     * @return true if the card should be ready to be shown.
     */
    protected boolean show() {
        // Set even when a card is already held, in which case show() returns false and nothing
        // else changes.
        ownsCard = true;
        if (card == null) {
            setState(CardState.SHOWING);
            return true;
        } else {
            return false;
        }
    }

    protected boolean hide() {
        if (card == null) {
            return false;
        } else {
            setState(CardState.HIDDEN);
            if (ownsCard) CardManager.getCardSource().releaseCard(card);
            card = null;
            ownsCard = true;
            return true;
        }
    }

    @Override
    protected boolean onCardStopped() {
        if (super.onCardStopped()) {
            hide();
            return true;
        }
        return false;
    }

    @Override
    protected boolean onCardRemoved() {
        if (super.onCardRemoved()) {
            hide();
            return true;
        }
        return false;
    }

    @Override
    protected boolean onCardPaused() {
        if (super.onCardPaused()) {
            hide();
            return true;
        }
        return false;
    }

    @Override
    public void cardWasDismissed(Fragment f) {

        Logger.d(tag, "cardWasDismissed(): User pressed the back button");

        // Ignores the dismissal when nothing is held, when the presenter is not SHOWING, or when
        // the dismissed fragment is not the held card.
        if (card == null || state != CardState.SHOWING) {
            Logger.d(tag, "Got onDismissed when not showing -- perhaps my own hide command");
            return;
        }
        if (card != f) {
            Logger.d(tag, "Got onDismissed when not showing -- perhaps my own hide command");
            return;
        }

        // The card moves to DISMISSED only while the base state is started or resumed;
        // onDismissFailed runs afterwards either way.
        if (isStateStartedOrResumed() && card != null) {
            Logger.d(tag, "Dismissing card...");
            setState(CardState.DISMISSED);
            card = null;
        }

        onDismissFailed();
    }

    protected void onDismissFailed() {
        onFailure();
    }
}
