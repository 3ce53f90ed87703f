/*
 * Chooses the card view for the finding-device step from the configured layout. It returns an
 * overlay fragment when the layout is OVERLAY and null otherwise, and it never reads the className
 * argument.
 */
package tv.belsario.ui.presentations.cards.implementations.findingDeviceCard;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.factory.BaseCardsFactory;

public class FindingDeviceCardFactory extends BaseCardsFactory {

    public FindingDeviceCardFactory(LayoutsConfig uiConfig) {
        super(uiConfig);
    }

    @Override
    public BaseCardView create(String className) {

        BaseCardView card = null;

        LayoutsConfig.CardLayout layout = mUiConfigManager.getFindingDeviceLayout();
        if (LayoutsConfig.CardLayout.OVERLAY == layout) {
            card = new FindingDeviceCardOverlayFragment();
        }
        return card;
    }
}
