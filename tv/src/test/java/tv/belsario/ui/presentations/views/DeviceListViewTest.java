/*
 * Gives a device list view two powered-on TV devices plus the phone option. It lays the view out
 * so the list creates its rows, then checks the names shown and the device reported on a tap. The
 * rows list Bedroom before Living Room while the caller's list keeps its order, and the phone
 * comes last. A row tap must report the very instance shown at that position.
 */
package tv.belsario.ui.presentations.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.belsario.R;
import tv.belsario.config.api.ConfigServiceRule;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;

/**
 * The device selection list shows each device (and the phone, where a card offers it) by name, and
 * reports the device of the row tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceListViewTest {

    /**
     * Shared across the class; the per-test setup starts the library through it.
     */
    @ClassRule
    public static final ConfigServiceRule CONFIG_SERVICE = new ConfigServiceRule();

    /** The rows read the selected device from the device model, which the shared context's start makes. */
    @Before
    public void initSharedContext() throws Exception {
        // Runs before every test so the rows can read the selected device.
        CONFIG_SERVICE.startLibrary();
    }

    /**
     * Builds a powered-on device with the given id and name. Model name and type are fixed, so the
     * two test devices differ only in id and name.
     */
    private static DeviceInstance tv(String id, String name) {
        DeviceInstance device = new DeviceInstance();
        device.mBelsarioUniqueDeviceID = id;
        device.mFriendlyName = name;
        device.mModelName = "Roku Ultra";
        device.setDeviceType(DeviceType.ROKU);
        device.setOn();
        return device;
    }

    @Test
    public void listsDevicesAndReportsTheTappedOne() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Belsario);
        DeviceListView view = new DeviceListView(context);
        final List<DeviceInstance> tapped = new ArrayList<>();
        view.setOnDeviceClickListener(new DeviceListView.OnDeviceClickListener() {
            @Override
            public void onDeviceClicked(DeviceInstance deviceInstance) {
                tapped.add(deviceInstance);
            }
        });
        view.setShowPhoneAsOption(true);
        DeviceInstance livingRoom = tv("tv-1", "Living Room");
        DeviceInstance bedroom = tv("tv-2", "Bedroom");
        List<DeviceInstance> devices = Arrays.asList(livingRoom, bedroom);
        view.updateData(devices);
        // A ListView only creates its child rows during layout. The view is therefore measured at
        // exactly 480 wide and at most 800 high before its children are read.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 480, view.getMeasuredHeight());

        ListView list = view.mListView;
        assertEquals(3, list.getChildCount());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each list child is a wrapper group whose first child is the device row.
            DeviceListItemView row = (DeviceListItemView) ((ViewGroup) list.getChildAt(i)).getChildAt(0);
            names.add(row.mDeviceInfoView.mDeviceNameTextView.getText().toString());
        }
        // Bedroom sorts before Living Room, and the phone row, enabled by setShowPhoneAsOption,
        // comes last.
        assertEquals(Arrays.asList("Bedroom", "Living Room", DeviceInstance.getLocalDevice().mFriendlyName), names);
        // The list passed in keeps its order, so the view does not reorder the caller's list in
        // place.
        assertEquals(Arrays.asList(livingRoom, bedroom), devices);

        // Position 1 holds Living Room after sorting. The tap must report that same instance, not
        // the second entry of the input list.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        assertEquals(1, tapped.size());
        assertSame(livingRoom, tapped.get(0));
    }
}
