/*
 * Shows the smart-play device-selection card: the requested video's title, subtitle and image
 * above a DeviceListView that also offers the phone. In onViewCreated the list's heading is chosen
 * from the controller's smart-play options, with the plain heading used when no controller exists.
 * On resume, and whenever the allowed device list or a connection status changes, the list is
 * reloaded from DeviceCache. A click on a screen device first looks up that device type's
 * launch-disabled message; a non-empty message is shown in a dialog instead of selecting the
 * device, and any other click is passed to the controller.
 */
package tv.belsario.ui.presentations.cards.implementations.deviceSelection;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tv.belsario.R;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.core.VideoInfo;
import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.sdkutils.UiUtils;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.presentations.cards.base.BaseFragment;
import tv.belsario.ui.presentations.views.DeviceListView;
import tv.belsario.ui.presentations.views.TitledImageView;

/**
 * Device selection card used when a video has been requested (Smart Play).
 * Shows the video's title, subtitle and image together with the device picker.
 */

public class SmartPlayDeviceSelectionCardFragment extends BaseFragment<DeviceSelectionCardContract.Controller> implements DeviceSelectionCardContract.View {

    //region UI Controls
    public TitledImageView mTitledImageView;
    public DeviceListView mDeviceListView;
    //endregion

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike the classic card this fragment is not set to be retained, so the metric is
        // recorded each time onCreate runs.
        MetricsAdapter.deviceSelectionCardShown();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vzb_fragment_device_selection_smart_play, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        mTitledImageView = (TitledImageView) view.findViewById(R.id.deviceSelection_titledImage);

        mDeviceListView = (DeviceListView) view.findViewById(R.id.vzb_deviceSelection_devicesListView);
        mDeviceListView.setOnDeviceClickListener(mDeviceClickListener);
        mDeviceListView.setShowPhoneAsOption(true);
        // Caps the visible list height at 2.5 rows on phones and 4.5 rows elsewhere.
        mDeviceListView.setMaxNumberOfVisibleRow(UiUtils.isPhone(getActivity()) ? 2.5f : 4.5f);

        DeviceSelectionCardContract.Controller controller = getCardController();

        // Smart-notification wording is used only when a controller exists and its options flag
        // the request as coming from a smart notification; otherwise the standard heading is used.
        if (controller != null) {
            if (controller.getSmartPlayOptions().isFromSmartNotification) {
                setSmartNotificationDeviceSelectionTitleSubTitle();
            } else {
                setDeviceSelectionTitleSubTitle();
            }
        } else {
            setDeviceSelectionTitleSubTitle();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both are refreshed on every resume, so a change made while the card was hidden shows up
        // when it returns.
        updateDeviceList();
        updateVideo();
    }

    @Override
    public void onWifiStatusChanged() {
        Toast.makeText(getActivity(), "Implement on wifi status change", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAllowedDeviceListChanged() {
        updateDeviceList();
    }

    @Override
    public void onDeviceConnectionStatusChanged() {
        updateDeviceList();
    }

    @Override
    public void smoothScrollToListPosition(int position) { }

    public final void setDeviceSelectionTitleSubTitle(){
        mDeviceListView.setTitleText(UiConfigManager.getInstance().getCardSmartPlayTitle());
        mDeviceListView.setSubTitleText(UiConfigManager.getInstance().getCardSmartPlaySubTitle());
    }

    public final void setSmartNotificationDeviceSelectionTitleSubTitle(){
        mDeviceListView.setTitleText(UiConfigManager.getInstance().getCardSmartPlayNotificationTitle());
        mDeviceListView.setSubTitleText(UiConfigManager.getInstance().getCardSmartPlayNotificationSubtitle());
    }

    public final void updateVideo() {

        // Prefer requested video, use current video as FALLBACK only
        VideoInfo requestedVideo = CurrentVideoModel.getInstance().getRequestedVideo();
        VideoInfo currentVideo = CurrentVideoModel.getInstance().getCurrentVideo();
        // Example: with both videos set, the requested title is shown; with neither set, the view
        // is left as it was.
        if (requestedVideo != null) {
            mTitledImageView.setTitle(requestedVideo.getTitle());
            mTitledImageView.setSubTitle(requestedVideo.getSubTitle());
            mTitledImageView.loadImageURL(requestedVideo.getImageURL());
        } else if (currentVideo != null) {
            mTitledImageView.setTitle(currentVideo.getTitle());
            mTitledImageView.setSubTitle(currentVideo.getSubTitle());
            mTitledImageView.loadImageURL(currentVideo.getImageURL());
        }
    }

    public final void updateDeviceList() {
        // Change notifications can arrive before onViewCreated has assigned the list view, and in
        // that case they are ignored.
        if (mDeviceListView != null) {
            mDeviceListView.updateData(DeviceCache.getInstance().getAllowedDeviceList());
        }
    }

    //region Event Listeners
    public DeviceListView.OnDeviceClickListener mDeviceClickListener = new DeviceListView.OnDeviceClickListener() {
        @Override
        public void onDeviceClicked(DeviceInstance deviceInstance) {

            // The controller is read at click time, so a controller attached after the view was
            // built is still used.
            DeviceSelectionCardContract.Controller controller = getCardController();

            // A screen device with a launch-disabled message shows that message instead of being selected
            if (!DeviceInstance.getLocalDevice().equals(deviceInstance)) {
                try {
                    // The lookup goes through the device type's config name; any exception here,
                    // including one from a missing message, is printed and the device is then
                    // selected normally.
                    String alertDialogMessage = ConfigManager.getInstance().getScreenDeviceConfig(deviceInstance.getDeviceType().mConfigName).mLaunchDisabledErrorMessage;
                    // An empty message means launching is allowed, so the click goes on to the
                    // controller.
                    if(!alertDialogMessage.isEmpty()){
                        showDialog(deviceInstance, alertDialogMessage);
                        // Returning here means the controller is never told, so the device stays
                        // unselected.
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (controller != null) {
                controller.userDidSelectDevice(deviceInstance);
            }
        }

        public final void showDialog(DeviceInstance deviceInstance, String alertDialogMessage) {
            // The OK button has no listener, so the dialog only dismisses and no selection
            // follows.
            new AlertDialog.Builder(getContext())
                    .setTitle(deviceInstance.getDeviceType().mDeviceName)
                    .setMessage(alertDialogMessage)
                    .setPositiveButton(android.R.string.ok, null /* No op, just dismiss dialog */)
                    .show();
        }
    };
    //endregion
}
