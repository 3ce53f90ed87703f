/*
 * Stacks a header above the action controls, both full width and as tall as their content, created
 * once in the constructor. The card reaches them through the getters to set their text and
 * actions.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The finding-device card's content: a header and the action button.
 */
public class FindingDeviceView extends SpacedLinearLayout {

    public final HeaderStackView mHeaderStackView;
    public final ActionControlsView mActionControlsView;

    public FindingDeviceView(Context context) {
        this(context, null);
    }

    public FindingDeviceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FindingDeviceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Views are added top to bottom: the header, then the action controls.
        setOrientation(VERTICAL);
        mHeaderStackView = new HeaderStackView(context);
        addView(mHeaderStackView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mActionControlsView = new ActionControlsView(context);
        addView(mActionControlsView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public HeaderStackView getHeaderStackView() {
        return mHeaderStackView;
    }

    public ActionControlsView getActionControlsView() {
        return mActionControlsView;
    }
}
