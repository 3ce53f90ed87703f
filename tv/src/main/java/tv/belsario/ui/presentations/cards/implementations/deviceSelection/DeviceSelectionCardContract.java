/*
 * Ties the device selection card to its controller: the view is told of Wi-Fi, allowed-device-list
 * and connection changes and can be scrolled to a list position, while the controller takes the
 * user's device choice and troubleshooting acknowledgement.
 */
package tv.belsario.ui.presentations.cards.implementations.deviceSelection;

import tv.belsario.api.SmartPlayOptions;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.base.BaseCardViewController;

/**
 * Contract between the device selection card view and its controller.
 */
public interface DeviceSelectionCardContract {

    interface Controller extends BaseCardViewController {

        void userDidSelectDevice(DeviceInstance deviceInstance);
        void userAcknowledgedTroubleShootingView();
        /**
         * The view reads the smart play options through its controller.
         */
        SmartPlayOptions getSmartPlayOptions();
    }

    interface View extends BaseCardView<Controller> {

        void onWifiStatusChanged();
        void onAllowedDeviceListChanged();
        void onDeviceConnectionStatusChanged();
        void smoothScrollToListPosition(int position);
    }
}
