package tv.belsario.ui;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.api.uiConfig.UIConfiguration;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.presentations.cards.factory.UiCardsFactory;
import tv.belsario.ui.stack.UiStackManager;
import tv.belsario.ui.workflows.UiWorkflowManager;

/**
 * Static holder for the shared UI configuration, stack manager, workflow manager and cards
 * factory.
 */
public final class BelsarioUi {

    /** Interface to all cards currently displaying to the user. */
    public static final UiStackManager mStackManager = new UiStackManager();
    public static UiWorkflowManager mWorkflowManager;
    public static UiCardsFactory mCardsFactory;
    public static LayoutsConfig mLayoutsConfig;
    public static UIConfiguration uiConfiguration;

    // Initialize a default configuration for built in layouts for BelsarioFutura
    static {
        // Runs once, when the class is initialized and before any getter can be called. This means
        // the @NonNull getters return values even if updateConfig is never called.
        updateConfig(LayoutsConfig.getDefaultLayoutForBelsarioFutura());
    }

    /** Returns the current UI configuration. */
    @NonNull
    public static UIConfiguration getUIConfiguration() { return uiConfiguration; }

    /** Returns the current Layouts configuration. */
    @NonNull
    public static LayoutsConfig getLayoutsConfig() { return mLayoutsConfig; }

    /** Returns the current workflow manager. */
    @NonNull
    public static UiWorkflowManager getWorkflowManager() {
        return mWorkflowManager;
    }

    public static @NonNull
    UiCardsFactory getLayoutsFactory() {
        return mCardsFactory;
    }

    /** Returns the stack manager for the Belsario UI. */
    public static @NonNull UiStackManager getStackManager() {
        return mStackManager;
    }

    /**
     * Replaces the layouts configuration and recreates the UI configuration,
     * workflow manager and cards factory from it.
     *
     * @param config New configurations.
     */
    public static void updateConfig(@NonNull LayoutsConfig config) {
        // Each update replaces all four objects. References obtained earlier still point at the
        // previous instances.
        uiConfiguration = new UIConfiguration();
        mLayoutsConfig = config;
        mWorkflowManager = new UiWorkflowManager(config);
        mCardsFactory = new UiCardsFactory(config);
        // Wire up the config manager for the config overrides for the shared config of the factory
        mCardsFactory.setConfigManager(UiConfigManager.getInstance());
    }

    @VisibleForTesting
    public static void setWorkflowManager(UiWorkflowManager workflowManager) {
        // The next updateConfig call replaces this manager.
        mWorkflowManager = workflowManager;
    }

}
