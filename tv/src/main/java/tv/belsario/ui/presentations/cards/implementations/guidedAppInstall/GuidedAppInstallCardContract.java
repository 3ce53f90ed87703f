package tv.belsario.ui.presentations.cards.implementations.guidedAppInstall;

import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.base.BaseCardViewController;

/**
 * Contract between the guided app install card view and its controller.
 */
public interface GuidedAppInstallCardContract {

    interface Controller extends BaseCardViewController {

        DeviceInstance getAppInstallDevice();
        void userDidTapOkButton();
    }

    interface View extends BaseCardView<Controller> {

    }
}
