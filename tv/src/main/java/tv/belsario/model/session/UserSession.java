package tv.belsario.model.session;

public class UserSession {

    public static UserSession mInstance = null;

    //True if the sdk was initialized as a result of a deep link launch
    public boolean mDeepLinkColdStartFlag = false;

    /**
     * Creates the shared session on first call; later calls return that same object.
     */
    public static UserSession getInstance() {
        if (mInstance == null)
            mInstance = new UserSession();

        return mInstance;
    }
}
