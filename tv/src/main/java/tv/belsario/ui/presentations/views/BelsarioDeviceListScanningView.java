package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import tv.belsario.R;

/**
 * A spinner and "Looking for TVs" shown in place of the device list for a given time. When the
 * time runs out the view hides and runs the timeout runnable; hide() before then cancels it.
 */
public class BelsarioDeviceListScanningView extends LinearLayout {

    public Runnable mTimeoutOnFinishedRunnable;

    public final Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
            if (mTimeoutOnFinishedRunnable != null) {
                mTimeoutOnFinishedRunnable.run();
            }
        }
    };

    public BelsarioDeviceListScanningView(Context context) {
        this(context, null);
    }

    public BelsarioDeviceListScanningView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BelsarioDeviceListScanningView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);

        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        TextView label = new TextView(context);
        label.setText(R.string.vzb_device_selection_scanning);
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        setVisibility(GONE);
    }

    public void setTimeoutOnFinishedRunnable(Runnable runnable) {
        mTimeoutOnFinishedRunnable = runnable;
    }

    /**
     * Shows the view for the given number of seconds; calling it again starts the time anew.
     */
    public void show(int seconds) {
        removeCallbacks(mTimeoutRunnable);
        setVisibility(VISIBLE);
        postDelayed(mTimeoutRunnable, seconds * 1000L);
    }

    public void hide() {
        removeCallbacks(mTimeoutRunnable);
        setVisibility(GONE);
    }
}
