/*
 * Decides, when started, whether the requested video needs the user to authenticate first, and
 * either finishes at once or launches authentication from the current activity. Every branch after
 * a successful base start calls onFinish and returns true; only the authentication branch passes
 * an nd built with this manager.
 */
package tv.belsario.ui.workflows.common.userAuth;

import android.app.Activity;

import tv.belsario.api.BelsarioContext;
import tv.belsario.repackaged.eg;
import tv.belsario.repackaged.nd;
import tv.belsario.repackaged.se;
import tv.belsario.repackaged.v2;
import tv.belsario.repackaged.wf;
import tv.belsario.repackaged.ze;
import tv.belsario.utils.Logger;

public class UserAuthStateManager extends se {

	public UserAuthStateManager(ze iContext) {
		super(iContext);
	}

	@Override
	public boolean start() {

		boolean started = super.start();
		if (!started) {
			return false;
		}
		
		// With no object from g(), no authentication check is attempted.
		if (BelsarioContext.getInstance().g() == null) {
			Logger.d(a_3, "NO AUTH: adapter not set");
			onFinish();
			return true;
		}
		
		wf videoRequest = v2.h_2().k_2();
		if (videoRequest == null || videoRequest.f().isAuthenticationRequired() == false) {
			Logger.d(a_3, "NO AUTH: no requested video or auth not required");
			onFinish();
			return true;
		}
		
		// Authentication starts only when the status is null and h() reports the user is not
		// authorized for this request's b() value; otherwise the user counts as authorized.
		if (BelsarioContext.getInstance().g().getUserAuthenticationStatus() == null
				&& !BelsarioContext.getInstance().h().isUserAuthorizedToPlay(videoRequest.b())) {
			Logger.d(a_3, "START AUTH: Starting authorization");
			Activity activity = eg.c().f();
			BelsarioContext.getInstance().g().startUserAuthentication(activity);
			onFinish(new nd(this));
			return true;
		} else {
			Logger.d(a_3, "YES AUTH: User already authorized");
			onFinish();
			return true;
		}
	}
}
