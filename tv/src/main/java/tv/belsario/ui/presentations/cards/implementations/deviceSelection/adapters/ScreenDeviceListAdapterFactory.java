/*
 * Chooses which device list adapter backs a ListView. The CHROMECAST workflow always gets
 * DeviceListAdapterV2, on any screen. Other workflows get a phone or a tablet adapter, chosen by
 * UiUtils.isPhone. All three receive the same arguments unchanged.
 */
package tv.belsario.ui.presentations.cards.implementations.deviceSelection.adapters;

import android.content.Context;
import android.widget.ListView;

import androidx.annotation.StyleRes;

import java.util.ArrayList;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.sdkutils.UiUtils;
import tv.belsario.ui.BelsarioUi;

public class ScreenDeviceListAdapterFactory {

    public static AbstractScreenDeviceListAdapter getAdapter(Context context, ListView listView, ArrayList<DeviceInstance> data, @StyleRes int styleAttrs) {
        boolean isPhone = UiUtils.isPhone(context);
        LayoutsConfig.WorkflowType workflowType = BelsarioUi.getLayoutsConfig().getWorkflowType();

        // With the constant first, a null workflow type does not throw and falls through to the
        // phone or tablet branch.
        if (LayoutsConfig.WorkflowType.CHROMECAST.equals(workflowType)) {
            // Chromecast workflow uses the v2 adapter
            return new DeviceListAdapterV2(context, listView, data, styleAttrs);
        } else {
            // Otherwise continue with the default lists for phone and tablet screen
            if (isPhone)
                return new PhoneScreenDeviceListAdapter(context, listView, data, styleAttrs);
            else
                return new TabletScreenDeviceListAdapter(context, listView, data, styleAttrs);
        }
    }
}
