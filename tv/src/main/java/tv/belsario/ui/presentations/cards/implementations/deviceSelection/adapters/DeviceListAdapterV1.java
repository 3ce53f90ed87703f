/*
 * Shows the available screen devices as rows of a ListView and resizes that ListView whenever its
 * data changes. The constructor and updateDeviceList sort the list so the current selected device
 * comes first. getView reuses inflated rows through ViewHolder and picks one visual state per row
 * from the shared CurrentDeviceModelFactory instance. notifyDataSetChanged measures a freshly
 * built first row and sets the list's height or bottom padding from the device type and
 * orientation. The Context and ListView are held weakly, so the sizing helpers fall back to phone
 * or portrait defaults when the Context has been collected.
 */
package tv.belsario.ui.presentations.cards.implementations.deviceSelection.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StyleRes;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import tv.belsario.R;
import tv.belsario.api.BelsarioContext;
import tv.belsario.model.controllers.services.power.PowerController;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.sdkutils.UiUtils;
import tv.belsario.utils.Logger;

/**
 * Device List Adapter used to populate the list of device selection options.
 */
public class DeviceListAdapterV1 extends AbstractScreenDeviceListAdapter {

    /**
     * Number of rows kept visible when a tablet list is clipped; with 100px rows the list becomes
     * 450px, so four full rows and half of a fifth show.
     */
    public final float MAX_TABLET_DEVICES = 4.5f;

    /**
     * Phone equivalent of the tablet value: with 100px rows a clipped phone list is 250px tall,
     * showing two rows and half of a third.
     */
    public final float MAX_PHONE_DEVICES = 2.5f;

    public WeakReference<Context> mContext;
    public WeakReference<ListView> mListView;

    /**
     * Backs getCount, getItem and getView; updateDeviceList replaces it rather than merging, and
     * sortDeviceList reorders the caller's list object itself.
     */
    public ArrayList<DeviceInstance> mDeviceList;

    /**
     * Used only in getView, to decide whether an off device gets the power-on row or the plain
     * inactive row.
     */
    public PowerController mPowerController;

    public DeviceListAdapterV1(Context context, ListView listView, ArrayList<DeviceInstance> items, @StyleRes int styleAttrs) {
        super(context, listView, items, styleAttrs);

        mContext = new WeakReference<>(context);
        mListView = new WeakReference<>(listView);
        // sortDeviceList sorts in place and returns the same reference, or null when items is
        // null.
        mDeviceList = sortDeviceList(items);

        mPowerController = new PowerController(context);
    }

    /**
     * Replaces the list and then calls this class's notifyDataSetChanged, which also recomputes
     * the list's height and padding.
     */
    public void updateDeviceList(ArrayList<DeviceInstance> deviceList) {
        mDeviceList = sortDeviceList(deviceList);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        DeviceInstance deviceInstance = mDeviceList.get(position);
        // All four values are re-read on every bind, so rows follow the model's current state
        // without this adapter storing it.
        DeviceInstance preSelectedDevice = CurrentDeviceModelFactory.getInstance().getPreSelectedDevice();
        DeviceInstance connectedDevice = CurrentDeviceModelFactory.getInstance().getConnectedScreenDevice();
        DeviceInstance connectingDevice = CurrentDeviceModelFactory.getInstance().getSelectedDevice();
        CurrentDeviceModel.DeviceState deviceState = CurrentDeviceModelFactory.getInstance().getSelectedDeviceState();

        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.vzb_layout_device_list_item, parent, false);

            // Populate the views of this view holder one time on instantiation
            holder = new ViewHolder();
            holder.deviceIconThumbnail = convertView.findViewById(R.id.vzb_deviceListItem_iconView);
            holder.deviceNameTextView = convertView.findViewById(R.id.vzb_deviceListItem_friendlyNameTextView);
            holder.deviceTypeTextView = convertView.findViewById(R.id.vzb_deviceListItem_deviceTypeTextView);
            holder.deviceSelectorIcon = convertView.findViewById(R.id.radio_select);
            holder.connectingProgressBar = convertView.findViewById(R.id.device_loadingBar);
            holder.poweringOnProgressBar = convertView.findViewById(R.id.device_turningOn);
            holder.divider = convertView.findViewById(R.id.divider);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Enable the device name text view when running in test mode
        if (BelsarioContext.getInstance().isInTestMode()) {
            // Rows are recycled, so this re-enables a name view that an earlier bind of an off
            // device disabled.
            holder.deviceNameTextView.setEnabled(true);
        }

        holder.deviceNameTextView.setText(deviceInstance.mFriendlyName);
        holder.deviceTypeTextView.setText(deviceInstance.getDeviceType().getDeviceName().toUpperCase());

        // The order of checks sets priority: connected, then connecting, then powering on, then
        // off, else active. The first two compare by reference, so a row matches only when the
        // model returns the same object that is in the list.
        if (deviceInstance == connectedDevice) {
            holder.setConnected(deviceInstance);
        } else if (deviceInstance == connectingDevice) {
            holder.setConnecting(deviceInstance);
        } else if (deviceState == CurrentDeviceModel.DeviceState.SCREEN_POWER_ON_STARTED
                && deviceInstance.equals(preSelectedDevice)) {
            // If the user pre-selected a device to power on
            holder.setPoweringOn(deviceInstance);
        } else if (deviceInstance.isOff()) {
            // canPowerOn picks the power-on variant, with the power icon, over the plain inactive
            // row.
            if (mPowerController.canPowerOn(deviceInstance))
                holder.setInactiveWithPowerOn(deviceInstance);
            else
                holder.setInactive(deviceInstance);

            if (BelsarioContext.getInstance().isInTestMode()) {
                holder.deviceNameTextView.setEnabled(false);
            }
        } else {
            holder.setActive(deviceInstance);
        }

        // Don't display the separator for the last item
        holder.divider.setVisibility(position + 1 == mDeviceList.size() ? View.INVISIBLE : View.VISIBLE);

        return convertView;
    }

    @Override
    public int getCount() {
        return mDeviceList.size();
    }

    @Override
    public DeviceInstance getItem(int position) {
        return mDeviceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they shift whenever the list is re-sorted; hasStableIds
        // reports this to the ListView.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public void notifyDataSetChanged() {
        
        // In test mode the list is never resized; only the data refresh happens.
        if (BelsarioContext.getInstance().isInTestMode()) {
            super.notifyDataSetChanged();
            return;
        }
        
        // With no rows there is nothing to measure, so the list keeps whatever height and padding
        // it last had.
        if (mDeviceList.isEmpty()) {
            super.notifyDataSetChanged();
        } else {
            // Builds an extra row for position 0 with no convertView, only to measure it;
            // measure(0, 0) passes UNSPECIFIED specs, so the row reports its natural height.
            View firstView = this.getView(0, null, mListView.get());
            firstView.measure(0, 0);
            int height = firstView.getMeasuredHeight();
            // Requires the ListView's parent to be a RelativeLayout; other parent types make this
            // cast throw.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mListView.get().getLayoutParams();

            // Clipping gives a fixed height of row height × multiplier, e.g. a phone in portrait
            // with 3 devices and 100px rows gets 250px; tablets in landscape keep their height but
            // gain one row of bottom padding; every other case wraps its content.
            if (requiresDeviceListClipping()) {
                params.height = (int)(height * getListHeightMultiplier());
                mListView.get().setPadding(0, 0, 0, 0);
            } else if (requiresDeviceListPadding()) {
                mListView.get().setPadding(0, 0, 0, height);
            } else {
                mListView.get().setPadding(0, 0, 0, 0);
                // New params carry no RelativeLayout rules, so any rules set on the old params no
                // longer apply after this branch.
                mListView.get().setLayoutParams(new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            // The layout pass is requested before the data refresh so the new size and the new
            // rows are applied together.
            mListView.get().requestLayout();
            super.notifyDataSetChanged();
        }
    }

    /**
     * Sort the list of available devices.  Place selected device at the top of the list.  Remaining
     * devices are in their natural order
     *
     * @param items The list of available devices to sort
     * @return The same list, sorted in place
     */
    public ArrayList<DeviceInstance> sortDeviceList(ArrayList<DeviceInstance> items) {
        // Sort devices and place selected device at top of list.
        DeviceInstance selectedDevice = CurrentDeviceModelFactory.getInstance().getSelectedDevice();
        // A null list is returned as is, and getCount would then fail on it.
        if (items != null) {
            try {
                // Uses DeviceInstance's natural ordering; a failure is only logged as a warning,
                // and the list keeps the order it had.
                Collections.sort(items);
            } catch (Exception e) {
                Logger.w(this.getClass().getSimpleName(), e.getLocalizedMessage());
            }

            // Only the first entry equal to the selected device is moved, and the method returns
            // at once, so the iterator is not used after the list changes. Example: [A, B, C] with
            // C selected becomes [C, A, B].
            if (selectedDevice != null) {
                for (Iterator<DeviceInstance> i = items.iterator(); i.hasNext(); ) {
                    DeviceInstance element = i.next();
                    if (element.equals(selectedDevice)) {
                        i.remove();
                        // The model's own object is inserted, not the list's element, so the
                        // reference comparison in getView can match the selected device.
                        items.add(0, selectedDevice);
                        return items;
                    }
                }
            }
        }
        return items;
    }

    public final boolean requiresDeviceListClipping() {
        // Strictly greater than: a phone with 2 devices is not clipped, with 3 it is.
        boolean exceedsDeviceLimit = ((mDeviceList.size() > 0) && (mDeviceList.size() > getMaxDevices()));
        boolean isPortraitOrientation = true;

        // With no Context, portrait is assumed, so only the device count decides.
        if (mContext.get() != null) {
            isPortraitOrientation = UiUtils.isPortrait(mContext.get());
        }

        return (exceedsDeviceLimit && isPortraitOrientation);
    }

    public final boolean requiresDeviceListPadding() {
        boolean requiresPadding = false;

        // Padding applies only to tablets in landscape; without a Context it is never applied.
        if (mContext.get() != null) {
            requiresPadding = UiUtils.isTablet(mContext.get()) &&
                    UiUtils.isLandscape(mContext.get());
        }

        return requiresPadding;
    }

    /**
     * Whole-row limit for deciding whether to clip, while getListHeightMultiplier gives the
     * fractional visible height, e.g. 3 phone devices exceed 2 and show 2.5 rows.
     */
    public final int getMaxDevices() {
        boolean isTablet = false;

        if (mContext.get() != null) {
            isTablet = UiUtils.isTablet(mContext.get());
        }

        return (isTablet ? 4 : 2);
    }

    /**
     * Without a Context the phone value 2.5 is used.
     */
    public final float getListHeightMultiplier() {
        boolean isTablet = false;

        if (mContext.get() != null) {
            isTablet = UiUtils.isTablet(mContext.get());
        }

        return (isTablet ? MAX_TABLET_DEVICES : MAX_PHONE_DEVICES);
    }

    /**
     * Internal class to hold list views for performance
     */
    public class ViewHolder {
        /**
         * The views are found once at inflation. Every set method below rewrites the thumbnail,
         * both text colors, the selector icon and both progress bars, so a recycled row keeps none
         * of those from an earlier state.
         */
        public ImageView deviceIconThumbnail, deviceSelectorIcon;
        public TextView deviceNameTextView, deviceTypeTextView;
        public ProgressBar connectingProgressBar, poweringOnProgressBar;
        public View divider;

        /**
         * Connected row: the name in the device-specific color, a checkbox tinted the same color,
         * and no progress bar.
         */
        public void setConnected(DeviceInstance deviceInstance) {
            int selectedDeviceColor = ContextCompat.getColor(mContext.get(), UiUtils.getDeviceSelectorColor(deviceInstance));

            final @DrawableRes int DEVICE_CONNECTED_THUMBNAIL = UiUtils.getDeviceInstanceThumbnailResource(deviceInstance);

            // Values that don't change based on device instance
            int DEVICE_TYPE_TEXT_COLOR = ContextCompat.getColor(mContext.get(), R.color.vzb_subtext_default);

            setThumbnail(DEVICE_CONNECTED_THUMBNAIL);
            deviceNameTextView.setTextColor(selectedDeviceColor);
            deviceTypeTextView.setTextColor(DEVICE_TYPE_TEXT_COLOR);

            deviceSelectorIcon.setImageResource(R.drawable.vzb_ic_checkbox);
            // mutate() gives this ImageView its own drawable state, so the filter does not reach
            // other users of the same checkbox resource.
            deviceSelectorIcon.getDrawable().mutate().setColorFilter(selectedDeviceColor, PorterDuff.Mode.SRC_ATOP);

            // The connecting bar is GONE and takes no space, while the powering-on bar is
            // INVISIBLE and keeps its space.
            connectingProgressBar.setVisibility(View.GONE);
            poweringOnProgressBar.setVisibility(View.INVISIBLE);
        }

        /**
         * Connecting row: the name in the device color, an inactive checkbox, and the connecting
         * progress bar visible.
         */
        public void setConnecting(DeviceInstance deviceInstance) {
            int selectedDeviceColor = ContextCompat.getColor(mContext.get(), UiUtils.getDeviceSelectorColor(deviceInstance));
            int activeSelectorColor = ContextCompat.getColor(mContext.get(), R.color.vzb_device_inactive_selector);

            final @DrawableRes int DEVICE_CONNECTING_THUMBNAIL = UiUtils.getDeviceInstanceThumbnailResource(deviceInstance);

            // Values that don't change based on device instance
            int DEVICE_TYPE_TEXT_COLOR = ContextCompat.getColor(mContext.get(), R.color.vzb_subtext_default);

            setThumbnail(DEVICE_CONNECTING_THUMBNAIL);
            deviceNameTextView.setTextColor(selectedDeviceColor);
            deviceTypeTextView.setTextColor(DEVICE_TYPE_TEXT_COLOR);

            deviceSelectorIcon.setImageResource(R.drawable.vzb_ic_checkbox_inactive);
            // The color is applied both as the ImageView's filter and as a tint on its drawable.
            deviceSelectorIcon.setColorFilter(activeSelectorColor, PorterDuff.Mode.SRC_ATOP);
            UiUtils.tintDrawable(mContext.get(), deviceSelectorIcon.getDrawable(), activeSelectorColor);

            connectingProgressBar.setVisibility(View.VISIBLE);
            poweringOnProgressBar.setVisibility(View.INVISIBLE);
        }

        /**
         * Powering-on row: both texts and the power icon take the device color through
         * UiUtils.alphaColor, and the powering-on bar is shown.
         */
        public void setPoweringOn(DeviceInstance deviceInstance) {
            int selectedDeviceColor = ContextCompat.getColor(mContext.get(), UiUtils.getDeviceSelectorColor(deviceInstance));

            final @DrawableRes int DEVICE_CONNECTING_THUMBNAIL = UiUtils.getDeviceInstanceThumbnailResource(deviceInstance);

            setThumbnail(DEVICE_CONNECTING_THUMBNAIL);
            deviceNameTextView.setTextColor(UiUtils.alphaColor(.58, selectedDeviceColor));
            deviceTypeTextView.setTextColor(UiUtils.alphaColor(.58, selectedDeviceColor));

            deviceSelectorIcon.setImageResource(R.drawable.vzb_ic_tv_power_on);
            deviceSelectorIcon.setColorFilter(UiUtils.alphaColor(.39, selectedDeviceColor));

            connectingProgressBar.setVisibility(View.GONE);
            poweringOnProgressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Active row: the name uses the fixed default active color rather than the device-specific
         * one.
         */
        public void setActive(DeviceInstance deviceInstance) {
            int activeSelectorColor = ContextCompat.getColor(mContext.get(), R.color.vzb_device_inactive_selector);

            final @DrawableRes int DEVICE_ACTIVE_THUMBNAIL = UiUtils.getDeviceInstanceThumbnailResource(deviceInstance);

            // Values that don't change based on device instance
            int ACTIVE_DEVICE_COLOR = ContextCompat.getColor(mContext.get(), R.color.vzb_device_default_active_selector);
            int DEVICE_TYPE_TEXT_COLOR = ContextCompat.getColor(mContext.get(), R.color.vzb_subtext_default);

            setThumbnail(DEVICE_ACTIVE_THUMBNAIL);
            deviceNameTextView.setTextColor(ACTIVE_DEVICE_COLOR);
            deviceTypeTextView.setTextColor(DEVICE_TYPE_TEXT_COLOR);

            deviceSelectorIcon.setImageResource(R.drawable.vzb_ic_checkbox_inactive);
            deviceSelectorIcon.setColorFilter(activeSelectorColor, PorterDuff.Mode.SRC_ATOP);
            UiUtils.tintDrawable(mContext.get(), deviceSelectorIcon.getDrawable(), activeSelectorColor);

            connectingProgressBar.setVisibility(View.GONE);
            poweringOnProgressBar.setVisibility(View.INVISIBLE);
        }

        /**
         * Inactive row: the name, the type text and the checkbox all share the inactive selector
         * color.
         */
        public void setInactive(DeviceInstance deviceInstance) {
            int activeSelectorColor = ContextCompat.getColor(mContext.get(), R.color.vzb_device_inactive_selector);

            final @DrawableRes int DEVICE_INACTIVE_THUMBNAIL = UiUtils.getDeviceInstanceThumbnailResource(deviceInstance);

            setThumbnail(DEVICE_INACTIVE_THUMBNAIL);
            deviceNameTextView.setTextColor(activeSelectorColor);
            deviceTypeTextView.setTextColor(activeSelectorColor);

            deviceSelectorIcon.setImageResource(R.drawable.vzb_ic_checkbox_inactive);
            deviceSelectorIcon.setColorFilter(activeSelectorColor, PorterDuff.Mode.SRC_ATOP);
            UiUtils.tintDrawable(mContext.get(), deviceSelectorIcon.getDrawable(), activeSelectorColor);

            connectingProgressBar.setVisibility(View.GONE);
            poweringOnProgressBar.setVisibility(View.INVISIBLE);
        }

        /**
         * Off device that can be powered on: the name has its own color, the type text keeps the
         * default color, and a power icon replaces the checkbox.
         */
        public void setInactiveWithPowerOn(DeviceInstance deviceInstance) {
            int activeSelectorColor = ContextCompat.getColor(mContext.get(), R.color.vzb_device_inactive_selector);

            int inactiveDeviceSelector = ContextCompat.getColor(mContext.get(), R.color.vzb_device_inactive_with_switch_selector);
            int activeDeviceTypeText = ContextCompat.getColor(mContext.get(), R.color.vzb_subtext_default);

            final @DrawableRes int DEVICE_INACTIVE_THUMBNAIL = UiUtils.getDeviceInstanceThumbnailResource(deviceInstance);

            setThumbnail(DEVICE_INACTIVE_THUMBNAIL);
            deviceNameTextView.setTextColor(inactiveDeviceSelector);
            deviceTypeTextView.setTextColor(activeDeviceTypeText);

            // Show the power-on icon for devices that can be powered on
            deviceSelectorIcon.setImageResource(R.drawable.vzb_ic_tv_power_on);
            // This filter uses the inactive selector color, while the drawable tint on the next
            // line uses the name's color.
            deviceSelectorIcon.setColorFilter(activeSelectorColor);
            UiUtils.tintDrawable(mContext.get(), deviceSelectorIcon.getDrawable(), inactiveDeviceSelector);

            connectingProgressBar.setVisibility(View.GONE);
            poweringOnProgressBar.setVisibility(View.INVISIBLE);
        }

        public final void setThumbnail(@DrawableRes int thumbnail) {
            deviceIconThumbnail.setImageResource(thumbnail);
        }
    }
}
