package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The action row at the foot of an overlay card: its confirm button.
 */
public class ActionControlsView extends LinearLayout {

    /** The button spans the card's width. */
    public static final int LAYOUT_FULL_WIDTH = 0;
    /** The button wraps its label and is centred. */
    public static final int LAYOUT_CENTERED = 1;

    public final BelsarioButton mConfirmActionButton;

    public ActionControlsView(Context context) {
        this(context, null);
    }

    public ActionControlsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ActionControlsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        mConfirmActionButton = new BelsarioButton(context);
        addView(mConfirmActionButton);
        setLayoutOption(LAYOUT_FULL_WIDTH);
    }

    /**
     * The button, a TextView: callers set its label and click listener.
     */
    public View getConfirmActionButton() {
        return mConfirmActionButton;
    }

    /**
     * LAYOUT_FULL_WIDTH or LAYOUT_CENTERED; any other value is taken as LAYOUT_FULL_WIDTH.
     */
    public void setLayoutOption(int layoutOption) {
        boolean centered = layoutOption == LAYOUT_CENTERED;
        LayoutParams params = new LayoutParams(centered ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        mConfirmActionButton.setLayoutParams(params);
    }
}
