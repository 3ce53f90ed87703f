/*
 * Builds a vertical SpacedLinearLayout in code holding two full-width rows, the device stack and
 * then the action controls, with the spacing gap between them. Callers reach each row through its
 * field or its getter to fill it.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.util.AttributeSet;

import tv.belsario.R;

/**
 * The smart install card's content: the device with a header under it, and the action button.
 */
public class SmartInstallView extends SpacedLinearLayout {

    public final DeviceInfoStackView mDeviceInfoStackView;
    public final ActionControlsView mActionControlsView;

    public SmartInstallView(Context context) {
        this(context, null);
    }

    public SmartInstallView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmartInstallView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        // Null attributes mean the device stack takes its look only from the theme's
        // vzb_deviceInfoStackViewStyle attribute, not from this view's XML.
        mDeviceInfoStackView = new DeviceInfoStackView(context, null, R.attr.vzb_deviceInfoStackViewStyle);
        addView(mDeviceInfoStackView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mActionControlsView = new ActionControlsView(context);
        addView(mActionControlsView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public DeviceInfoStackView getDeviceInfoStackView() {
        return mDeviceInfoStackView;
    }

    public ActionControlsView getActionControlsView() {
        return mActionControlsView;
    }
}
