/*
 * Lays out a horizontal, vertically centred row: a fixed-size square icon, then the name, which
 * takes the rest of the width. setDevice fills both from a DeviceInstance. resizeDeviceIcon always
 * scales from mIconSize, the pixel size computed once in the constructor, so repeated calls
 * replace each other instead of compounding.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.widget.TextViewCompat;

import tv.belsario.R;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.sdkutils.UiUtils;

/**
 * A device's icon (by type and power state) beside its name.
 */
public class DeviceInfoView extends LinearLayout {

    /**
     * Converted with rounding: at density 1.5 this is 60 px, and at 2.625 it is 105 px.
     */
    private static final int ICON_SIZE_DP = 40;

    public final ImageView mDeviceIconView;
    public final BelsarioTextView mDeviceNameTextView;
    public final int mIconSize;

    public DeviceInfoView(Context context) {
        this(context, null);
    }

    public DeviceInfoView(Context context, AttributeSet attrs) {
        // The theme can style this view through this attribute.
        this(context, attrs, R.attr.vzb_deviceInfoViewStyle);
    }

    public DeviceInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        mIconSize = Math.round(ICON_SIZE_DP * getResources().getDisplayMetrics().density);
        mDeviceIconView = new ImageView(context);
        mDeviceIconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The icon is skipped by accessibility services, so only the name text is read out.
        mDeviceIconView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(mDeviceIconView, new LayoutParams(mIconSize, mIconSize));

        mDeviceNameTextView = new BelsarioTextView(context);
        TextViewCompat.setTextAppearance(mDeviceNameTextView, R.style.TextAppearance_AppCompat_Subhead);
        // Width 0 with weight 1: the name fills whatever width the icon leaves.
        LayoutParams nameParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        // A gap of a third of the icon, by integer division: a 60 px icon gives 20 px. The gap is
        // not rescaled by resizeDeviceIcon.
        nameParams.setMarginStart(mIconSize / 3);
        addView(mDeviceNameTextView, nameParams);
    }

    /**
     * Shows the device's icon and friendly name; null leaves the view as it is.
     */
    public void setDevice(DeviceInstance device) {
        if (device == null) {
            return;
        }
        mDeviceIconView.setImageResource(UiUtils.getDeviceInstanceThumbnailResource(device));
        mDeviceNameTextView.setText(device.mFriendlyName);
    }

    /**
     * Scales the icon to multiplier times its default size.
     */
    public void resizeDeviceIcon(float multiplier) {
        LayoutParams params = (LayoutParams) mDeviceIconView.getLayoutParams();
        // Relative to the default size, not the current one: 1.5 with a 60 px icon gives 90 px.
        // The height copies the width, so the icon stays square.
        params.width = Math.round(mIconSize * multiplier);
        params.height = params.width;
        mDeviceIconView.setLayoutParams(params);
    }
}
