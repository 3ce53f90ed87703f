/*
 * Builds the unextended player card: the layouts config goes to BaseCardsFactory, while create
 * ignores the class name it is given and returns a new UnextendedPlayerCardFragment on each call.
 */
package tv.belsario.ui.presentations.cards.implementations.unextendedPlayer;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.factory.BaseCardsFactory;

public class UnextendedPlayerCardFactory extends BaseCardsFactory {

    public UnextendedPlayerCardFactory(LayoutsConfig layoutsConfig) {
        super(layoutsConfig);
    }

    @Override
    public BaseCardView create(String className) {
        // One layout only, whatever the config.
        return new UnextendedPlayerCardFragment();
    }
}
