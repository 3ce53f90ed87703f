package tv.belsario.ui.presentations.cards.implementations.deviceSelection.adapters;

import android.content.Context;
import android.widget.ListView;

import androidx.annotation.StyleRes;

import java.util.ArrayList;

import tv.belsario.model.types.devices.DeviceInstance;

/**
 * The classic device list on a tablet screen; DeviceListAdapterV1 sizes the list for the screen.
 */
public class TabletScreenDeviceListAdapter extends DeviceListAdapterV1 {

    public TabletScreenDeviceListAdapter(Context context, ListView listView, ArrayList<DeviceInstance> items, @StyleRes int styleAttrs) {
        super(context, listView, items, styleAttrs);
    }
}
