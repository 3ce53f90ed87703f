package tv.belsario.ui.workflows.states.types;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.lang.reflect.InvocationTargetException;

import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.workflows.states.instances.StopStateManager;
import tv.belsario.utils.Logger;

/**
 * Like thread safe state manager, runs all state methods on the main thread
 * <p>
 * Parent state machine holds a reference to a single child state machine that runs on top of it.
 * When resumed, it reacts to the state of its child: starting it, or handling its finish or failure.
 */
public class ParentStateManager extends ThreadSafeStateManager {

    public ParentStateManager(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    // Resume on UI thread
    @Override
    public boolean resume(TreeStateManager nextState) {

        // False here means the resume was posted to the UI thread. The posted resume repeats the
        // child check there.
        if (!super.resume(nextState)) {
            return false;
        }

        if (childStateManager == null) {
            Logger.d(LOG_TAG, "Resume called when child is nil!");
            return false;
        }

        // STARTED and PAUSED children have no case; nothing happens for them and true is still
        // returned.
        switch (childStateManager.subState) {
            case IDLE:
                // An IDLE child has never run, so it starts now that the parent is active.
                childStateManager.start();
                break;

            case RESUMED:
                Logger.d(LOG_TAG, "Resume called when child is resumed!");
                break;

            case STOPPED:
                Logger.d(LOG_TAG, "Resume called when child is stopped!");
                break;

            case FAILED:
                onChildFailed();
                break;

            case FINISHED:
                // The parent finishes too only if nextState is a StopStateManager. Otherwise it
                // stays resumed and keeps the finished child.
                onChildFinished(nextState);
                break;
        }

        return true;

    }

    public void startChild(Class nextStateClass) {
        // The parent pauses before its child starts. The child's finish or failure later resumes
        // it.
        pause();

        TreeStateManager nextState = createChildForClass(nextStateClass);
        if (nextState != null) {
            childStateManager = nextState;
            childStateManager.start();
        } else {
            Logger.e(LOG_TAG, "Error starting child");
            onFailure();
        }

    }

    @VisibleForTesting
    @Nullable
    public TreeStateManager createChildForClass(@NonNull Class nextStateClass) {
        // The mapped class must declare an accessible constructor taking one TreeStateManager.
        // This state is passed in and becomes the child's parent.
        Class<?> nextStateManagerClass =
                BelsarioUi.getWorkflowManager().getStateForClass(nextStateClass);

        TreeStateManager nextState = null;
        try {
            nextState = (TreeStateManager) nextStateManagerClass
                    .getDeclaredConstructor(new Class[]{TreeStateManager.class})
                    .newInstance(this);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        // Returns null after any of the caught reflection errors, and startChild treats null as a
        // failure.
        return nextState;
    }

    // MARK: Children

    /*
     * Called when the current child has finished.
     * If the next state is a stop state, this state finishes as well
     */
    public boolean onChildFinished(TreeStateManager nextState){
        // Returns false when this state finished with its child, and true when it keeps running.
        if(nextState instanceof StopStateManager){
            onFinish(nextState);
            return false;
        }else{
            return true;
        }
    }

    public void onChildFailed(){
        // The failed child is dropped before this state fails, which in turn resumes its own
        // parent.
        childStateManager = null;
        onFailure();
    }



}
