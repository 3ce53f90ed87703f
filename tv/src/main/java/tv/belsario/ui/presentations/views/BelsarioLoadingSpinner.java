/*
 * Wraps a platform indeterminate ProgressBar in a FrameLayout, so it can be placed and shown or
 * hidden like the other SDK views. It has no state or methods of its own.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * An endless spinner, shown while something loads; callers hide it when done.
 */
public class BelsarioLoadingSpinner extends FrameLayout {

    public BelsarioLoadingSpinner(Context context) {
        this(context, null);
    }

    public BelsarioLoadingSpinner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BelsarioLoadingSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        // The bar is sized to fill the whole frame, so the spinner's size is set by this view's
        // own layout params.
        addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }
}
