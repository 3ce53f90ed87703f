package tv.belsario.model.controllers.services.common.pollappinstall;

import tv.belsario.utils.ICommandCallback;

/**
 * What PollAppInstallDelegate asks on each poll: whether the app is installed, and its id.
 */
public interface IPollAppInstallDelegator {

    void cmdIsAppAvailable(ICommandCallback<Boolean> callback);

    String getAppID();
}
