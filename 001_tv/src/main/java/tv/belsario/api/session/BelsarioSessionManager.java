package tv.belsario.api.session;

/**
 * The host's view of the cast session, which BelsarioContext holds. Only the name exists so far;
 * the sessions part (api.session) gives it its state, listeners and current session.
 */
public class BelsarioSessionManager {
}
