/*
 * Models one level in a chain of nested states that link to a parent and a child. A root takes a
 * fresh id from a static counter, while each descendant reuses its parent's id one depth deeper.
 * Stopping reaches the child before this level leaves, and finishing or failing clears the child
 * and resumes the parent, handing control back up the chain.
 */
package tv.belsario.repackaged;

import java.util.Locale;

public abstract class HierarchicalState extends BaseState
{
    private int id;
    private int depth;
    /**
     * Shared by every instance and raised only when a root is built, so successive roots get ids
     * 1, 2, 3.
     */
    private static int instanceCounter = 0;
    protected HierarchicalState parent;
    protected HierarchicalState child;

    public HierarchicalState(HierarchicalState parent)
    {
        this.parent = parent;
        if (parent == null)
        {
            depth = 1;
            id = ++instanceCounter;
        }
        else
        {
            depth = parent.depth + 1;
            id = parent.id;
        }

    }

    @Override
    public String getStateNameString() {

        // The inner format pads a single space to depth*3 characters to indent by level; at depth
        // 2 with id 1 the text after "[1]" has eight spaces before the base name.
        return String.format(Locale.US, "[%d] %s %s", id, String.format("%" + (depth*3) + "s", " "), super.getStateNameString());
    }

    public boolean start(HierarchicalState caller)
    {
        boolean rv = enter();
        if (rv)
        {
            return true;
        }
        return false;
    }

    public boolean resume(HierarchicalState caller)
    {
        boolean rv = reenter();
        if (rv) {
            return true;
        }

        return false;
    }

    @Override
    public boolean stop()
    {
        if (child != null)
        {
            child.stop();
        }
        return leave();
    }

    public HierarchicalState getRoot()
    {
        if (parent == null)
        {
            return this;
        }
        else
        {
            return parent.getRoot();
        }
    }

    public boolean onFinish(HierarchicalState caller)
    {
        boolean rv = finishable();
        if (rv)
        {
            child = null;

            if (parent != null)
            {
                parent.resume(caller);
            }

            return true;

        }

        return false;
    }

    @Override
    public boolean onFailure()
    {
        boolean rv = failable();
        if (rv)
        {
            child = null;
            if (parent != null)
            {
                parent.resume();
            }

            return true;
        }

        return false;
    }

    public HierarchicalState getChildStateManager ()
    {
        return child;
    }

    @Override
    public boolean start() {
        return start(null);
    }

    @Override
    public boolean resume() {
        return resume(null);
    }

    @Override
    public boolean onFinish() {
        return onFinish(null);
    }
}
