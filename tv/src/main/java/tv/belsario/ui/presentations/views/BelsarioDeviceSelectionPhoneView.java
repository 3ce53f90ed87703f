/*
 * Builds in code a clickable horizontal row: a phone icon, a label naming this device as a phone
 * or a tablet, and a check mark image whose drawable setChecked swaps. Every size comes from one
 * 40 dp unit, and the row starts unchecked.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.belsario.R;
import tv.belsario.sdkutils.UiUtils;

/**
 * The row for this phone (or tablet) under the TVs of the device selection, with a check box that
 * is ticked while the video plays here.
 */
public class BelsarioDeviceSelectionPhoneView extends LinearLayout {

    public ImageView mIconView;
    public TextView mNameView;
    public ImageView mCheckView;

    public BelsarioDeviceSelectionPhoneView(Context context) {
        this(context, null);
    }

    public BelsarioDeviceSelectionPhoneView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BelsarioDeviceSelectionPhoneView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);
        // The unit is 40 dp in pixels. For example, at density 3.0 it is 120 px, which gives a 120
        // px icon, 30 px of padding around the row and beside the label, and a 60 px check mark.
        int size = (int) (40 * getResources().getDisplayMetrics().density);
        setPadding(size / 4, size / 4, size / 4, size / 4);

        mIconView = new ImageView(context);
        mIconView.setImageResource(R.drawable.vzb_ic_phone);
        addView(mIconView, new LayoutParams(size, size));

        mNameView = new TextView(context);
        mNameView.setText(UiUtils.isPhone(context) ? R.string.vzb_device_selection_this_phone : R.string.vzb_device_selection_this_tablet);
        mNameView.setPadding(size / 4, 0, size / 4, 0);
        // Width 0 with weight 1 gives the label all the space that the icon and check mark leave,
        // which pushes the check mark to the row's end.
        addView(mNameView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        mCheckView = new ImageView(context);
        addView(mCheckView, new LayoutParams(size / 2, size / 2));
        // Sets the inactive drawable at once, so the check view never starts out empty.
        setChecked(false);
    }

    public void setChecked(boolean checked) {
        mCheckView.setImageResource(checked ? R.drawable.vzb_ic_checkbox : R.drawable.vzb_ic_checkbox_inactive);
    }
}
