/*
 * Chooses which smart-install card view to build from UI configuration. When the
 * show-all-uninstalled flow flag is on, it builds the multi-device overlay whatever the layout is;
 * otherwise only an OVERLAY card layout yields a SmartInstallOverlayFragment.
 */
package tv.belsario.ui.presentations.cards.implementations.smartinstall;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.factory.BaseCardsFactory;

public class SmartInstallCardFactory extends BaseCardsFactory {
    public SmartInstallCardFactory(LayoutsConfig uiLayoutConfig) {
        super(uiLayoutConfig);
    }

    @Override
    public BaseCardView create(String id) {
        if (mUiConfigManager.getFlowSmartInstallShowAllUninstalled()) {
            return new MultiDeviceSmartInstallCardOverlayFragment();
        }

        BaseCardView smartInstallFragment = null;
        LayoutsConfig.CardLayout cardSmartInstallLayout = mUiConfigManager.getCardSmartInstallLayout();

        if(LayoutsConfig.CardLayout.OVERLAY.equals(cardSmartInstallLayout)) {
            smartInstallFragment = new SmartInstallOverlayFragment();
        }

        // This is null when the layout is anything but OVERLAY, so callers must handle getting no
        // card.
        return smartInstallFragment;
    }
}
