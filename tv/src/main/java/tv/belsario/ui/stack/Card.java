/*
 * Names each card kind; CardStatManager keys each last-shown time by these names, and ANY records
 * the last time any card was shown.
 */
package tv.belsario.ui.stack;

public enum Card {
    UNKNOWN,
    ANY,

    CAST_INTRODUCTION,
    SMART_INSTALL,
    MULTI_DEVICE_SMART_INSTALL,
    GUIDED_APP_INSTALL,
    FINDING_DEVICE,
    DEVICE_SELECTION,
    PAIRING,
    MANUAL_APP_INSTALL,
    APP_INSTALL,
    DEVICE_STATUS,
    PLAYER,
    UNEXTENDED_PLAYER,
    SMART_HANDOFF

}
