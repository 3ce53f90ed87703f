/*
 * Keeps one session state in a static field shared by all instances and the static helpers, beside
 * per-instance lifecycle callbacks that subclasses must implement at least for start, update and
 * stop. Changing the state through setState invokes none of these callbacks.
 */
package tv.belsario.repackaged;

public abstract class SessionStateManager
{
    private static final String TAG = "tv.belsario.repackaged.oc";

    public static SessionState currentState = SessionState.STOPPED;
    private ScannerType host;

    public SessionStateManager(ScannerType host)
    {
        this.host = host;
    }

    public static void setState(SessionState state)
    {
        currentState = state;
    }

    public static boolean isActive()
    {
        return currentState == SessionState.ACTIVE;
    }

    public static boolean isPassive()
    {
        return currentState == SessionState.PASSIVE;
    }

    public static String getStateName()
    {
        switch (currentState) {
            case ACTIVE:
                return "ACTIVE";
            case PASSIVE:
                return "PASSIVE";
            case STOPPED:
                return "STOPPED";
        }
        // The three cases above return their own names; this line is the fallback after the
        // switch.
        return "UNKNOWN";
    }

    // Callbacks

    public abstract void onStart();

    public abstract void onUpdate();

    public void onReset()
    {
    }

    public void onActivate()
    {
    }

    public void onDeactivate()
    {
    }

    public abstract void onStop();

    public enum SessionState
    {
        ACTIVE,
        PASSIVE,
        STOPPED
    }
}
