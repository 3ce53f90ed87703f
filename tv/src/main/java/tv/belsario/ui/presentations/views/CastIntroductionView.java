/*
 * Stacks a header, a device list and the action controls vertically, top to bottom in the order
 * they are added, each full width and as tall as its content. All three are created once in the
 * constructor and never replaced; the card fills them through the getters.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The cast introduction card's content: a header, the devices around (the list shows no header of
 * its own) and the action button.
 */
public class CastIntroductionView extends SpacedLinearLayout {

    public final HeaderStackView mHeaderStackView;
    public final DeviceListView mDeviceListView;
    public final ActionControlsView mActionControlsView;

    public CastIntroductionView(Context context) {
        this(context, null);
    }

    public CastIntroductionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CastIntroductionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        mHeaderStackView = new HeaderStackView(context);
        addView(mHeaderStackView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mDeviceListView = new DeviceListView(context);
        // The list's own title is hidden, leaving the header above as the card's only title. The
        // list's dividers and help button are not touched here.
        mDeviceListView.mHeaderStackView.setVisibility(GONE);
        addView(mDeviceListView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mActionControlsView = new ActionControlsView(context);
        addView(mActionControlsView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public HeaderStackView getHeaderStackView() {
        return mHeaderStackView;
    }

    public DeviceListView getDeviceListView() {
        return mDeviceListView;
    }

    public ActionControlsView getActionControlsView() {
        return mActionControlsView;
    }
}
