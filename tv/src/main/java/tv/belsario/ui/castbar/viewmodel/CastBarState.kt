/*
 * Lists the display states a cast bar can be in, each carrying its own name as a string.
 */
package tv.belsario.ui.castbar.viewmodel

enum class CastBarState(state: String) {
    NO_DEVICE_AVAILABLE("NO_DEVICE_AVAILABLE"),
    NOT_CONNECTED("NOT_CONNECTED"),
    CONNECTED("CONNECTED"),
    CONNECTING("CONNECTING"),
    PLAYING("PLAYING");

    val state: String

    init {
        this.state = state
    }
}
