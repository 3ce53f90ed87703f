package tv.belsario.api;

/**
 * Why the library hands a video back to the host to play on the phone. The code is 0 when the
 * hand-back comes from no connected-device flow; 1 when a handoff check failed; 4 when it comes
 * from the phone-connected flow and 5 from the screen-connected flow.
 */
public class BelsarioStatus {

    private final int mStatusCode;

    public BelsarioStatus() {
        this(0);
    }

    public BelsarioStatus(int statusCode) {
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    @Override
    public String toString() {
        return "BelsarioStatus(" + mStatusCode + ")";
    }
}
