/*
 * Ties the cast introduction card to its controller in both directions: the view is told when the
 * device list changes and which device to select, and passes the device the user picks through
 * onDeviceSelected.
 */
package tv.belsario.ui.presentations.cards.implementations.castIntroduction;

import java.util.List;

import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.base.BaseCardViewController;

/**
 * Contract between the cast introduction card view and its controller.
 */
public interface CastIntroductionCardContract {

    interface Controller extends BaseCardViewController {

        void onDeviceSelected(DeviceInstance deviceInstance);
    }

    interface View extends BaseCardView<Controller> {

        void onDeviceListUpdated(List<DeviceInstance> deviceInstanceList);
        void selectDevice(DeviceInstance deviceInstance);
    }
}
