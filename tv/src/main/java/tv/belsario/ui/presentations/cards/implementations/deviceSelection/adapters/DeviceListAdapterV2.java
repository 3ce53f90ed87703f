package tv.belsario.ui.presentations.cards.implementations.deviceSelection.adapters;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.annotation.StyleRes;

import java.util.ArrayList;

import tv.belsario.R;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.presentations.views.DeviceListItemView;

public class DeviceListAdapterV2 extends AbstractScreenDeviceListAdapter {

    public DeviceListAdapterV2(Context context, ListView listView, ArrayList<DeviceInstance> data, @StyleRes int styleAttrs) {
        super(context, listView, data, styleAttrs);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each item is a DeviceListItemView inside a FrameLayout root. The holder lives in the
        // root's tag.
        ViewHolder viewHolder;
        View view = convertView;

        // Create a new item view
        if (view == null) {
            viewHolder = new ViewHolder();

            // The item view is themed with the adapter's style attributes
            viewHolder.mView = new DeviceListItemView(new ContextThemeWrapper(getContext(), mStyleAttrs));

            FrameLayout layoutView = new FrameLayout(getContext());

            // Gives each row root a fixed id.
            layoutView.setId(R.id.vzb_deviceListItem_rootView);

            layoutView.addView(viewHolder.mView,
                                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                                             FrameLayout.LayoutParams.WRAP_CONTENT));
            // Recycled views are expected to carry this tag. A convertView from elsewhere would
            // fail the cast below.
            layoutView.setTag(viewHolder);
            view = layoutView;
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // Bind the device to the item view
        viewHolder.mView.setDevice(getItem(position));

        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        if (getDeviceList().isEmpty()) {
            super.notifyDataSetChanged();
        } else {
            // Get first cell so that we could delegate the measurement to the children view
            View firstCell = getView(0, null, getListView());

            // Resizing is skipped when there is no row or no list view; only the data change is
            // signalled.
            if (firstCell != null && getListView() != null) {
                // Ask the cell view to determine its height
                firstCell.measure(0, 0);
                int itemHeight = firstCell.getMeasuredHeight();

                // Check to see if the number of items on the list would require
                // the list to limit its number of items that would fit on the screen
                if ((-1 != mMaxNumberOfRowItems) && ((getDeviceList().size()) >= Math.ceil(mMaxNumberOfRowItems))) {
                    // Height is a fractional number of rows: 60px rows with a limit of 2.5 give
                    // 150px. The existing params are edited in place.
                    getListView().getLayoutParams().height = (int) (itemHeight * mMaxNumberOfRowItems);
                } else {
                    // Let the list wrap its content to display all elements
                    getListView().getLayoutParams().height = FrameLayout.LayoutParams.WRAP_CONTENT;
                    getListView().getLayoutParams().width = FrameLayout.LayoutParams.MATCH_PARENT;
                }
                getListView().requestLayout();
                super.notifyDataSetChanged();
            } else {
                super.notifyDataSetChanged();
            }
        }
    }

    /**
     * Internal class to hold the item view for reuse
     */
    public class ViewHolder {
        public DeviceListItemView mView;
    }
}
