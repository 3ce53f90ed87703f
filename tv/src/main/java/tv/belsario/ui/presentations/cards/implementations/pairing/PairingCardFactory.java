/*
 * Chooses the pairing card: VariablePairingCardFragment when the configured pairing layout equals
 * "variable" ignoring case, otherwise StyleablePairingCardFragment, with tag unused.
 */
package tv.belsario.ui.presentations.cards.implementations.pairing;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.factory.BaseCardsFactory;

public class PairingCardFactory extends BaseCardsFactory {

    public PairingCardFactory(LayoutsConfig layoutsConfig) {
        super(layoutsConfig);
    }

    @Override
    public BaseCardView create(String tag) {
        if ("variable".equalsIgnoreCase(mUiConfigManager.getPairingCardLayout())) {
            return new VariablePairingCardFragment();
        } else {
            return new StyleablePairingCardFragment();
        }
    }
}
