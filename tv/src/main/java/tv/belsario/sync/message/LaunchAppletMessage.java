package tv.belsario.sync.message;

/**
 * Asks the screen app to open an applet; the param is the applet id.
 */
public class LaunchAppletMessage extends SyncMessage {

    public LaunchAppletMessage(String appletId) {
        super("launchApplet");
        setParam(appletId);
    }
}
