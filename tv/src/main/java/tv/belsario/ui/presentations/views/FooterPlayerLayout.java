/*
 * Stacks three full-width text lines for the title, the subtitle and the device, each made by
 * addTextView with its own text appearance. The setters write straight to these lines. setDevice
 * formats the device line from a resource string, and clears it when there is no device.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.core.widget.TextViewCompat;

import tv.belsario.R;
import tv.belsario.model.types.devices.DeviceInstance;

/**
 * The footer of the third player card: the video's title and subtitle and the device it plays on.
 */
public class FooterPlayerLayout extends LinearLayout {

    public BelsarioTextView mTitleView;
    public BelsarioTextView mSubTitleView;
    public BelsarioTextView mDeviceView;

    public FooterPlayerLayout(Context context) {
        this(context, null);
    }

    public FooterPlayerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FooterPlayerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        // 16 dp, truncated to whole pixels: at density 2.0 that is 32 px at the sides and bottom,
        // and half of it, 16 px, at the top.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding / 2, padding, padding);

        mTitleView = addTextView(context, R.style.TextAppearance_AppCompat_Title);
        mSubTitleView = addTextView(context, R.style.TextAppearance_AppCompat_Subhead);
        mDeviceView = addTextView(context, R.style.TextAppearance_AppCompat_Caption);
    }

    /**
     * Being final, this can't be overridden, so the constructor's three calls always run this
     * code. Lines appear in the order they are added.
     */
    public final BelsarioTextView addTextView(Context context, int textAppearance) {
        BelsarioTextView textView = new BelsarioTextView(context);
        TextViewCompat.setTextAppearance(textView, textAppearance);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return textView;
    }

    public void setTitle(String title) {
        mTitleView.setText(title);
    }

    public void setSubTitle(String subTitle) {
        mSubTitleView.setText(subTitle);
    }

    /**
     * Without a device the line is empty.
     */
    public void setDevice(DeviceInstance device) {
        // The empty string clears the previous device's line. Otherwise the device's friendly name
        // is the format argument of the resource string.
        mDeviceView.setText(device == null ? ""
                : getResources().getString(R.string.vzb_player_device_details, device.mFriendlyName));
    }
}
