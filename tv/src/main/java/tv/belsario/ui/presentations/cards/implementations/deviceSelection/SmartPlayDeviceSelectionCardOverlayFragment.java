/*
 * Shows the smart-play device picker as an overlay card, fills its list from the allowed devices
 * in DeviceCache and passes a chosen device to the card controller. onViewCreated must run before
 * the list can be filled: it binds the two views, picks the title pair by whether the controller's
 * smart-play options mark the request as coming from a smart notification, configures the list,
 * then loads data through onAllowedDeviceListChanged. A click sets isDeviceSelected, which
 * onDestroy reads: if the card closes with no pick and the last workflow state still carries a
 * smart-play request with a callback, the requested video is started on the phone instead.
 */
package tv.belsario.ui.presentations.cards.implementations.deviceSelection;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tv.belsario.R;
import tv.belsario.api.BelsarioContext;
import tv.belsario.api.BelsarioStatus;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.core.VideoInfo;
import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.presentations.cards.base.overlay.OverlayFragment;
import tv.belsario.ui.presentations.views.DeviceListBottomSheetView;
import tv.belsario.ui.presentations.views.DeviceListView;
import tv.belsario.ui.presentations.views.OverlayLayout;
import tv.belsario.ui.workflows.states.UIWorkflowState;
import tv.belsario.utils.Logger;

public class SmartPlayDeviceSelectionCardOverlayFragment extends OverlayFragment<DeviceSelectionCardContract.Controller>
        implements DeviceSelectionCardContract.View {

    /**
     * DEBUG
     */
    public final String LOG_TAG = getClass().getSimpleName();

    /**
     * Either a plain overlay or a DeviceListBottomSheetView; the bottom-sheet case changes how
     * data and the help button are handled below.
     */
    public OverlayLayout mOverlayLayout;
    public DeviceListView mDeviceListView;

    /**
     * STATE
     */
    public boolean isDeviceSelected = false;

    public SmartPlayDeviceSelectionCardOverlayFragment() {
        // Required empty public constructor
    }


    /**
     * -----LIFECYCLE-----
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logged once per fragment creation, so a recreated fragment counts as a new showing.
        MetricsAdapter.deviceSelectionCardShown();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.vzb_fragment_device_selection_smart_play_overlay, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mOverlayLayout = view.findViewById(R.id.vzb_overlay_layout);
        mDeviceListView = view.findViewById(R.id.device_list_view);

        // Without a controller there are no smart-play options to inspect, so the default titles
        // are used.
        DeviceSelectionCardContract.Controller myController = getCardController();
        if(myController != null) {
            if(myController.getSmartPlayOptions().isFromSmartNotification) {
                setSmartNotificationDeviceSelectionTitleSubTitle();
            } else {
                setDeviceSelectionTitleSubTitle();
            }
        } else {
            setDeviceSelectionTitleSubTitle();
        }

        if(mOverlayLayout instanceof DeviceListBottomSheetView) {
            ((DeviceListBottomSheetView) mOverlayLayout).setHelpButtonHeight(0);
        }

        // Stays -1 when the fragment has no context; otherwise the row count comes from a string
        // resource, so it can be fractional (for example "2.5" gives 2.5).
        float maxVisibleRowItems = -1;
        if(getContext() != null) {
            String maxVisibleRowItemString = getContext().getResources().getString(R.string.vzb_device_selection_overlay_collapsed_device_count);
            maxVisibleRowItems = Float.parseFloat(maxVisibleRowItemString);
        }
        mDeviceListView.setMaxNumberOfVisibleRow(maxVisibleRowItems);

        // Adds the phone itself as a selectable entry, which the click listener treats as the
        // local device.
        mDeviceListView.setShowPhoneAsOption(true);
        mDeviceListView.setOnDeviceClickListener(mDeviceClickListener);

        // Loads the initial data now that mDeviceListView is bound; earlier calls to this method
        // do nothing.
        onAllowedDeviceListChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        UIWorkflowState uiWorkflowState;
        // The assignment inside the condition only runs when no device was picked, and each later
        // check guards the next getter against null.
        if(!isDeviceSelected && (uiWorkflowState = BelsarioUi.getWorkflowManager().getLastWorkflowState()) != null
                && uiWorkflowState.getSmartPlayRequest() != null
                && uiWorkflowState.getSmartPlayRequest().getCallback() != null
        ) {
            callPlayOnPhoneOnDismiss();
        }
    }


    /**
     * -----LISTENERS-----
     */

    public DeviceListView.OnDeviceClickListener mDeviceClickListener = new DeviceListView.OnDeviceClickListener() {
        @Override
        public void onDeviceClicked(DeviceInstance deviceInstance) {

            DeviceSelectionCardContract.Controller myController = getCardController();
            // Set before the launch check, so a device whose launch is disabled still counts as a
            // pick and onDestroy will not fall back to the phone.
            isDeviceSelected = true;

            // Skip the launch checks for the local (phone) device
            if(!DeviceInstance.getLocalDevice().equals(deviceInstance)) {
                try {
                    // The error message comes from the screen config for this device type; an
                    // empty message means launch is allowed.
                    String launchDisabledErrorMessage = ConfigManager.getInstance().getScreenDeviceConfig(
                            deviceInstance.getDeviceType().mConfigName).mLaunchDisabledErrorMessage;

                    if (!launchDisabledErrorMessage.isEmpty()) {
                        showDialog(deviceInstance, launchDisabledErrorMessage);
                        return;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // If the config lookup threw, the exception is only printed and the selection still
            // goes ahead here.
            if (myController != null) {
                myController.userDidSelectDevice(deviceInstance);
            }
        }

        // Shows the device type's name as the title with the config message; the OK button only
        // closes the dialog.
        public final void showDialog(DeviceInstance deviceInstance, String errorMessage) {
            new AlertDialog.Builder(getContext())
                    .setTitle(deviceInstance.getDeviceType().mDeviceName)
                    .setMessage(errorMessage)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    };


    /**
     * -----VIEW INTERFACE-----
     */

    @Override
    public void onWifiStatusChanged() {

    }

    @Override
    public void onAllowedDeviceListChanged() {
        // Can be called by the controller before onViewCreated, when the views are still null.
        if (mDeviceListView != null) {
            // The bottom sheet takes the data itself rather than the list view directly.
            if(mOverlayLayout instanceof DeviceListBottomSheetView) {
                ((DeviceListBottomSheetView)mOverlayLayout).updateData(DeviceCache.getInstance().getAllowedDeviceList());
            } else {
                mDeviceListView.updateData(DeviceCache.getInstance().getAllowedDeviceList());
            }
        }
    }

    @Override
    public void onDeviceConnectionStatusChanged() {

    }

    @Override
    public void smoothScrollToListPosition(int position) {

    }

    @Override
    public void showError(String error) {

    }

    @Override
    public String getCardName() {
        // Fixed identifier for this card type.
        return "SMART_PLAY_DEVICE_SELECTION_OVERLAY_CARD";
    }

    /**
     * -----UTILITIES-----
     */
    public final void setDeviceSelectionTitleSubTitle() {
        mDeviceListView.setTitleText(UiConfigManager.getInstance().getCardSmartPlayTitle());
        mDeviceListView.setSubTitleText(UiConfigManager.getInstance().getCardSmartPlaySubTitle());
    }

    public final void setSmartNotificationDeviceSelectionTitleSubTitle() {
        mDeviceListView.setTitleText(UiConfigManager.getInstance().getCardSmartPlayNotificationTitle());
        mDeviceListView.setSubTitleText(UiConfigManager.getInstance().getCardSmartPlayNotificationSubtitle());
    }


    /**
     * Falls back to playing the requested video on the phone, reusing the position and autoplay
     * flag stored in CurrentVideoModel.
     */
    public final void callPlayOnPhoneOnDismiss() {

        VideoInfo requestedVideo = CurrentVideoModel.getInstance().getRequestedVideo();

        // Both the video and its app object are needed, since only the app object is handed to
        // playVideoOnPhone.
        if (requestedVideo == null || requestedVideo.getAppVideoObject() == null) {
            Logger.d(LOG_TAG, "RequestedVideo is null, nothing to play on phone.");
            return;
        }

        long embeddedPos = CurrentVideoModel.getInstance().getRequestedVideoPosition();
        // Negated because the model stores the opposite flag.
        boolean isAutoPlay = ! CurrentVideoModel.getInstance().shouldRequestedVideoNotAutoPlay();

        MetricsAdapter.newMobileView(requestedVideo);
        // The status code passed along depends on which device kind was connected when the card
        // closed; any other state keeps the default-constructed status.
        CurrentDeviceModel.DeviceState lastDeviceState = CurrentDeviceModelFactory.getInstance().getSelectedDeviceState();

        BelsarioStatus status = new BelsarioStatus();

        if( lastDeviceState == CurrentDeviceModel.DeviceState.PHONE_CONNECTED) {
            status = new BelsarioStatus(4);
        } else if( lastDeviceState == CurrentDeviceModel.DeviceState.SCREEN_CONNECTED) {
            status = new BelsarioStatus(5);
        }

        // Playback is started from whichever activity is presenting when the card is destroyed.
        Activity activity = BelsarioUi.getStackManager().getPresentingActivity();


        BelsarioContext.getInstance().playVideoOnPhone(activity, requestedVideo.getAppVideoObject(),
                embeddedPos, isAutoPlay, status);



    }
}
