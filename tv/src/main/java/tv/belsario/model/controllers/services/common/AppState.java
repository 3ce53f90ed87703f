/*
 * Names five states an app can be in, from running to invalid.
 */
package tv.belsario.model.controllers.services.common;

public enum AppState {
    RUNNING,
    STOPPED,
    INSTALLABLE,
    NOT_AVAILABLE,
    INVALID
}
