package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.AttrRes;
import androidx.core.content.ContextCompat;

import tv.belsario.R;
import tv.belsario.sdkutils.UiUtils;

/**
 * A television with a phone over its lower right corner, each showing an app's icon. The phone
 * shows only once it is given an icon. The TV's screen can also show the kinds of devices that
 * can be cast to.
 */
public class BelsarioTVBundle extends BelsarioTelevisionView {

    public static final int PHONE_WIDTH_DP = 40;
    public static final int PHONE_HEIGHT_DP = 72;

    /**
     * The devices shown by showSupportedDevices, in order.
     */
    public static final int[] SUPPORTED_DEVICE_ICONS = {
            R.drawable.vzb_ic_roku_active,
            R.drawable.vzb_ic_firetv_active,
            R.drawable.vzb_ic_googlecast_active,
            R.drawable.vzb_ic_lg_active,
            R.drawable.vzb_ic_samsung_active,
            R.drawable.vzb_ic_vizio_active,
            R.drawable.vzb_ic_sony_active,
            R.drawable.vzb_ic_xbox_one_active
    };

    public ImageView mPhoneView;
    public LinearLayout mSupportedDevicesView;

    public BelsarioTVBundle(Context context) {
        this(context, null);
    }

    public BelsarioTVBundle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BelsarioTVBundle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mSupportedDevicesView = new LinearLayout(context);
        mSupportedDevicesView.setGravity(Gravity.CENTER);
        mSupportedDevicesView.setVisibility(GONE);
        addView(mSupportedDevicesView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mPhoneView = new ImageView(context);
        mPhoneView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mPhoneView.setBackgroundColor(ContextCompat.getColor(context, R.color.vzb_tv_bezel));
        int bezel = dpToPx(BEZEL_DP);
        mPhoneView.setPadding(bezel / 2, bezel * 2, bezel / 2, bezel * 2);
        mPhoneView.setVisibility(GONE);
        addView(mPhoneView, new LayoutParams(dpToPx(PHONE_WIDTH_DP), dpToPx(PHONE_HEIGHT_DP), Gravity.BOTTOM | Gravity.END));
    }

    public void setPhoneIcon(Drawable drawable) {
        mPhoneView.setImageDrawable(drawable);
        mPhoneView.setVisibility(VISIBLE);
    }

    /**
     * The icon is the drawable that the theme attribute names.
     */
    public void setPhoneIcon(@AttrRes int drawableAttr) {
        setPhoneIcon(UiUtils.resolveDrawableFromAttr(getContext(), drawableAttr));
    }

    /**
     * Fills the TV's screen with the icons of the kinds of devices that can be cast to.
     */
    public void showSupportedDevices() {
        mSupportedDevicesView.removeAllViews();
        mIconView.setVisibility(GONE);
        int size = dpToPx(BADGE_SIZE_DP);
        for (int icon : SUPPORTED_DEVICE_ICONS) {
            ImageView deviceView = new ImageView(getContext());
            deviceView.setImageResource(icon);
            deviceView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(size / 8, 0, size / 8, 0);
            mSupportedDevicesView.addView(deviceView, params);
        }
        mSupportedDevicesView.setVisibility(VISIBLE);
    }
}
