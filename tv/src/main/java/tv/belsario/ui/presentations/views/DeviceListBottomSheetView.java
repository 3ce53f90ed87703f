package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import java.util.List;

import tv.belsario.model.types.devices.DeviceInstance;

/**
 * A bottom sheet that holds a DeviceListView (placed inside it in XML). Collapsed, it shows the
 * list's header, as many rows as the list allows and the help button's height below them; dragged
 * up, all of it.
 */
public class DeviceListBottomSheetView extends BottomSheetLayout {

    /** The room left under the list for the help button, in pixels; -1: the button's own height. */
    public int mHelpButtonHeight = -1;

    public DeviceListBottomSheetView(Context context) {
        this(context, null);
    }

    public DeviceListBottomSheetView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DeviceListBottomSheetView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mBehavior.setSkipCollapsed(false);
    }

    public void setHelpButtonHeight(int height) {
        mHelpButtonHeight = height;
        updatePeekHeight();
    }

    /**
     * Gives the devices to the list, then fits the collapsed sheet to it.
     */
    public void updateData(List<DeviceInstance> devices) {
        DeviceListView deviceListView = getDeviceListView();
        if (deviceListView == null) {
            return;
        }
        deviceListView.updateData(devices);
        post(new Runnable() {
            @Override
            public void run() {
                updatePeekHeight();
            }
        });
    }

    @Nullable
    public DeviceListView getDeviceListView() {
        for (int i = 0; i < mSheet.getChildCount(); i++) {
            if (mSheet.getChildAt(i) instanceof DeviceListView) {
                return (DeviceListView) mSheet.getChildAt(i);
            }
        }
        return null;
    }

    private void updatePeekHeight() {
        DeviceListView deviceListView = getDeviceListView();
        if (deviceListView == null || deviceListView.getHeight() == 0) {
            return;
        }
        View helpButton = deviceListView.mHelpButton;
        int helpHeight = mHelpButtonHeight >= 0 ? mHelpButtonHeight
                : helpButton.getVisibility() == VISIBLE ? helpButton.getHeight() : 0;
        mBehavior.setPeekHeight(deviceListView.getTop() + deviceListView.mFooterDivider.getBottom() + helpHeight);
    }
}
