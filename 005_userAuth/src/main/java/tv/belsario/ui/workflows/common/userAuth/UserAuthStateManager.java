/*
 * Decides when the step starts whether the requested video needs user authentication, then either
 * finishes at once or launches authentication on the current activity before finishing with an ic
 * built from this manager.
 */
package tv.belsario.ui.workflows.common.userAuth;

import android.app.Activity;

import tv.belsario.api.BelsarioContext;
import tv.belsario.repackaged.ic;
import tv.belsario.repackaged.nd;
import tv.belsario.repackaged.q2;
import tv.belsario.repackaged.re;
import tv.belsario.repackaged.ud;
import tv.belsario.repackaged.ze;
import tv.belsario.utils.Logger;

/**
 * Handler to authenticate for video
 */

public class UserAuthStateManager extends nd {

    public UserAuthStateManager(ud aCommonUIContext) {
        super(aCommonUIContext);
    }

    @Override
    public boolean start() {
        // Returns false only when the base start refuses; every later path returns true whether or
        // not authentication is launched.
        if (!super.start()) {
            return false;
        }

        // Without an object from g() nothing can start authentication, so the step finishes
        // immediately.
        if (BelsarioContext.getInstance().g() == null) {
            Logger.d(a_3, "NO AUTH: adapter not set");
            onFinish();
            return true;
        }

        // Check whether there is a requested video that requires auth
        re requestedVideo = q2.h_2().k_3();
        if (requestedVideo == null || !requestedVideo.f().isAuthenticationRequired()) {
            Logger.d(a_3, "NO AUTH: no requested video or auth not required");
            onFinish();
            return true;
        } else {
            // A non-null authentication status, or play authorization for this video, skips the
            // prompt.
            if (BelsarioContext.getInstance().g().getUserAuthenticationStatus() != null ||
                    BelsarioContext.getInstance().h().isUserAuthorizedToPlay(requestedVideo.b())) {
                Logger.d(a_3, "YES AUTH: User already authorized");
                onFinish();
            } else {
                Logger.d(a_3, "START AUTH: Starting authorization");

                Activity currentActivity = ze.c().f();
                // onFinish receives an ic wrapping this manager instead of finishing bare.
                BelsarioContext.getInstance().g().startUserAuthentication(currentActivity);

                onFinish(new ic(this));
            }
            return true;
        }
    }
}
