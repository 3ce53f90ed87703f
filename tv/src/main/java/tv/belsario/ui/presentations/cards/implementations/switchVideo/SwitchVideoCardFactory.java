/*
 * Picks the switch-video card style from the layout configuration: STYLEABLE yields
 * StyleableSwitchVideoCardFragment, and any other value, including null, yields the classic
 * fragment.
 */
package tv.belsario.ui.presentations.cards.implementations.switchVideo;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.factory.BaseCardsFactory;

public class SwitchVideoCardFactory extends BaseCardsFactory {
    public SwitchVideoCardFactory(LayoutsConfig uiLayoutConfig) {
        super(uiLayoutConfig);
    }

    @Override
    public BaseCardView create(String id) {
        LayoutsConfig.CardType switchVideoCardType = mUiLayoutConfig.getSwitchVideoCardType();
        if (LayoutsConfig.CardType.STYLEABLE.equals(switchVideoCardType))
            return new StyleableSwitchVideoCardFragment();
        else return new ClassicSwitchVideoCardFragment();
    }
}
