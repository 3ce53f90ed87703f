/*
 * Decides, once the base step has started, whether the session's active video needs user
 * authentication, then ends the step through onFinish. Authentication starts only when an
 * authentication adapter is set, the video requires it, no authentication status exists yet and
 * the authorization adapter refuses the video id.
 */
package tv.belsario.ui.workflows.common.userAuth;

import android.app.Activity;

import tv.belsario.api.BelsarioContext;
import tv.belsario.repackaged.ActiveApp;
import tv.belsario.repackaged.BaseCardFragment;
import tv.belsario.repackaged.CardManager;
import tv.belsario.repackaged.SessionManager;
import tv.belsario.repackaged.StateManager;
import tv.belsario.repackaged.UserAuthFinishCallback;
import tv.belsario.utils.Logger;

public class UserAuthStateManager extends BaseCardFragment {

    public UserAuthStateManager(StateManager sm) {
        super(sm);
    }

    @Override
    public boolean start() {
        // A false from the base start is the only false returned; every later branch ends the step
        // and returns true.
        if (!super.start()) {
            return false;
        }

        if (BelsarioContext.getInstance().getAuthenticationAdapter() == null) {
            Logger.d(TAG, "NO AUTH: adapter not set");
            onFinish();
            return true;
        }

        ActiveApp requestedApp = SessionManager.getInstance().getActiveApp();

        // Skip authorization when there is no requested video or it does not require authentication
        if (requestedApp == null || !requestedApp.getVideoInfo().isAuthenticationRequired()) {
            Logger.d(TAG, "NO AUTH: no requested video or auth not required");
            onFinish();
            return true;
        }
        else if (BelsarioContext.getInstance().getAuthenticationAdapter().getUserAuthenticationStatus() == null
                && !BelsarioContext.getInstance().getAuthorizationAdapter().isUserAuthorizedToPlay(requestedApp.getVideoId())) {
            // Reached only when no authentication status exists and the video id is not authorized
            // to play.
            Logger.d(TAG, "START AUTH: Starting authorization");

            Activity activity = CardManager.getInstance().getActivity();
            BelsarioContext.getInstance().getAuthenticationAdapter().startUserAuthentication(activity);

            // Unlike the other branches, the step finishes with a callback that holds this step.
            UserAuthFinishCallback callback = new UserAuthFinishCallback(this);
            onFinish(callback);
            return true;
        }
        else {
            Logger.d(TAG, "YES AUTH: User already authorized");
            onFinish();
            return true;
        }
    }

}
