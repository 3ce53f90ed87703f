package tv.belsario.ui.workflows.states.instances;

import tv.belsario.ui.workflows.states.types.TreeStateManager;

/**
 * The next state that stops the workflow: a state finishing with it makes each ParentStateManager
 * above it finish too, up to the root. It is never started.
 */
public class StopStateManager extends TreeStateManager {

    public StopStateManager(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }
}
