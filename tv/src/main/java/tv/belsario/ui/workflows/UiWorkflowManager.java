/*
 * Resolves the entry point manager implementation for the configured layout, instantiates it
 * reflectively, and remembers the last one created so callers can later read its workflow state
 * and entry point. getStateForClass lazily builds a UiWorkflowStateManagerFactory from
 * mLayoutsConfig and maps an interface class to an implementation class. getEntryPointManager
 * instantiates that class and stores it in mLastCreatedEntryPointManager. The getLast methods read
 * only that stored manager, so they yield null or UNKNOWN until getEntryPointManager or the test
 * setter has run.
 */
package tv.belsario.ui.workflows;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.lang.reflect.InvocationTargetException;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.ui.workflows.common.entryPoint.EntryPointManager;
import tv.belsario.ui.workflows.states.UIWorkflowState;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.ui.workflows.v1.entryPoint.EntryPointManagerV1;
import tv.belsario.utils.Logger;

/**
 * Manages the workflow
 */

public class UiWorkflowManager {

    public static final String LOG_TAG = "UIWorkflowManager";

    public UiWorkflowStateManagerFactory mUIWorkflowStateManagerFactory;
    public LayoutsConfig mLayoutsConfig;

    public EntryPointManager mLastCreatedEntryPointManager;


    public UiWorkflowManager() {}

    public UiWorkflowManager(LayoutsConfig layoutsConfig) {
        mLayoutsConfig = layoutsConfig;
    }

    /**
     * The factory is built on the first call and keeps the config reference it received then;
     * reassigning mLayoutsConfig afterwards does not reach it.
     */
    public Class getStateForClass(Class classInterfaceType) {
        if(mUIWorkflowStateManagerFactory == null) {
            mUIWorkflowStateManagerFactory = new UiWorkflowStateManagerFactory(mLayoutsConfig);
        }
        return mUIWorkflowStateManagerFactory.create(classInterfaceType);
    }


    public EntryPointManager getEntryPointManager() {
        Class entryPointClass = getStateForClass(EntryPointManager.class);
        EntryPointManager entryPointManager = null;

        try {
            // Needs a public no-argument constructor on the resolved class; only the four
            // reflective exceptions below are caught, and each leaves entryPointManager null.
            entryPointManager = (EntryPointManager) entryPointClass.getConstructor().newInstance();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        Logger.v(LOG_TAG, "Setting LastEntryPointManager");
        if (entryPointManager != null) {
            mLastCreatedEntryPointManager = entryPointManager;
            return entryPointManager;
        } else {
            // Falls back to EntryPointManagerV1, so callers get a non-null manager, and that
            // fallback is also recorded as the last one created.
            Logger.e(LOG_TAG, "Error constructing EntryPointManager");
            mLastCreatedEntryPointManager = new EntryPointManagerV1();
            return mLastCreatedEntryPointManager;
        }
    }

    @Nullable
    public EntryPointManager getLastCreatedEntryPointManager() {
        return mLastCreatedEntryPointManager;
    }

    @VisibleForTesting
    public void setLastCreatedEntryPointManager(@Nullable EntryPointManager lastCreatedEntryPointManager) {
        mLastCreatedEntryPointManager = lastCreatedEntryPointManager;
    }


    @NonNull
    public UIWorkflowState getWorkflowState(@NonNull TreeStateManager stateManager) {
        // The tree's root must be an EntryPointManager, otherwise the cast throws
        // ClassCastException.
        return ((EntryPointManager)stateManager.getRoot()).getWorkflowState();
    }

    @Nullable
    public UIWorkflowState getLastWorkflowState() {
        // Could be Null if we are not in a Workflow
        if (mLastCreatedEntryPointManager != null)
            return mLastCreatedEntryPointManager.getWorkflowState();
        else
            return null;
    }

    @NonNull
    public EntryPointManager.EntryPoint getLastWorkflowEntryPoint() {
        // UNKNOWN is returned while no manager has been recorded or its workflow state is null.
        EntryPointManager.EntryPoint entryPoint = EntryPointManager.EntryPoint.UNKNOWN;
        UIWorkflowState workflowState = getLastWorkflowState();
        if (workflowState != null) {
            entryPoint = workflowState.getEntryPoint();
        }
        return entryPoint;
    }
}
