/*
 * Builds the manual app install card: the layouts config goes to BaseCardsFactory, yet create
 * ignores the class name it is given and returns a new ManualAppInstallCardFragment on each call.
 */
package tv.belsario.ui.presentations.cards.implementations.manualAppInstall;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.factory.BaseCardsFactory;

public class ManualAppInstallCardFactory extends BaseCardsFactory {

    public ManualAppInstallCardFactory(LayoutsConfig layoutsConfig) {
        super(layoutsConfig);
    }

    @Override
    public BaseCardView create(String className) {
        // One layout only, whatever the config.
        return new ManualAppInstallCardFragment();
    }
}
