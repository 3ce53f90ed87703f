/*
 * Pushes a card onto the UI stack and lets it settle. It then pushes a second card and pops it
 * before the main looper runs, and checks that the first card's view is visible again. The
 * activity's content is a container with the id the stack's fragments go into.
 */
package tv.belsario.ui.stack;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.belsario.R;

@RunWith(RobolectricTestRunner.class)
public class UiStackControllerTest {

    /**
     * A minimal fragment whose content is one blank view, enough for a visibility check.
     */
    public static class Card extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new View(inflater.getContext());
        }
    }

    @Test
    public void aCardPoppedRightAfterItsPushShowsTheCardBelowAgain() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        container.setId(R.id.vzb_fragment_container);
        activity.setContentView(container);
        UiStackController stack = new UiStackController();
        Card below = new Card();
        stack.pushFragment(activity, below);
        // Idling lets the first push complete, so the card below has a view before the next steps.
        shadowOf(Looper.getMainLooper()).idle();

        stack.pushFragment(activity, new Card());
        // Push and pop are queued back to back with no idle between them, the case under test.
        stack.popFragment();
        shadowOf(Looper.getMainLooper()).idle();
        // If the pop left the lower card hidden, its view would not be VISIBLE here.
        assertEquals(View.VISIBLE, below.getView().getVisibility());
    }
}
