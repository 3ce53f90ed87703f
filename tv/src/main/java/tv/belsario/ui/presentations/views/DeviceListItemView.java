/*
 * Shows one device as a list row: a DeviceInfoView followed by an accessory area with an icon and
 * two progress bars. The constructor inflates the row layout, looks up the accessory views, then
 * reads XML attributes that set the accessory flags and build the DeviceInfoView. setDevice passes
 * the device to the info view and picks one accessory state. It checks, in order, first-in-list,
 * connected, powering on, selected, off and on, using the shared current-device model, the device
 * cache and the power controller. Each set* helper then sets the icon drawable and the visibility
 * of both progress bars.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ContextThemeWrapper;

import java.util.List;

import tv.belsario.R;
import tv.belsario.model.controllers.services.power.PowerController;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.helpers.BackgroundStyleHelper;
import tv.belsario.ui.helpers.StyleResHelper;

/**
 * Custom Layout to display a device.
 */

public class DeviceListItemView extends FrameLayout {


    /**
     * Assigned once in the constructor; addDeviceInfoView inserts the info view into it, so it
     * must be found before applyAttributeSet runs.
     */
    public final LinearLayout mLayoutRootView;
    public ViewGroup mAccessory;
    public ImageView mAccessoryIcon;
    public ProgressBar mAccessoryConnectingIndicator;
    public ProgressBar mAccessoryPowerIndicator;
    /**
     * Assigned only by addDeviceInfoView, so it stays null unless the vzb_deviceInfoViewStyle
     * attribute is present.
     */
    public DeviceInfoView mDeviceInfoView;

    /**
     * Both flags stay false unless their attribute is set in XML or in the style.
     */
    public boolean mShowAccessory;
    public boolean mShowFirstInListAccessory;

    // Constructors

    public DeviceListItemView(Context context) {
        this(context,null);
    }

    public DeviceListItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DeviceListItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Inflating before the lookups and before applyAttributeSet is required, because the
        // lookups and the info view insertion both need the inflated children.
        layoutInflater.inflate(R.layout.vzb_view_device_list_item, this);
        mLayoutRootView = findViewById(R.id.deviceListItem_rootView);
        mAccessory = findViewById(R.id.deviceListItem_accessory);
        mAccessoryIcon = findViewById(R.id.deviceListItem_accessory_icon);
        mAccessoryConnectingIndicator = findViewById(R.id.deviceListItem_loadingBar);
        mAccessoryPowerIndicator=findViewById(R.id.deviceListItem_turningOn);

        applyAttributeSet(context, attrs, defStyleAttr, 0);

    }

    // Public API (Model-View-ViewController)

    /**
     * Set the model
     *
     */

    public void setDevice(DeviceInstance device) {
        // A null device is ignored, so the row keeps whatever state it last showed.
        if (device == null) {
            return;
        }

        mDeviceInfoView.setDevice(device);

        // Sets the visibility of the accessory area
        mAccessory.setVisibility(mShowAccessory ? View.VISIBLE : View.GONE);

        // Handle rendering icon at end of list item
        if (mShowFirstInListAccessory&&isFirstDevice(device)) {
            // This overrides the visibility set just above, so the first device shows its check
            // mark even when mShowAccessory is false.
            mAccessory.setVisibility(View.VISIBLE);
            setChecked();
        } else if (CurrentDeviceModelFactory.getInstance().getConnectedDevice() == device) {
            // Only the first matching branch applies, so a first-in-list device shows the check
            // mark even if it is connected. Connected and selected devices are matched by
            // reference, while isFirstDevice uses equals.
            setConnected();
        } else if((CurrentDeviceModelFactory.getInstance().getSelectedDeviceState()==CurrentDeviceModel.DeviceState.SCREEN_POWER_ON_STARTED)
                &&(CurrentDeviceModelFactory.getInstance().getSelectedDevice() == device)){
            // Tested before the plain selected case; otherwise a selected device that is powering
            // on would show the connecting spinner.
            setPoweringOn();
        } else if (CurrentDeviceModelFactory.getInstance().getSelectedDevice() == device) {
            setConnecting();
        }else if(device.isOff()){
            // For example, an off device that the PowerController reports it can power on gets the
            // power icon, while one it cannot power on gets the inactive checkbox.
            if(new PowerController(getContext()).canPowerOn(device)){
                setOff(true);
            }else {
                setOff(false);
            }
        }else{
            setOn();
        }

    }




    // Helpers

    public final void applyAttributeSet(
            Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.VZBDeviceListItemView, defStyleAttr, defStyleRes);

        // The loop visits only attributes that actually have a value, so absent attributes leave
        // the flags at false and add no info view.
        final int N = a.getIndexCount();

        for (int i = 0; i < N; ++i) {
            int attr = a.getIndex(i);

            if (R.styleable.VZBDeviceListItemView_vzb_showAccessory == attr) {
                mShowAccessory = a.getBoolean(attr, true);
            }
            else if (R.styleable.VZBDeviceListItemView_vzb_showFirstInListAccessory == attr) {
                mShowFirstInListAccessory = a.getBoolean(attr, false);
            } else if (R.styleable.VZBDeviceListItemView_vzb_listItemStyle == attr) {
                // Ignored here
            } else if (R.styleable.VZBDeviceListItemView_vzb_deviceInfoViewStyle == attr) {
                // Adding a device info view
                addDeviceInfoView(attr, attrs, defStyleAttr);
            }

        }
        // Recycled once reading is done; the array must not be read after this call.
        a.recycle();

        // Apply background drawable state list
        BackgroundStyleHelper.applyBackgroundDrawableStateList(
                this, attrs, defStyleAttr, defStyleRes);
    }

    // ------------------------------------------------------
    // Subviews

    public final void addDeviceInfoView(int index, AttributeSet attrs, int defStyleAttr) {

        // The style resource named by the attribute is wrapped in a theme, so the new
        // DeviceInfoView inflates with that style.
        int styleRes = StyleResHelper.getStyleResource(
                index, getContext(), attrs, R.styleable.VZBDeviceListItemView, defStyleAttr);
        ContextThemeWrapper themeWrapper = new ContextThemeWrapper(getContext(), styleRes);

        mDeviceInfoView = new DeviceInfoView(themeWrapper);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 1f;

        // Index 0 puts the info view ahead of the inflated accessory, and weight 1 lets it take
        // the spare space along the root layout's orientation.
        mLayoutRootView.addView(mDeviceInfoView, 0, params);
    }



    public final boolean isFirstDevice(@NonNull DeviceInstance device) {
        List<DeviceInstance> devices = DeviceCache.getInstance().getAllowedDeviceList();
        DeviceInstance firstDeviceInList = null;
        // An empty allowed-device list leaves firstDeviceInList null, and equals(null) returns
        // false, so no device counts as first.
        if(!devices.isEmpty()){
            firstDeviceInList = devices.get(0);
        }

        return device.equals(firstDeviceInList);
    }

    // ------------------------------------------------------
    // Icon

    public final void setChecked() {
        mAccessoryIcon.setImageResource(R.drawable.vzb_ic_checkmark);
        mAccessoryConnectingIndicator.setVisibility(View.GONE);
        // INVISIBLE keeps the power indicator's space in the layout, while GONE on the connecting
        // indicator collapses it.
        mAccessoryPowerIndicator.setVisibility(View.INVISIBLE);
    }

    public final void setConnected() {
        mAccessoryIcon.setImageResource(R.drawable.vzb_ic_checkbox);
        mAccessoryConnectingIndicator.setVisibility(View.GONE);
        mAccessoryPowerIndicator.setVisibility(View.INVISIBLE);
    }

    public final void setConnecting() {
        mAccessoryIcon.setImageResource(R.drawable.vzb_ic_checkbox_inactive);
        mAccessoryConnectingIndicator.setVisibility(View.VISIBLE);
        mAccessoryPowerIndicator.setVisibility(View.INVISIBLE);
    }

    public final void setPoweringOn() {
        mAccessoryIcon.setImageResource(R.drawable.vzb_ic_tv_power_on);
        mAccessoryConnectingIndicator.setVisibility(View.GONE);
        mAccessoryPowerIndicator.setVisibility(View.VISIBLE);
    }
    /**
     * When canPowerOn is true, the row shows the same power icon as setPoweringOn, but without the
     * power progress bar.
     */
    private void setOff(boolean canPowerOn) {
        if(canPowerOn){
            mAccessoryIcon.setImageResource(R.drawable.vzb_ic_tv_power_on);
        }else {
            mAccessoryIcon.setImageResource(R.drawable.vzb_ic_checkbox_inactive);
        }
        mAccessoryConnectingIndicator.setVisibility(View.GONE);
        mAccessoryPowerIndicator.setVisibility(View.INVISIBLE);
    }

    public final void setOn() {
        mAccessoryIcon.setImageResource(R.drawable.vzb_ic_checkbox_inactive);
        mAccessoryConnectingIndicator.setVisibility(View.GONE);
        mAccessoryPowerIndicator.setVisibility(View.INVISIBLE);
    }
}
