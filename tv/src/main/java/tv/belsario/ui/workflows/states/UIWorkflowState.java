package tv.belsario.ui.workflows.states;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import tv.belsario.api.SmartHelpOptions;
import tv.belsario.api.SmartPlayOptions;
import tv.belsario.api.BelsarioRequest;
import tv.belsario.homeos.flows.HomeFlowState;
import tv.belsario.ui.stack.Card;
import tv.belsario.ui.workflows.common.automaticDeviceSelection.AutomaticDeviceSelectionState;
import tv.belsario.ui.workflows.common.entryPoint.EntryPointManager;

/**
 * Holds the state of a UI workflow: the entry point it was started from, the smart play and
 * smart help options, the smart play request, the automatic device selection state, the
 * starting home flow state and the cards that have been shown so far.
 */
public class UIWorkflowState {

    @NonNull
    public EntryPointManager.EntryPoint entryPoint = EntryPointManager.EntryPoint.UNKNOWN;

    @NonNull
    public SmartPlayOptions smartPlayOptions = new SmartPlayOptions();

    /**
     * Unlike smartPlayOptions this starts as null, so getSmartHelpOptions returns null until
     * setSmartHelpOptions is called.
     */
    public SmartHelpOptions smartHelpOptions = null;

    @Nullable
    public BelsarioRequest smartPlayRequest;

    /**
     * Final, so one instance lasts for the whole workflow and callers change it in place rather
     * than replace it.
     */
    @NonNull
    public final AutomaticDeviceSelectionState automaticDeviceSelectionState = new AutomaticDeviceSelectionState();

    @NonNull
    public HomeFlowState startingState = HomeFlowState.DEFAULT;

    /**
     * Cards are kept in the order they were shown, and duplicates are allowed.
     */
    @NonNull
    public ArrayList<Card> cardsShown = new ArrayList<Card>();

    /**
     * Returns the entry point type data associated with the UI Workflow.
     *
     * @see EntryPointManager.EntryPoint
     */
    @NonNull
    public EntryPointManager.EntryPoint getEntryPoint() {
        return entryPoint;
    }

    /**
     * Sets the {@link tv.belsario.ui.workflows.common.entryPoint.EntryPointManager.EntryPoint} to the provided value.
     *
     * @param entryPoint
     */
    public void setEntryPoint(@NonNull EntryPointManager.EntryPoint entryPoint) {
        this.entryPoint = entryPoint;
    }

    /**
     * Returns the SmartPlayOptions value associated with the UI Workflow.
     *
     * @see SmartPlayOptions
     */
    @NonNull
    public SmartPlayOptions getSmartPlayOptions() {
        return smartPlayOptions;
    }

    /**
     * Sets the {@link tv.belsario.api.SmartPlayOptions} to the provided value.
     *
     * @param smartPlayOptions
     */
    public void setSmartPlayOptions(@NonNull SmartPlayOptions smartPlayOptions) {
        this.smartPlayOptions = smartPlayOptions;
    }

    /**
     * Returns the BelsarioRequest value associated with the UI Workflow.
     *
     * @see BelsarioRequest
     */
    public BelsarioRequest getSmartPlayRequest() {
        return smartPlayRequest;
    }

    /**
     * Sets the {@link tv.belsario.api.BelsarioRequest} to the provided value.
     *
     * @param request
     */
    public void setSmartPlayRequest(BelsarioRequest request) {
        // A null request is accepted and clears the stored one.
        this.smartPlayRequest = request;
    }


    /**
     * Sets the {@link tv.belsario.api.SmartHelpOptions} to the provided value.
     *
     * @param smartHelpOptions
     */
    public void setSmartHelpOptions(@NonNull SmartHelpOptions smartHelpOptions) {
        this.smartHelpOptions = smartHelpOptions;
    }

    /**
     * Returns the SmartHelpOptions value associated with the UI Workflow.
     *
     * @see SmartHelpOptions
     */
    public SmartHelpOptions getSmartHelpOptions() {
        return this.smartHelpOptions;
    }

    /**
     * Returns the AutomaticDeviceSelectionState value associated with the UI Workflow.
     *
     * @see AutomaticDeviceSelectionState
     */
    @NonNull
    public AutomaticDeviceSelectionState getAutomaticDeviceSelectionState() {
        return automaticDeviceSelectionState;
    }

    /**
     * Returns the HomeFlowState value associated with the UI Workflow.
     *
     * @see HomeFlowState
     */
    @NonNull
    public HomeFlowState getStartingState() {
        return startingState;
    }

    /**
     * Sets the {@link HomeFlowState} to the provided value.
     *
     * @param startingState
     */
    public void setStartingState(@NonNull HomeFlowState startingState) {
        this.startingState = startingState;
    }

    /**
     * Helper method to add a {@link Card} to an array of cards for storing state.
     *
     * @param card
     */
    public void addCard(Card card) {
        // There is no duplicate check, so adding the same card twice stores two entries.
        cardsShown.add(card);
    }

    /**
     * Helper method to return if a {@link Card} was shown before during a workflow.
     *
     * @param card
     * @return boolean if card was shown or not
     */
    public boolean wasCardShown(Card card) {
        // This is a linear scan that matches using Card.equals.
        return cardsShown.contains(card);
    }
}
