package tv.belsario.ui.workflows.states.types;

import androidx.annotation.VisibleForTesting;

import tv.belsario.utils.Logger;

public abstract class BaseStateManager {

    /*
     * Base state manager can either be idle, or have been started, paused, resumed, stopped, or finished or failed
     */
    @VisibleForTesting
    public enum State {
        IDLE,
        STARTED,
        RESUMED,
        PAUSED,
        STOPPED,
        FINISHED,
        FAILED;

        @Override
        public String toString() {
            // Pads to 16 characters and cuts longer names at 16 so log columns line up. For
            // example, "IDLE" prints as 12 spaces followed by IDLE.
            return String.format("%16s", name().substring(0, Math.min(name().length(), 16)));
        }
    }

    public static final String BASE_LOG_TAG = "BaseStateManager";
    /**
     * Each subclass logs under its own simple class name.
     */
    public final String LOG_TAG = getClass().getSimpleName();

    public String stateName;

    public State subState;

    public BaseStateManager() {
        this.stateName = getClass().getSimpleName();
        this.subState = State.IDLE;
    }

    public void setSubState(State subState) {
        this.subState = subState;
        // Every transition is logged under the shared BASE_LOG_TAG, not under LOG_TAG.
        Logger.d(BASE_LOG_TAG, String.format("%s %s", subState.toString(), getStateNameString()));
    }

    public String getStateNameString() {
        // Left-aligned and padded to 30 characters; names longer than 30 are cut.
        return String.format("%-30s", stateName.substring(0, Math.min(stateName.length(), 30)));
    }

    public boolean isStateStartedOrResumed() {
        return this.subState == State.STARTED || this.subState == State.RESUMED;
    }

    public boolean isStateStartedOrResumedOrStopped() {
        return isStateStartedOrResumed() || this.subState == State.STOPPED;
    }

    public boolean isStateStartedOrPausedOrStopped() {
        return this.subState == State.STARTED || this.subState == State.PAUSED || this.subState == State.STOPPED;
    }

    /*
     * The start lifecycle method is called when a state is set as current
     */
    public boolean beforeStart() {
        // Start, resume and pause do not check the current state, so start on a FINISHED state
        // sets it back to STARTED.
        setSubState(State.STARTED);
        return true;
    }

    public boolean start() {
        return beforeStart();
    }

    /*
     * The resume lifecycle method is called when a state becomes active again
     */

    public boolean beforeResume() {
        setSubState(State.RESUMED);
        return true;
    }

    public boolean resume() {
        return beforeResume();
    }


    /*
     * The pause lifecycle method is called when another state is started ON TOP of a current state.
     * This state in turn no longer has focus
     */
    public boolean beforePause() {
        setSubState(State.PAUSED);
        return true;
    }

    public boolean pause() {
        return beforePause();
    }

    /*
     * The stop lifecycle method is called when a state will no longer become the active state.
     */
    public boolean beforeStop() {
        // Stop only applies from STARTED or RESUMED. A PAUSED, FINISHED or FAILED state returns
        // false and stays as it is.
        if (isStateStartedOrResumed()) {
            setSubState(State.STOPPED);
            return true;
        }
        return false;
    }

    public boolean stop() {
        return beforeStop();
    }

    /*
     * The onFinish method is called when a state finished with a success result and the state will no longer become active
     */
    public boolean beforeOnFinish() {
        // Unlike stop and failure, finishing is also allowed from STOPPED.
        if (isStateStartedOrResumedOrStopped()) {
            setSubState(State.FINISHED);
            return true;
        }
        return false;
    }

    public boolean onFinish() {
        return beforeOnFinish();
    }

    /*
     * The onFailure method is called when a state fails with an error result and the state will no longer become active
     */
    public boolean beforeOnFailure() {
        // Failure only applies from STARTED or RESUMED. A paused or stopped state ignores it and
        // returns false.
        if (isStateStartedOrResumed()) {
            setSubState(State.FAILED);
            return true;
        }
        return false;
    }

    public boolean onFailure() {
        return beforeOnFailure();
    }

}
