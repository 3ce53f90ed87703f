/*
 * Chooses between the two app-install card fragments by a layout key read from the global
 * UiConfigManager instance, not from the config source that UiCardsFactory hands in.
 */
package tv.belsario.ui.presentations.cards.implementations.appInstall;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.factory.BaseCardsFactory;

public class AppInstallCardFactory extends BaseCardsFactory {

    public final static String LAYOUT_INTERSTITIAL_VERSION1 = "interstitial_v1";
    public final static String LAYOUT_INTERSTITIAL_VERSION2 = "interstitial_v2";

    public AppInstallCardFactory(LayoutsConfig uiLayoutConfig) {
        super(uiLayoutConfig);
    }

    @Override
    public BaseCardView create(String className) {
        String interstitalVersionKey = UiConfigManager.getInstance().getCardAppInstallLayout();

        // Only an exact "interstitial_v2" key picks V2; "interstitial_v1", unknown keys and null
        // all fall back to V1. Calling equals on the constant keeps a null key from throwing.
        if(LAYOUT_INTERSTITIAL_VERSION2.equals(interstitalVersionKey)) {
            return new StyleableAppInstallCardFragmentV2();
        }
        else {    // Fallback to v1
            return new StyleableAppInstallCardFragment();
        }
    }
}
