/*
 * Defines how the smart-install card's view and controller talk: the controller exposes the
 * install target device, yes/no and device-selection handlers, and a device query that reports its
 * list through Callback.onDeviceListUpdated.
 */
package tv.belsario.ui.presentations.cards.implementations.smartinstall;

import java.util.List;

import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.base.BaseCardViewController;

public interface SmartInstallCardContract {
    interface Callback {
        void onDeviceListUpdated(List<DeviceInstance> list);
    }

    interface Controller extends BaseCardViewController {

        DeviceInstance getAppInstallDevice();
        void userDidYes();
        void userDidNo();
        void userDidSelectDevice(DeviceInstance deviceInstance);
        void getAppInstallableDevices(Callback callback);

    }

    interface View extends BaseCardView<Controller> {

    }
}
