package tv.belsario.ui.workflows.states.types;

import java.util.Locale;

/**
 * State Manager is a state relationship graph.
 * <p>
 * State managers include their model's listeners, and respond to user interaction UI events
 * <p>
 * State machines are created as a tree, each state machine lives on top of its parent.
 * Each tree has a traversal ID and each state its depth in the tree,
 * both printed with the state name to trace log messages easily
 * <p>
 * Stopping a state stops its child first; finishing or failing a state resumes its parent
 */
public abstract class TreeStateManager extends ViewStateManager {

    public int depth;
    public int traversalID;
    /**
     * Static and shared by all trees; each new root increments it.
     */
    public static int globalTraversalID = 0;

    public TreeStateManager parentStateManager;
    public TreeStateManager childStateManager;

    public TreeStateManager(TreeStateManager parentStateManager) {
        super();
        this.parentStateManager = parentStateManager;
        // If this isn't a child, residing in a parent
        // Start a new traversal and start at depth 1
        if (parentStateManager == null) {
            this.depth = 1;
            // Pre-increment, so the first root gets ID 1.
            this.traversalID = ++globalTraversalID;
        } else {
            // A child inherits the tree's ID one level deeper. For example, a root with ID 3 at
            // depth 1 has a child with ID 3 at depth 2.
            this.depth = parentStateManager.depth + 1;
            this.traversalID = parentStateManager.traversalID;
        }
    }

    @Override
    public String getStateNameString() {
        // The indent width is depth*3. At depth 2, "%6s" of " " gives six spaces, for example "[3]
        // " followed by the padded name.
        return String.format(Locale.US, "[%d] %s %s", this.traversalID, String.format("%" + this.depth * 3 + "s", " "), super.getStateNameString());
    }

    // MARK: State manager interface

    public boolean start(TreeStateManager previousState) {

        if (beforeStart()) {
            // Child state should override
            return true;
        }

        // False when beforeStart rejects the transition.
        return false;

    }

    // Overloaded start as a public method if you don't need to add the previous state manager
    @Override
    public boolean start() {
        return start(null);
    }

    /*
     * Marks this state as resumed
     */
    public boolean resume(TreeStateManager previousState) {

        if (beforeResume()) {
            // Child state should override
            return true;
        }

        return false;

    }

    // Overloaded resume as a public method if you don't need to add the previous state manager
    @Override
    public boolean resume() {
        return resume(null);
    }

    /*
     * Stops the child state, if any, and then this state
     */
    @Override
    public boolean stop() {
        // The child is stopped first, so its card and listeners are released before this state's.
        // The child reference is kept.
        if (this.childStateManager != null) {
            this.childStateManager.stop();
        }

        return beforeStop();
    }

    public TreeStateManager getRoot() {
        if (this.parentStateManager == null) {
            return this;
        }

        // Recurses up the parent chain once per level of depth.
        return this.parentStateManager.getRoot();
    }

    /*
     * Finishes this state, drops its child and resumes this state's parent with the nextState parameter
     */
    public boolean onFinish(TreeStateManager nextState) {

        if (beforeOnFinish()) {

            // The child is dropped after this state's own cleanup and before the parent resumes.
            this.childStateManager = null;

            if (this.parentStateManager != null) {
                // The parent receives nextState; ParentStateManager uses it to decide whether to
                // finish too.
                this.parentStateManager.resume(nextState);
            }

            return true;
        }

        return false;
    }

    // Overloaded onFinish as a public method if you don't need to add the next state
    @Override
    public boolean onFinish() {
        return onFinish(null);
    }

    /*
     * Fails this state, drops its child and resumes this state's parent
     */
    @Override
    public boolean onFailure() {

        if (beforeOnFailure()) {

            this.childStateManager = null;

            if (this.parentStateManager != null) {
                // No next state is passed. A ParentStateManager parent sees this child FAILED and
                // fails too, so the failure propagates toward the root.
                this.parentStateManager.resume();
            }

            return true;
        }

        return false;
    }

    public TreeStateManager getChildStateManager() {
        return this.childStateManager;
    }

}
