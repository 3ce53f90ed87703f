package tv.belsario.api;

import android.app.Activity;

/**
 * Supplied by the host: the user's sign-in. Without one, the library plays without asking for
 * authentication.
 */
public interface IUserAuthenticationAdapter {

    /** The host's sign-in status; null when the user is not signed in. */
    Object getUserAuthenticationStatus();

    /** Starts the host's sign-in from that activity. */
    void startUserAuthentication(Activity activity);
}
