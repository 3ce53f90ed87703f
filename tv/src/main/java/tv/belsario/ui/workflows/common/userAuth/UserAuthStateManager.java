package tv.belsario.ui.workflows.common.userAuth;

import android.app.Activity;

import tv.belsario.api.BelsarioContext;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.workflows.states.instances.StopStateManager;
import tv.belsario.ui.workflows.states.types.ThreadSafeStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.Logger;

/**
 * Manages the authentication state for a TV App
 */
public class UserAuthStateManager extends ThreadSafeStateManager {

    /**
     * Creates an instance of the user authentication state
     * @param parent A reference to the parent state
     */
    public UserAuthStateManager(TreeStateManager parent) {
        super(parent);
    }

    /**
     * Starts the authentication state. This method will check if the user is already
     * authorized to play a video. If not, it will kick start the authentication
     * process.
     * @return true if the authentication state starts successfully; false otherwise
     */
    @Override
    public boolean start() {

        if (!super.start()) {
            return false;
        }

        if (BelsarioContext.getInstance().getAuthenticationAdapter() == null) {
            Logger.d(LOG_TAG, "NO AUTH: adapter not set");
            /*
             * If the adapter is not set, don't do anything and just finish this state
             */
            onFinish();
        } else {
            // check to see if user needs to be authenticated to watch this video
            VideoInfo requestedVideo = CurrentVideoModel.getInstance().getRequestedVideo();
            // The null check must come first so getMetadata() is never called on a null request.
            if (requestedVideo == null || !requestedVideo.getMetadata().isAuthenticationRequired()) {
                   Logger.d(LOG_TAG, "NO AUTH: no requested video or auth not required");
                onFinish();
            } else {
                // Authentication starts only when the adapter reports a null status and the app
                // adapter says the user cannot play this video id; a non-null status counts as
                // authentication already under way.
                if ((BelsarioContext.getInstance().getAuthenticationAdapter().getUserAuthenticationStatus() == null) &&
                        !BelsarioContext.getInstance().getAuthorizationAdapter().isUserAuthorizedToPlay(requestedVideo.getAppVideoObject())) {
                    Logger.d(LOG_TAG, "START AUTH: Starting authorization");
                    Activity currentActivity = BelsarioUi.getStackManager().getPresentingActivity();
                    BelsarioContext.getInstance().getAuthenticationAdapter().startUserAuthentication(currentActivity);
                    // Only this path finishes with a StopStateManager; every other path finishes with
                    // no argument.
                    onFinish(new StopStateManager(this));
                } else {
                    // auth has already started or user already authorized
                    Logger.d(LOG_TAG, "YES AUTH: User already authorized");
                    onFinish();
                }
            }
        }
        // Returns true whenever the base state started, even if this state already finished above.
        return true;
    }
}
