package tv.belsario.ui.presentations.cards.implementations.deviceCard;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.repackaged.PluggableDeviceCardFragment;
import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.factory.BaseCardsFactory;

public class DeviceCardFactory extends BaseCardsFactory {

    public DeviceCardFactory(LayoutsConfig layoutsConfig) {
        super(layoutsConfig);
    }

    @Override
    public BaseCardView create(String className) {
        // One layout only, whatever the config: the card that shows the plugins of
        // BelsarioContext's plugin manager (by default the device's status).
        return new PluggableDeviceCardFragment();
    }
}
