/*
 * Holds the sorted device list behind a ListView and supplies the BaseAdapter bookkeeping, leaving
 * row views to subclasses. Context and list view are held through weak references, so the adapter
 * does not keep them alive. Every list assignment, in the constructor or in updateDeviceList,
 * passes through sortDeviceList, which sorts devices by their natural order and then lifts the
 * currently selected device to index 0.
 */
package tv.belsario.ui.presentations.cards.implementations.deviceSelection.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.annotation.StyleRes;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.utils.Logger;

public abstract class AbstractScreenDeviceListAdapter extends BaseAdapter {

    /**
     * Default for mMaxNumberOfRowItems, meaning no row limit has been set.
     */
    public static final float UNSPECIFIED = -1;

    /*
    CONTEXT
     */

    public WeakReference<Context> mContext;
    public WeakReference<ListView> mListView;

    /*
    DATA
     */

    public List<DeviceInstance> mDeviceList;

    /*
    LAYOUT
     */
    public float mMaxNumberOfRowItems = UNSPECIFIED;
    /**
     * Style resource supplied by the caller for subclasses to apply to rows.
     */
    @StyleRes
    public int mStyleAttrs;

    public AbstractScreenDeviceListAdapter(Context context, ListView listView, ArrayList<DeviceInstance> deviceList, @StyleRes int styleAttrs) {

        mContext = new WeakReference<>(context);
        mListView = new WeakReference<>(listView);
        // The caller's list is sorted in place and kept, not copied.
        mDeviceList = sortDeviceList(deviceList);
        mStyleAttrs = styleAttrs;

    }

    /**
     * A null list is kept as null, and getCount would then throw.
     */
    public void updateDeviceList(List<DeviceInstance> devices) {
        mDeviceList = sortDeviceList(devices);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Returns the recycled view unchanged; subclasses are expected to build real rows.
        return convertView;
    }

    @Override
    public int getCount() {
        return mDeviceList.size();
    }

    @Override
    public DeviceInstance getItem(int position) {
        // Positions past the end yield null instead of an exception, for example position 3 on a
        // three-item list.
        if(position >= mDeviceList.size()) return null;
        return mDeviceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    public void setMaxNumberOfVisibleRowItems(float rowItems) {
        mMaxNumberOfRowItems = rowItems;
        notifyDataSetChanged();
    }

    public Context getContext() {
        return mContext.get() != null ? mContext.get() : null;
    }

    public ListView getListView() {
        return mListView.get() != null ? mListView.get() : null;
    }

    public List<DeviceInstance> getDeviceList() {
        return mDeviceList;
    }


    /**
     * Sorting relies on DeviceInstance being Comparable; if it fails, the warning is logged and
     * the unsorted order is kept before the selected device is moved.
     */
    public List<DeviceInstance> sortDeviceList(List<DeviceInstance> devices) {
        DeviceInstance lastDeviceInstance = CurrentDeviceModelFactory.getInstance().getSelectedDevice();

        if (devices != null) {
            try {
                Collections.sort(devices);
            }
            catch (Exception ex){
                Logger.w(this.getClass().getSimpleName(), ex.getLocalizedMessage());
            }
            // Move the currently selected device to the top of the list
            if(lastDeviceInstance != null){
                // Example: [A, B, C] with B selected becomes [B, A, C].
                for (DeviceInstance deviceInstance : devices) {
                    if(deviceInstance.equals(lastDeviceInstance)){
                        // The loop breaks right after changing the list, which avoids iterating
                        // over a modified list.
                        devices.remove(deviceInstance);
                        devices.add(0, lastDeviceInstance);
                        break;
                    }
                }
            }
        }
        return devices;
    }
}
