/*
 * Picks the first-time help fragment from the configured card type: the styleable variant for
 * STYLEABLE and the classic fragment for every other type. Because equals is called on the
 * constant, a null type also gets the classic fragment.
 */
package tv.belsario.ui.presentations.cards.implementations.firstTimeHelp;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.factory.BaseCardsFactory;

public class FirstTimeHelpCardFactory extends BaseCardsFactory {

    public FirstTimeHelpCardFactory(LayoutsConfig uiConfig) {
        super(uiConfig);
    }

    @Override
    public BaseCardView create(String className) {
        LayoutsConfig.CardType cardType = mUiLayoutConfig.getFirstTimeHelpCardType();
        if (LayoutsConfig.CardType.STYLEABLE.equals(cardType)) {
            return new StyleableFirstTimeHelpCardFragment();
        } else {
            // default
            return new ClassicFirstTimeHelpCardFragment();
        }
    }
}
