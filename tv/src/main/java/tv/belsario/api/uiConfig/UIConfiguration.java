package tv.belsario.api.uiConfig;

import java.util.HashMap;
import java.util.Map;

import tv.belsario.api.uiConfig.cardConfig.CardConfiguration;
import tv.belsario.api.uiConfig.cardConfig.UICardType;

/**
 * The host's texts for the library's cards, one card configuration per card type. A card with no
 * configuration, or a field left null, keeps the text from the cloud config or the built-in one.
 */
public class UIConfiguration {

    private final Map<UICardType, CardConfiguration> mConfigurations = new HashMap<>();

    public CardConfiguration getConfiguration(UICardType cardType) {
        return mConfigurations.get(cardType);
    }

    public void setConfiguration(UICardType cardType, CardConfiguration configuration) {
        mConfigurations.put(cardType, configuration);
    }
}
