/*
 * Shows the currently selected device and its state in a card, and forwards disconnect taps to the
 * card controller. Both device and state are read again from the CurrentDeviceModelFactory
 * singleton on every resume, while a device-state event refreshes only the state. The status view
 * is assigned in onViewCreated, so the state event checks it before use.
 */
package tv.belsario.ui.presentations.cards.implementations.deviceCard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import tv.belsario.R;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.ui.presentations.cards.base.BaseFragment;
import tv.belsario.ui.presentations.views.DeviceStatusView;

public class DeviceCardFragment extends BaseFragment<DeviceCardContract.Controller>
        implements DeviceCardContract.View {

    // Views
    public DeviceStatusView mDeviceStatusView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.vzb_fragment_device_card, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mDeviceStatusView = view.findViewById(R.id.deviceCard_device_status);
        // The listener field is initialized during construction, so it is already non-null when it
        // is attached here.
        mDeviceStatusView.setOnDisconnectionButtonClickListener(mDisconnectButtonClickListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reading both values on each resume picks up any device change made while the card was
        // paused.
        mDeviceStatusView.setDevice(CurrentDeviceModelFactory.getInstance().getSelectedDevice());
        mDeviceStatusView.setState(CurrentDeviceModelFactory.getInstance().getSelectedDeviceState());
    }

    /**
     * External Device Channel Events
     */

    @Override
    public void onDeviceStateChanged() {
        // The state event can arrive before onViewCreated has assigned the view; in that case it
        // is ignored and onResume applies the state later.
        if (mDeviceStatusView != null) {
            mDeviceStatusView.setState(CurrentDeviceModelFactory.getInstance().getSelectedDeviceState());
        }
    }

    /**
     * User Event Listeners
     */

    public View.OnClickListener mDisconnectButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With no controller attached, the tap is ignored.
            DeviceCardContract.Controller cardController = getCardController();
            if (cardController != null) {
                cardController.userDidPressDisconnect();
            }
        }
    };
}
