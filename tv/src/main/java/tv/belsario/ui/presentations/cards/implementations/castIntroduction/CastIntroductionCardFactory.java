/*
 * Returns the overlay fragment when the configured cast-introduction layout is OVERLAY, and null
 * for every other layout value.
 */
package tv.belsario.ui.presentations.cards.implementations.castIntroduction;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.factory.BaseCardsFactory;

public class CastIntroductionCardFactory extends BaseCardsFactory {

    public CastIntroductionCardFactory(LayoutsConfig uiLayoutConfig) {
        super(uiLayoutConfig);
    }

    @Override
    public BaseCardView create(final String className) {
        BaseCardView result = null;

        // Reads the injected config source, so setConfigManager must have run before create;
        // UiCardsFactory does this right after constructing the factory.
        LayoutsConfig.CardLayout cardLayout = mUiConfigManager.getCardCastIntroductionLayout();

        if(LayoutsConfig.CardLayout.OVERLAY == cardLayout) {
            result = new CastIntroductionCardOverlayFragment();
        }

        return result;
    }
}
