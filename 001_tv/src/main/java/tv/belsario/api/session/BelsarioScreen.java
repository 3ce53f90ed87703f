package tv.belsario.api.session;

/**
 * The screen a session plays on, as the host sees it. Only the name exists so far; the sessions
 * part (api.session) gives it its device and screen info.
 */
public class BelsarioScreen {
}
