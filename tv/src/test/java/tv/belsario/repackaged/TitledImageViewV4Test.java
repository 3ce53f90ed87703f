/*
 * Checks under Robolectric that a TitledImageViewV4 first laid out with no image gives its image
 * container a nonzero height once a 160×90 bitmap arrives through its ImageLoadCallback.
 */
package tv.belsario.repackaged;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import tv.belsario.R;

@RunWith(RobolectricTestRunner.class)
public class TitledImageViewV4Test {

    /** The player card's poster: laid out before its image arrives, shown once it does. */
    @Test
    public void aPosterThatLoadsAfterTheFirstLayoutIsShown() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
        // The theme is set while the activity is only constructed, before setup, so views built
        // later resolve its attributes.
        controller.get().setTheme(R.style.Theme_Belsario);
        FragmentActivity host = controller.setup().get();
        TitledImageViewV4 view = new TitledImageViewV4(host);
        host.setContentView(view);
        // Idles the looper so the first layout pass completes before any image exists.
        shadowOf(Looper.getMainLooper()).idle();

        // Calls the success callback directly, with null as its first argument, instead of loading
        // anything.
        new TitledImageViewV4.ImageLoadCallback(null, view).onSuccess(Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(view.getImageContainer().getHeight() > 0);
    }
}
