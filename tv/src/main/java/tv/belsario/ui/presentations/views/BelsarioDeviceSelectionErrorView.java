/*
 * Builds in code a vertical, centred column with a title, a message and an OK button, telling the
 * user that no TV was found. The caller reacts to the button through setOnButtonClickListener. The
 * three children are public fields, so callers can change their text or style after construction.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import tv.belsario.R;

/**
 * Shown instead of the device selection when no TV is found: what to check, and a button to
 * acknowledge it.
 */
public class BelsarioDeviceSelectionErrorView extends LinearLayout {

    public TextView mTitleView;
    public TextView mMessageView;
    public Button mButton;

    public BelsarioDeviceSelectionErrorView(Context context) {
        this(context, null);
    }

    public BelsarioDeviceSelectionErrorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BelsarioDeviceSelectionErrorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // This is 16 dp in pixels, truncated to an int; at density 2.0 it is 32 px. The same value
        // pads the whole view and the space above and below the message, so the message sits one
        // padding away from both the title and the button.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);

        mTitleView = new TextView(context);
        mTitleView.setText(R.string.vzb_device_selection_no_devices_title);
        // Applies the AppCompat title text appearance through the compat helper, so the title's
        // size and colour come from that style rather than the TextView defaults.
        TextViewCompat.setTextAppearance(mTitleView, R.style.TextAppearance_AppCompat_Title);
        mTitleView.setGravity(Gravity.CENTER);
        addView(mTitleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mMessageView = new TextView(context);
        mMessageView.setText(R.string.vzb_device_selection_no_devices_message);
        mMessageView.setGravity(Gravity.CENTER);
        mMessageView.setPadding(0, padding, 0, padding);
        addView(mMessageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mButton = new Button(context);
        // The label is the platform's own localised OK string.
        mButton.setText(android.R.string.ok);
        addView(mButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Replaces any earlier listener. The view sets none itself, so until this is called a tap on
     * the button does nothing for the caller.
     */
    public void setOnButtonClickListener(OnClickListener listener) {
        mButton.setOnClickListener(listener);
    }
}
