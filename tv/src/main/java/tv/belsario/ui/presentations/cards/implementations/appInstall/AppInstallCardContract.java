/*
 * Ties the app install card to its controller: the view gets its Controller through setController,
 * asks it which stage to start at, and reports back how the install ended or the error it failed
 * with.
 */
package tv.belsario.ui.presentations.cards.implementations.appInstall;

import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.base.BaseCardViewController;

/**
 * Contract between the app install card view and its controller.
 */
public interface AppInstallCardContract {

    interface Controller extends BaseCardViewController {

        int getInitialInstallStage();
        void installationDidComplete(boolean success, DeviceInstance deviceWhereInstalled);
        void installationDidFailWithError(String errorMessage);
    }

    interface View extends BaseCardView<Controller> {

    }
}
