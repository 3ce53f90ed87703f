package tv.belsario.ui.workflows.common.entryPoint.smartHelp.checkers;

import androidx.annotation.NonNull;

import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;

/**
 * Base class which all the Checker commands for building smart help flow
 * should extend
 *
 * @param <T> Generic type for the action result of the command
 */
public class FlowCheckerCommand<T> extends Command<T> {
    /**
     * The default never invokes the callback, so every subclass must override this and call it
     * once.
     */
    public void shouldProceedWithFlow(@NonNull ICommandCallback<T> callback) {
        // NO-OP
    }

    /**
     * Override method from Command class to override the action method.
     * Call shouldProceedWithFlow() to allow subclasses to implement their own checker functionality
     */
    @Override
    public void action(@NonNull ICommandCallback<T> callback) {
        // Routes Command execution into the checker rule.
        shouldProceedWithFlow(callback);
    }
}
