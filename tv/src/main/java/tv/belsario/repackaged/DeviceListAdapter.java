/*
 * Feeds a ListView with the known devices and styles each row by how that device relates to
 * CurrentDeviceModel's state. Lists are sorted, with the model's current device moved to the top
 * whenever it is set or replaced. Outside test mode, each notifyDataSetChanged on a non-empty list
 * measures a freshly inflated first row to size the ListView: a fixed multiple of the row height
 * when more rows exist than fit, otherwise bottom padding or wrap-content. The Context and
 * ListView are held through weak references.
 */
package tv.belsario.repackaged;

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
import tv.belsario.utils.Logger;

/**
 * Device List Adapter
 */
public class DeviceListAdapter extends BaseDeviceListAdapter {

    /**
     * Weak references keep the adapter from holding the screen's context and list alive, and each
     * use calls get() again.
     */
    private WeakReference<Context> contextRef;
    private WeakReference<ListView> listViewRef;
    private ArrayList<Device> devices;
    private SwitchHelper switchHelper;

    /**
     * These are multiples of one row height, used when the list scrolls. For example, 4.5 shows
     * four whole rows and half of a fifth.
     */
    private final float largeHeightRatio = 4.5f;
    private final float smallHeightRatio = 2.5f;

    /**
     * Caches a row's child views. Each show method sets the icon, text colours, check image and
     * both progress bars together, so a recycled row carries no look over from its previous
     * device.
     */
    private class ViewHolder {
        private ImageView iconView;
        private TextView nameText, typeText;
        private ImageView checkView;
        private ProgressBar loadingBar;
        private ProgressBar powerOnBar;
        private View divider;

        private void setIconResource(@DrawableRes int id) {
            iconView.setImageResource(id);
        }

        /**
         * The selected look uses the device's own colour. The check drawable is mutated before
         * tinting, so the tint does not spread to other users of the same drawable.
         */
        public void showSelected(Device d) {
            int color = ContextCompat.getColor(contextRef.get(), ImageLoader.getDeviceColorRes(d));
            int typeTextColor = ContextCompat.getColor(contextRef.get(),  R.color.vzb_subtext_default);
            setIconResource(ImageLoader.getDeviceIcon(d));
            nameText.setTextColor(color);
            typeText.setTextColor(typeTextColor);
            checkView.setImageResource(R.drawable.vzb_ic_checkbox);
            checkView.getDrawable().mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            loadingBar.setVisibility(View.GONE);
            powerOnBar.setVisibility(View.INVISIBLE);
        }

        public void showConnecting(Device d) {
            int color = ContextCompat.getColor(contextRef.get(), ImageLoader.getDeviceColorRes(d));
            int typeTextColor = ContextCompat.getColor(contextRef.get(), R.color.vzb_subtext_default);
            int inactiveColor = ContextCompat.getColor(contextRef.get(), R.color.vzb_device_inactive_selector);
            setIconResource(ImageLoader.getDeviceIcon(d));
            nameText.setTextColor(color);
            typeText.setTextColor(typeTextColor);
            checkView.setImageResource(R.drawable.vzb_ic_checkbox_inactive);
            checkView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_ATOP);
            ImageLoader.tintDrawable(contextRef.get(), checkView.getDrawable(), inactiveColor);
            loadingBar.setVisibility(View.VISIBLE);
            powerOnBar.setVisibility(View.INVISIBLE);
        }

        /**
         * The power-on look dims the name, type and check icon with applyAlpha, and shows the
         * turning-on spinner instead of the loading bar.
         */
        public void showPowerOn(Device d) {
            int color = ContextCompat.getColor(contextRef.get(), ImageLoader.getDeviceColorRes(d));
            setIconResource(ImageLoader.getDeviceIcon(d));
            nameText.setTextColor(ImageLoader.applyAlpha(0.58, color));
            typeText.setTextColor(ImageLoader.applyAlpha(0.58, color));
            checkView.setImageResource(R.drawable.vzb_ic_tv_power_on);
            checkView.setColorFilter(ImageLoader.applyAlpha(0.39, color));
            loadingBar.setVisibility(View.GONE);
            powerOnBar.setVisibility(View.VISIBLE);
        }

        public void showDefault(Device d) {
            int color = ContextCompat.getColor(contextRef.get(), R.color.vzb_device_default_active_selector);
            int typeTextColor = ContextCompat.getColor(contextRef.get(), R.color.vzb_subtext_default);
            int inactiveColor = ContextCompat.getColor(contextRef.get(), R.color.vzb_device_inactive_selector);
            setIconResource(ImageLoader.getDeviceIcon(d));
            nameText.setTextColor(color);
            typeText.setTextColor(typeTextColor);
            checkView.setImageResource(R.drawable.vzb_ic_checkbox_inactive);
            checkView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_ATOP);
            ImageLoader.tintDrawable(contextRef.get(), checkView.getDrawable(), inactiveColor);

            loadingBar.setVisibility(View.GONE);
            powerOnBar.setVisibility(View.INVISIBLE);
        }

        /**
         * The disabled look paints the name, type and check icon all in the inactive colour.
         */
        public void showDisabled(Device d) {
            int color = ContextCompat.getColor(contextRef.get(), R.color.vzb_device_inactive_selector);
            setIconResource(ImageLoader.getDeviceIcon(d));
            nameText.setTextColor(color);
            typeText.setTextColor(color);
            checkView.setImageResource(R.drawable.vzb_ic_checkbox_inactive);
            checkView.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            ImageLoader.tintDrawable(contextRef.get(), checkView.getDrawable(), color);
            loadingBar.setVisibility(View.GONE);
            powerOnBar.setVisibility(View.INVISIBLE);
        }

        /**
         * Used for a disabled device that SwitchHelper reports as having a switch. It shows the
         * power-on icon rather than the inactive checkbox.
         */
        public void showSwitchInactive(Device d) {
            int color = ContextCompat.getColor(contextRef.get(), R.color.vzb_device_inactive_selector);
            int colorWithSwitch = ContextCompat.getColor(contextRef.get(), R.color.vzb_device_inactive_with_switch_selector);
            int typeTextColor = ContextCompat.getColor(contextRef.get(), R.color.vzb_subtext_default);

            setIconResource(ImageLoader.getDeviceIcon(d));
            nameText.setTextColor(colorWithSwitch);
            typeText.setTextColor(typeTextColor);
            checkView.setImageResource(R.drawable.vzb_ic_tv_power_on);
            checkView.setColorFilter(color);
            ImageLoader.tintDrawable(contextRef.get(), checkView.getDrawable(), colorWithSwitch);
            loadingBar.setVisibility(View.GONE);
            powerOnBar.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * sortDevices sorts the incoming list in place, so the caller's list is reordered too.
     */
    public DeviceListAdapter(Context context, ListView listView, ArrayList<Device> devices, @StyleRes int themeResId) {
        super(context, listView, devices, themeResId);
        contextRef = new WeakReference<>(context);
        listViewRef = new WeakReference<>(listView);
        this.devices = sortDevices(devices);
        switchHelper = new SwitchHelper(context);
    }

    /**
     * Example: on a large layout with five devices, 5 > 4 visible rows, so the list scrolls if
     * ImageLoader limits its height. With the context gone, this assumes a limited height while
     * getVisibleRowCount falls back to 2, so three devices already count as scrollable.
     */
    private boolean isListScrollable() {
        boolean shouldBeVisible = (devices.size() > 0 && devices.size() > getVisibleRowCount());

        boolean isTVTheme = true;
        if (contextRef.get() != null)
            isTVTheme = ImageLoader.isListHeightLimited(contextRef.get());

        return (shouldBeVisible && isTVTheme);
    }

    /**
     * Bottom padding applies only on a large layout that also needs it, and is off without a
     * context.
     */
    private boolean shouldPadBottom() {

        boolean shouldPad = false;

        if (contextRef.get() != null) {
            if (ImageLoader.isLargeLayout(contextRef.get()) && ImageLoader.isBottomPaddingNeeded(contextRef.get()))
                shouldPad = true;
            else
                shouldPad = false;
        }

        return shouldPad;
    }

    /**
     * Four rows fit on a large layout and two otherwise, including when the context has been
     * collected.
     */
    private int getVisibleRowCount() {
        boolean isTVTheme = false;
        if (contextRef.get() != null)
            isTVTheme = ImageLoader.isLargeLayout(contextRef.get());
        return isTVTheme ? 4 : 2;
    }

    private float getHeightRatio() {
        boolean isTVTheme = false;
        if (contextRef.get() != null)
            isTVTheme = ImageLoader.isLargeLayout(contextRef.get());
        return isTVTheme ? largeHeightRatio : smallHeightRatio;
    }

    /**
     * Sorts the new list in place and adopts it, then resizes and refreshes the list through
     * notifyDataSetChanged.
     */
    public void updateDevices(ArrayList<Device> newDevices) {
        devices = sortDevices(newDevices);
        notifyDataSetChanged();
    }

    /**
     * Picks the row look in a fixed order: the connected screen device, then the current device,
     * then the pending device during power-on, then disabled, then default. The screen and current
     * device match by reference, the pending device by equals. In SCREEN_CONNECTED getScreenDevice
     * returns the current device, so the first branch wins there. In other states with a device,
     * including PHONE_CONNECTED with the local device, that device shows the connecting look.
     */
    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {

        View v = convertView;
        ViewHolder holder;
        Device d = devices.get(position);

        // Model state is read on every bind, so rows show a new state only after the adapter is
        // notified.
        Device pending = SessionStateManager.getCurrentDeviceModel().getPendingDevice();
        Device screenDevice = SessionStateManager.getCurrentDeviceModel().getScreenDevice();
        Device currentDevice = SessionStateManager.getCurrentDeviceModel().getCurrentDevice();
        CurrentDeviceModel.DeviceState state = SessionStateManager.getCurrentDeviceModel().getDeviceState();

        if (v == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            v = inflater.inflate(R.layout.vzb_layout_device_list_item, parent, false);
            holder = new ViewHolder();
            holder.iconView = (ImageView) v.findViewById(R.id.vzb_deviceListItem_iconView);
            holder.nameText = (TextView) v.findViewById(R.id.vzb_deviceListItem_friendlyNameTextView);
            holder.typeText = (TextView) v.findViewById(R.id.vzb_deviceListItem_deviceTypeTextView);
            holder.checkView = (ImageView) v.findViewById(R.id.radio_select);
            holder.loadingBar = (ProgressBar) v.findViewById(R.id.device_loadingBar);
            holder.powerOnBar = (ProgressBar) v.findViewById(R.id.device_turningOn);
            holder.divider = v.findViewById(R.id.divider);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        // Enabled is reset on every bind because a recycled row may have been disabled below for a
        // disabled device.
        if (BelsarioContext.getInstance().isInTestMode()) {
            holder.nameText.setEnabled(true);
        }

        holder.nameText.setText(d.friendlyName);
        holder.typeText.setText(d.getDeviceType().getDisplayName().toUpperCase());

        if (d == screenDevice) {
            holder.showSelected(d);
        } else if (d == currentDevice) {
            holder.showConnecting(d);
        }
        else if (state == CurrentDeviceModel.DeviceState.SCREEN_POWER_ON_STARTED
                && d.equals(pending)) {
            holder.showPowerOn(d);
        } else if(d.isDisabled()) {
            if (switchHelper.hasSwitch(d)) {
                holder.showSwitchInactive(d);
            } else {
                holder.showDisabled(d);
            }

            if (BelsarioContext.getInstance().isInTestMode()) {
                holder.nameText.setEnabled(false);
            }
        } else {
            holder.showDefault(d);
        }

        // Hides the divider on the last row only. For example, with three devices, position 2
        // gives 2 + 1 == 3.
        holder.divider.setVisibility(position + 1 == devices.size() ? View.INVISIBLE : View.VISIBLE);
        return v;
    }

    @Override
    public Object getItem(int position) {
        return getDevice(position);
    }

    @Override
    public Device getDevice(int position) {
        return devices.get(position);
    }

    /**
     * The position serves as the id, and hasStableIds is false because re-sorting can move a
     * device to another position.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    /**
     * Test mode and an empty list skip the measuring and only refresh.
     */
    @Override
    public void notifyDataSetChanged() {

        // Don't resize ListView if in local development
        if (BelsarioContext.getInstance().isInTestMode()) {
            super.notifyDataSetChanged();
            return;
        }

        // Nothing to measure when the list is empty
        if (devices.isEmpty()) {
            super.notifyDataSetChanged();
            return;
        }

        // Forcefully determine height of first cell
        View v = getView(0, null, listViewRef.get());
        v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int cellHeight = v.getMeasuredHeight();

        // Find layout parameters and resize ListView
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listViewRef.get().getLayoutParams();
        // Example: a cellHeight of 120 px on a large layout gives 120 × 4.5 = 540 px, set on the
        // existing params.
        if (isListScrollable()) {
            // Fill the layout_height with a multiple of the cellHeight
            params.height = (int) (cellHeight * getHeightRatio());
            listViewRef.get().setPadding(0, 0, 0 , 0);
        } else if (shouldPadBottom()){
            params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            listViewRef.get().setPadding(0, 0, 0, cellHeight);
        } else {
            // This branch installs new params, which carry none of the rules or margins of the
            // previous RelativeLayout params.
            listViewRef.get().setPadding(0, 0, 0 , 0);
            listViewRef.get().setLayoutParams(
                new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                )
            );
        }

        // The first two branches change the params object in place, so requestLayout is what makes
        // the new height take effect.
        listViewRef.get().requestLayout();

        super.notifyDataSetChanged();
    }

    /**
     * Returns the same list it was given, or null for null input. Sorting uses Device's natural
     * order; if it throws, the exception is logged and the current-device move still runs.
     */
    protected ArrayList<Device> sortDevices(ArrayList<Device> devices) {
        Device currentDevice = SessionStateManager.getCurrentDeviceModel().getCurrentDevice();
        if (devices != null) {

            try {
                Collections.sort(devices);
            } catch (Exception e) {
                Logger.w(this.getClass().getSimpleName(), e.getLocalizedMessage());
            }
            // Move the current device to the top of the list
            if (currentDevice != null) {
                Iterator<Device> each = devices.iterator();
                while (each.hasNext()) {
                    if (each.next().equals(currentDevice)) {
                        each.remove();
                        devices.add(0, currentDevice);
                        return devices;
                    }
                }
            }
        }
        return devices;
    }
}
