/*
 * Vertical stack that builds a DeviceInfoView above a HeaderStackView in code, each full width and
 * as tall as its content. Every constructor chains into the three-argument one, so both final
 * children exist once construction finishes and the getters never return null.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;

import tv.belsario.R;

public class DeviceInfoStackView extends LinearLayout {

    @NonNull
    public final DeviceInfoView deviceInfoView;

    @NonNull
    public final HeaderStackView headerStackView;

    public DeviceInfoStackView(Context context) {
        this(context, null);
    }

    public DeviceInfoStackView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, R.attr.vzb_deviceInfoStackViewStyle);
    }

    public DeviceInfoStackView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        // The same attrs go to both children, each with its own default style attribute, so each
        // child is themed separately.
        deviceInfoView = new DeviceInfoView(context, attrs, R.attr.vzb_deviceInfoViewStyle);
        addView(deviceInfoView, new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT));
        headerStackView = new HeaderStackView(context, attrs, R.attr.vzb_headerStackViewStyle);
        addView(headerStackView, new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT));
    }

    @NonNull
    public DeviceInfoView getDeviceInfoView() {
        return deviceInfoView;
    }

    @NonNull
    public HeaderStackView getHeaderStackView() {
        return headerStackView;
    }
}
