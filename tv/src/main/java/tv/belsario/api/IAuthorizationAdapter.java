package tv.belsario.api;

/**
 * Supplied by the host: tells whether the user may play a video. The library asks it before it
 * plays a video that needs authentication; without one from the host it uses
 * {@link tv.belsario.auth.DefaultAuthzAdapter}.
 */
public interface IAuthorizationAdapter {

    boolean isUserAuthorizedToPlay(Object appVideoObject);
}
