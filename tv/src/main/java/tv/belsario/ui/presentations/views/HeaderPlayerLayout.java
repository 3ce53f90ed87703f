/*
 * Builds a horizontal row in code with two children: a close button at its natural size, then the
 * device view stretched over the rest of the width. The card that owns it wires both taps through
 * the two listener setters. It pushes the connected device through setDevice, which only forwards
 * it to the device view.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import tv.belsario.R;
import tv.belsario.model.types.devices.DeviceInstance;

/**
 * The header of the third player card, in place of the action bar: a close button, and the
 * connected device, which the user taps to change device.
 */
public class HeaderPlayerLayout extends LinearLayout {

    public ImageButton mCloseButton;
    public DeviceInfoView mDeviceInfoView;

    public HeaderPlayerLayout(Context context) {
        this(context, null);
    }

    public HeaderPlayerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HeaderPlayerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        mCloseButton = new ImageButton(context);
        mCloseButton.setImageResource(R.drawable.vzb_ic_action_dismiss);
        // The content description gives the icon-only button a label for screen readers to
        // announce.
        mCloseButton.setContentDescription(context.getString(R.string.vzb_player_close));
        addView(mCloseButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mDeviceInfoView = new DeviceInfoView(context);
        mDeviceInfoView.setClickable(true);
        // Zero width with weight 1 makes the device view take all the width the close button
        // leaves, so a long device name is bounded by the row and cannot push the button out.
        LayoutParams deviceParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        deviceParams.gravity = Gravity.CENTER_VERTICAL;
        addView(mDeviceInfoView, deviceParams);
    }

    public void setOnCloseButtonClickListener(View.OnClickListener listener) {
        mCloseButton.setOnClickListener(listener);
    }

    public void setOnDeviceInfoClickListener(View.OnClickListener listener) {
        mDeviceInfoView.setOnClickListener(listener);
    }

    public void setDevice(DeviceInstance device) {
        mDeviceInfoView.setDevice(device);
    }
}
