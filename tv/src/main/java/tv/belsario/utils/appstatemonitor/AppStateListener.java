package tv.belsario.utils.appstatemonitor;

/**
 * Told when the host app comes to the foreground (its first activity starts) and goes to the
 * background (its last started activity stops).
 */
public interface AppStateListener {

    void onForeground();

    void onBackground();
}
