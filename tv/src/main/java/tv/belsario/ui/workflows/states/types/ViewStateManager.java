/*
 * Tracks the card a state manager presents and ties its lifetime to the lifecycle above it. show
 * marks the card SHOWING only while no view is attached, and hide clears the attached view, asking
 * the stack manager to dismiss it when shouldPopCardOnHide is set. The stop, finish and failure
 * hooks call hide only after the superclass accepts the transition, so model listeners are removed
 * before the card goes. A user dismissal arrives through cardWasDismissed and ends in onDismissed,
 * which fails the state by default.
 */
package tv.belsario.ui.workflows.states.types;

import androidx.fragment.app.Fragment;

import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.base.BaseCardViewController;
import tv.belsario.utils.Logger;

/**
 * State machine that controls a card view
 *
 * Tracks whether its card is showing, hidden or dismissed, hides the card
 * when the state stops, finishes or fails, and reacts to the card being dismissed
 */
public abstract class ViewStateManager extends ModelStateManager implements BaseCardViewController {

    public CardState cardSubState;

    public boolean shouldPopCardOnHide;

    public BaseCardView view;

    /**
     * @see CardState
     */
    public enum CardState {
        SHOWING,
        HIDDEN,
        DISMISSED;

        @Override
        public String toString() {
            return String.format("%16s", name().substring(0, Math.min(name().length(), 16)));
        }
    }

    public void setCardState(CardState cardState) {
        this.cardSubState = cardState;
        Logger.d(BASE_LOG_TAG, String.format("%s %s", cardState, getStateNameString()));
    }

    /**
     * Sets the card show state to SHOWING from HIDDEN
     */
    public boolean show() {
        // The flag is set even when show returns false because a view is already attached.
        this.shouldPopCardOnHide = true;
        if (this.view == null) {
            setCardState(CardState.SHOWING);
            return true;
        }
        return false;
    }

    // Sets the card show state to HIDDEN from SHOWING
    public boolean hide() {
        if (this.view != null) {
            setCardState(CardState.HIDDEN);
            if (this.shouldPopCardOnHide) {
                BelsarioUi.getStackManager().dismissCard(this.view);
            }
            this.view = null;
            // The flag is reset so the next attached view is popped by default.
            this.shouldPopCardOnHide = true;
            return true;
        }
        return false;
    }

    // MARK: View state manager

    @Override
    public boolean beforeStop() {
        if (super.beforeStop()) {
            hide();
            return true;
        }
        return false;
    }

    @Override
    public boolean beforeOnFinish() {
        if (super.beforeOnFinish()) {
            hide();
            return true;
        }
        return false;
    }

    @Override
    public boolean beforeOnFailure() {
        if (super.beforeOnFailure()) {
            hide();
            return true;
        }
        return false;
    }

    // MARK: Callbacks

    @Override
    public void cardWasDismissed(Fragment fragment) {
        Logger.d(LOG_TAG, "cardWasDismissed(): User pressed the back button");
        if (this.view != null && cardSubState == CardState.SHOWING) {
            // A dismissal for a different fragment is ignored.
            if (this.view != null && this.view != fragment) {
                Logger.d(LOG_TAG, "Got onDismissed when not showing -- perhaps my own hide command");
                return;
            }
            // Clearing the view here means the hide run by the failure hook finds no view, so the
            // stack manager is not asked to dismiss an already-dismissed card.
            if (this.view != null && isStateStartedOrResumed()) {
                Logger.d(LOG_TAG, "Dismissing card...");
                setCardState(CardState.DISMISSED);
                this.view = null;
            }
            // onDismissed runs even when the state is not started or resumed, though the failure
            // transition then does nothing.
            onDismissed();
        } else {
            Logger.d(LOG_TAG, "Got onDismissed when not showing -- perhaps my own hide command");
        }
    }

    public void onDismissed() {
        onFailure();
    }

}
