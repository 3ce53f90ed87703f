package tv.belsario.sync.logging;

/**
 * Names of the channel actions that are logged with Logger.log.
 */
public enum LogActionTag {
    ActionConnect,
    ActionConnectSuccess,
    ActionDisconnect
}
