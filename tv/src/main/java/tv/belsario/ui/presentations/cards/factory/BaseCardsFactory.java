package tv.belsario.ui.presentations.cards.factory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.ui.config.source.UiConfigSource;
import tv.belsario.ui.presentations.cards.base.BaseCardView;

/*
    Base Layouts factory for creating fragments/activities based on the class name
    Provides functionality to pass the UiLayoutConfig to the base class so that specific key values
    can be used from the config
 */
public class BaseCardsFactory {
    /**
     * Passed to each sub-factory's constructor by UiCardsFactory.
     */
    public LayoutsConfig mUiLayoutConfig;
    /**
     * Stays null until setConfigManager is called. Sub-factories that read it need it set before
     * create.
     */
    public UiConfigSource mUiConfigManager;

    public BaseCardsFactory() {
    }

    public BaseCardsFactory(LayoutsConfig uiLayoutConfig) {
        this.mUiLayoutConfig = uiLayoutConfig;
    }

    public void setConfigManager(@NonNull UiConfigSource configManager) {
        mUiConfigManager = configManager;
    }

    /**
     * Always returns null here; subclasses override it to build a card for the given view
     * interface name.
     */
    @Nullable
    public BaseCardView create(String className) {
        return null;
    }
}
