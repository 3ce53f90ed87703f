package tv.belsario.utils;

/**
 * A success flag with the object it concerns.
 */
public class SuccessBlock {

    private final boolean mSuccess;
    private final Object mInfo;

    public SuccessBlock(boolean success, Object info) {
        mSuccess = success;
        mInfo = info;
    }

    public boolean isSuccessStatus() {
        return mSuccess;
    }

    public Object getInfo() {
        return mInfo;
    }
}
