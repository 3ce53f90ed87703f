package tv.belsario.ui.presentations.views;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.belsario.R;

/**
 * A finger dragged along a seek bar asks for the position (or volume) under the point where it
 * lifts.
 */
@RunWith(RobolectricTestRunner.class)
public class SeekBarDragTest {

    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Belsario);

    @Test
    public void videoSeekBarReportsThePositionDraggedTo() {
        BelsarioVideoSeekBar videoSeekBar = new BelsarioVideoSeekBar(context);
        final int[] reported = { -1 };
        videoSeekBar.setCallback(newPos -> reported[0] = newPos);
        videoSeekBar.setMode(BelsarioVideoSeekBar.MODE_VOD);
        videoSeekBar.updateTime(120000, 600000);
        layOut(videoSeekBar);

        SeekBar seekBar = videoSeekBar.mSeekBar;
        drag(seekBar, 0.8f, 0.5f);

        assertEquals(300000, reported[0], 600000f / usableWidth(seekBar));
        // Once released, playback reports move the bar again.
        videoSeekBar.updateTime(301000, 600000);
        assertEquals(301000, seekBar.getProgress());
    }

    @Test
    public void liveVideoSeekBarCannotBeDragged() {
        BelsarioVideoSeekBar videoSeekBar = new BelsarioVideoSeekBar(context);
        final int[] reported = { -1 };
        videoSeekBar.setCallback(newPos -> reported[0] = newPos);
        videoSeekBar.setMode(BelsarioVideoSeekBar.MODE_LIVE);
        layOut(videoSeekBar);

        drag(videoSeekBar.mSeekBar, 0.8f, 0.5f);

        assertEquals(-1, reported[0]);
    }

    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 200);
    }

    private static int usableWidth(SeekBar seekBar) {
        return seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight();
    }

    /**
     * Presses at one fraction of the bar's track, moves to the other and lifts there.
     */
    private static void drag(SeekBar seekBar, float from, float to) {
        float y = seekBar.getHeight() / 2f;
        float startX = seekBar.getPaddingLeft() + from * usableWidth(seekBar);
        float endX = seekBar.getPaddingLeft() + to * usableWidth(seekBar);
        long downTime = SystemClock.uptimeMillis();
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
        float[] xs = { startX, (startX + endX) / 2, endX, endX };
        for (int i = 0; i < actions.length; i++) {
            MotionEvent event = MotionEvent.obtain(downTime, downTime + 10 * i, actions[i], xs[i], y, 0);
            seekBar.dispatchTouchEvent(event);
            event.recycle();
        }
    }
}
