/*
 * Picks which player card view to build from the card player layout held by the UI config
 * singleton. The full portrait image interstitial layout gets the V3 fragment, and any other
 * layout gets the V2 fragment.
 */
package tv.belsario.ui.presentations.cards.implementations.player;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.factory.BaseCardsFactory;
import tv.belsario.utils.Logger;

/**
 * Factory that determines the type of Player card that will be loaded.
 */
public class PlayerCardFactory extends BaseCardsFactory {

    public static final String LOG_TAG = "PlayerCardFactory";
    public static final String LAYOUT_DEFAULT_INTERSTITIAL = "default_interstitial";
    public static final String LAYOUT_FULL_PORTRAIT_IMAGE_INTERSTITIAL = "full_portrait_image_interstitial";

    public PlayerCardFactory(LayoutsConfig config) {
        super(config);
    }

    @Override
    public BaseCardView create(String name) {
        Logger.d(LOG_TAG, "create invoked with layout config = " + UiConfigManager.getInstance().getCardPlayerLayout());
        // The constant is on the left of equals, so a null layout from the config simply falls to
        // V2. Only an exact match with full_portrait_image_interstitial picks V3, and
        // default_interstitial or any unknown value also gets V2.
        if (LAYOUT_FULL_PORTRAIT_IMAGE_INTERSTITIAL.equals(UiConfigManager.getInstance().getCardPlayerLayout())) {
            Logger.d(LOG_TAG, "return V3 player card");
            return new PlayerCardFragmentV3();
        } else {
            Logger.d(LOG_TAG, "return V2 player card");
            return new PlayerCardFragmentV2();
        }
    }
}
