package tv.belsario.api;

import tv.belsario.api.session.BelsarioScreen;

/**
 * A host's request to play one of its videos through smart play: the host's video object, where
 * to start, and the callback that hears where it played.
 */
public class BelsarioRequest {

    /** Where the requested video ended up playing. */
    public interface Callback {

        /** The video plays on that screen. */
        void didPlayOnTV(BelsarioScreen screen);

        /** The host is to play the video on the phone itself; the status says why. */
        void doPlayOnPhone(BelsarioStatus status);
    }

    private final Object mAppVideoObject;
    private final long mPositionMs;
    private final Callback mCallback;

    public BelsarioRequest(Object appVideoObject, long positionMs, Callback callback) {
        mAppVideoObject = appVideoObject;
        mPositionMs = positionMs;
        mCallback = callback;
    }

    public Object getAppVideoObject() {
        return mAppVideoObject;
    }

    public long getPositionMs() {
        return mPositionMs;
    }

    public Callback getCallback() {
        return mCallback;
    }
}
