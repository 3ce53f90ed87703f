/*
 * Checks that tapping the mini player of MiniCastBarFragment starts another activity once the cast
 * bar view model is set to PLAYING. The fragment is hosted in a FragmentActivity themed with
 * Theme_Belsario. The tap goes through the root view's dispatchTouchEvent, so it takes the path a
 * finger would, and the main looper is idled after each change so that posted work runs.
 */
package tv.belsario.api;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import tv.belsario.R;
import tv.belsario.config.api.ConfigServiceRule;
import tv.belsario.ui.castbar.viewmodel.CastBarFragmentViewModel;
import tv.belsario.ui.castbar.viewmodel.CastBarState;

@RunWith(RobolectricTestRunner.class)
public class MiniCastBarFragmentTest {

    @ClassRule
    public static final ConfigServiceRule CONFIG_SERVICE = new ConfigServiceRule();

    /** A finger's tap on the view's centre, dispatched from its window as a touch is. */
    private static void tap(View view) {
        // getLocationInWindow gives the top-left corner in window coordinates; adding half the
        // size gives the centre, so a view at (0, 100) sized 200 by 50 is tapped at (100, 125).
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View window = view.getRootView();
        // The obtain arguments are down time, event time, action, x, y and meta state; the up
        // comes 10 ms after the down, and the two together make a click.
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the click and anything it posts to the main looper before the caller checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tappingTheMiniPlayerOpensTheCards() throws Exception {
        CONFIG_SERVICE.startLibrary();
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
        // The theme is set before setup, so the activity's views are created with it.
        controller.get().setTheme(R.style.Theme_Belsario);
        FragmentActivity host = controller.setup().get();
        MiniCastBarFragment castBar = new MiniCastBarFragment();
        // commitNow adds the fragment at once, so requireView works right away.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, castBar).commitNow();

        // a video plays on the TV: the bar shows the mini player
        ViewModelProviders.of(host).get(CastBarFragmentViewModel.class).setState(CastBarState.PLAYING);
        // Lets the view model's change reach the fragment's views before they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        View title = castBar.requireView().findViewById(R.id.title_view);
        assertTrue(title.isShown());

        tap(title);
        // getNextStartedActivity returns the intent of an activity that was started, or null if
        // none was.
        assertNotNull(shadowOf(host).getNextStartedActivity());
    }
}
