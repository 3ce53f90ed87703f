/*
 * Authorizes playback of any video whenever the authentication adapter reports a non-null status;
 * the video object itself is not examined.
 */
package tv.belsario.auth;

import tv.belsario.api.IAuthorizationAdapter;
import tv.belsario.api.BelsarioContext;

/**
 * A default implementation of the {@link IAuthorizationAdapter}.
 */
public class DefaultAuthzAdapter implements IAuthorizationAdapter {

    @Override
    public boolean isUserAuthorizedToPlay(Object appVideoObject) {
        return BelsarioContext.getInstance().getAuthenticationAdapter().getUserAuthenticationStatus() != null;
    }
}
