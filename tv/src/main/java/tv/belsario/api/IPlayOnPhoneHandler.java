package tv.belsario.api;

import android.app.Activity;

/**
 * Supplied by the host: plays a video on the phone when the library hands it back (the user chose
 * the phone, or the TV went away).
 */
public interface IPlayOnPhoneHandler {

    void playVideoOnPhone(Activity activity, Object appVideoObject, long positionMs, boolean autoPlay, BelsarioStatus status);
}
