package tv.belsario.utils;

/**
 * An error handed to ICommandCallback.onFailure: a code (such as "COMMAND_FAILED" or
 * "EXCEEDED_TIMEOUT") and a message.
 */
public class BelsarioError extends Exception {

    private final String mError;

    public BelsarioError(String error, String message) {
        super(message);
        mError = error;
    }

    public static BelsarioError newError(String error, String message) {
        return new BelsarioError(error, message);
    }

    /**
     * The code stands as the message too.
     */
    public static BelsarioError newError(String error) {
        return new BelsarioError(error, error);
    }

    public String getError() {
        return mError;
    }

    @Override
    public String toString() {
        return "BelsarioError " + mError + ": " + getMessage();
    }
}
