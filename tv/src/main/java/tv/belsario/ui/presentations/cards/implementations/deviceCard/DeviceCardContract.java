/*
 * Ties the device card to its controller: the view is told when the device's state changes, and
 * passes a disconnect press to the controller.
 */
package tv.belsario.ui.presentations.cards.implementations.deviceCard;

import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.base.BaseCardViewController;

/**
 * Contract between the device card view and its controller.
 */
public interface DeviceCardContract {

    interface Controller extends BaseCardViewController {

        void userDidPressDisconnect();
    }

    interface View extends BaseCardView<Controller> {

        void onDeviceStateChanged();
    }
}
