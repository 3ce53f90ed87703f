package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import tv.belsario.R;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.presentations.cards.implementations.deviceSelection.adapters.AbstractScreenDeviceListAdapter;
import tv.belsario.ui.presentations.cards.implementations.deviceSelection.adapters.DeviceListAdapterV2;

/**
 * A device selection list: a title and subtitle, the devices (one DeviceListItemView row each,
 * between two dividers), and a help button that stays hidden until a card shows it. A tap on a row
 * reports that row's device.
 */
public class DeviceListView extends LinearLayout {

    public interface OnDeviceClickListener {
        void onDeviceClicked(DeviceInstance deviceInstance);
    }

    public final HeaderStackView mHeaderStackView;
    public final View mHeaderDivider;
    public final ListView mListView;
    public final View mFooterDivider;
    public final BelsarioButton mHelpButton;

    public AbstractScreenDeviceListAdapter mAdapter;
    public OnDeviceClickListener mOnDeviceClickListener;
    public boolean mShowPhoneAsOption;
    public float mMaxNumberOfVisibleRows = AbstractScreenDeviceListAdapter.UNSPECIFIED;

    public DeviceListView(Context context) {
        this(context, null);
    }

    public DeviceListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DeviceListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);

        mHeaderStackView = new HeaderStackView(context);
        addView(mHeaderStackView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mHeaderDivider = addDivider();

        mListView = new ListView(context);
        addView(mListView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DeviceInstance device = mAdapter.getItem(position);
                if (device != null && mOnDeviceClickListener != null) {
                    mOnDeviceClickListener.onDeviceClicked(device);
                }
            }
        });

        mFooterDivider = addDivider();
        mHelpButton = new BelsarioButton(context);
        mHelpButton.setVisibility(GONE);
        addView(mHelpButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private View addDivider() {
        View divider = new View(getContext());
        divider.setBackgroundColor(Color.argb(31, 0, 0, 0));
        addView(divider, new LayoutParams(LayoutParams.MATCH_PARENT, Math.max(1, Math.round(getResources().getDisplayMetrics().density))));
        return divider;
    }

    /**
     * Shows these devices (and the phone, when it is an option), the selected one first. The list
     * given is not changed.
     */
    public void updateData(List<DeviceInstance> devices) {
        ArrayList<DeviceInstance> rows = new ArrayList<>(devices);
        DeviceInstance phone = DeviceInstance.getLocalDevice();
        if (mShowPhoneAsOption && !rows.contains(phone)) {
            rows.add(phone);
        }
        if (mAdapter == null) {
            mAdapter = new DeviceListAdapterV2(getContext(), mListView, rows, R.style.Widget_Belsario_DeviceInfoView);
            mListView.setAdapter(mAdapter);
            mAdapter.setMaxNumberOfVisibleRowItems(mMaxNumberOfVisibleRows);
        } else {
            mAdapter.updateDeviceList(rows);
        }
    }

    public void setOnDeviceClickListener(OnDeviceClickListener listener) {
        mOnDeviceClickListener = listener;
    }

    /**
     * Whether the phone itself is listed, as the device to play on locally; applies from the next
     * updateData.
     */
    public void setShowPhoneAsOption(boolean showPhoneAsOption) {
        mShowPhoneAsOption = showPhoneAsOption;
    }

    /**
     * The list is as tall as this many rows (3.5: three and a half, hinting that it scrolls) once
     * it holds that many devices; AbstractScreenDeviceListAdapter.UNSPECIFIED lets it grow.
     */
    public void setMaxNumberOfVisibleRow(float rows) {
        mMaxNumberOfVisibleRows = rows;
        if (mAdapter != null) {
            mAdapter.setMaxNumberOfVisibleRowItems(rows);
        }
    }

    /**
     * In a smart install card the list sits under the card's own header: it shows neither its
     * title nor a help button.
     */
    public void setSmartInstallMode(boolean smartInstallMode) {
        mHeaderStackView.setVisibility(smartInstallMode ? GONE : VISIBLE);
        if (smartInstallMode) {
            mHelpButton.setVisibility(GONE);
        }
    }

    public void setTitleText(String title) {
        mHeaderStackView.setTitleTextView(title);
    }

    public void setSubTitleText(String subTitle) {
        mHeaderStackView.setSubTitleTextView(subTitle);
    }

    public Button getHelpButton() {
        return mHelpButton;
    }

    public void hideHeaderAndFooterDividers() {
        mHeaderDivider.setVisibility(GONE);
        mFooterDivider.setVisibility(GONE);
    }

    public void showHeaderAndFooterBasedOnStyles() {
        mHeaderDivider.setVisibility(VISIBLE);
        mFooterDivider.setVisibility(VISIBLE);
    }
}
