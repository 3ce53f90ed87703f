/*
 * Holds per-request playback settings: the session mode, play and help options, the play and
 * fallback requests, a device selection object, the home flow state and a list of card scopes.
 * Non-null fields start with defaults, so their getters return a value before any setter runs. The
 * two requests and the help options start as null.
 */
package tv.belsario.repackaged;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import tv.belsario.api.SmartHelpOptions;
import tv.belsario.api.SmartPlayOptions;
import tv.belsario.api.BelsarioRequest;
import tv.belsario.homeos.flows.HomeFlowState;

public class PlayerRequestState {

    @NonNull
    private ActiveSession.Mode mode = ActiveSession.Mode.UNKNOWN;

    @NonNull
    private SmartPlayOptions playOptions = new SmartPlayOptions();

    @Nullable
    private BelsarioRequest playRequest;

    /**
     * Unlike the other options, this starts null and carries no annotation, so getHelpOptions may
     * return null until it is set.
     */
    private SmartHelpOptions helpOptions = null;

    @Nullable
    private BelsarioRequest fallbackRequest;

    @NonNull
    private final DeviceSelection events = new DeviceSelection();

    @NonNull
    private HomeFlowState flowState = HomeFlowState.DEFAULT;

    /**
     * addListener appends without checking, so duplicates are kept; hasListener tests membership
     * with equals through contains.
     */
    @NonNull
    private ArrayList<CardTimeScope> listeners = new ArrayList<>();

    @NonNull
    public ActiveSession.Mode getMode() {
        return mode;
    }

    public void setMode(@NonNull ActiveSession.Mode mode) {
        this.mode = mode;
    }

    @NonNull
    public SmartPlayOptions getPlayOptions() {
        return playOptions;
    }

    public void setPlayOptions(@NonNull SmartPlayOptions options) {
        playOptions = options;
    }

    public BelsarioRequest getPlayRequest() {
        return playRequest;
    }

    public void setPlayRequest(BelsarioRequest request) {
        this.playRequest = request;
    }

    public void setHelpOptions(@NonNull SmartHelpOptions options){
        helpOptions = options;
    }

    public SmartHelpOptions getHelpOptions(){
        return helpOptions;
    }

    public void setFallbackRequest(@Nullable BelsarioRequest request) {
        fallbackRequest = request;
    }

    @Nullable
    public BelsarioRequest getFallbackRequest() {
        return fallbackRequest;
    }

    @NonNull
    public DeviceSelection getEvents() {
        return events;
    }

    @NonNull
    public HomeFlowState getFlowState() {
        return flowState;
    }

    public void setFlowState(@NonNull HomeFlowState state) {
        flowState = state;
    }

    public void addListener(CardTimeScope lastCard) {
        listeners.add(lastCard);
    }

    public boolean hasListener(CardTimeScope lastCard) {
        return listeners.contains(lastCard);
    }
}
