/*
 * Shows a device-picker overlay and routes the user's choice to the presenter. When the view is
 * created it picks notification or live titles from the presenter's params, limits visible rows
 * from a string resource, and fills the list from ServiceRegistry. A click either opens a
 * launch-disabled dialog or goes to the presenter. If the fragment is destroyed with no click, the
 * requested video is handed back to the phone at its saved position.
 */
package tv.belsario.repackaged;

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
import tv.belsario.ui.presentations.views.DeviceListBottomSheetView;
import tv.belsario.ui.presentations.views.DeviceListView;
import tv.belsario.utils.Logger;

public class SmartPlayOverlayFragment extends BasePresenterFragment<DeviceSelectionContract.Presenter> implements DeviceSelectionContract.DeviceSelectionView {
    private final String logTag = getClass().getSimpleName();

    /**
     * Set on any device click, even one stopped by the launch-disabled dialog, so onDestroy hands
     * playback to the phone only while this is still false.
     */
    private boolean deviceSelected = false;

    private tv.belsario.ui.presentations.views.OverlayLayout overlayLayout;
    private DeviceListView deviceListView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.vzb_fragment_device_selection_smart_play_overlay, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        overlayLayout = view.findViewById(R.id.vzb_overlay_layout);
        deviceListView = view.findViewById(R.id.device_list_view);
        DeviceSelectionContract.Presenter presenter = getPresenter();
        // A missing presenter falls through to the live titles.
        if (presenter != null && presenter.getParams().isFromSmartNotification) {
            updateTitlesForNotification();
        } else {
            updateTitlesForLive();
        }

        if (overlayLayout instanceof DeviceListBottomSheetView) {
            ((DeviceListBottomSheetView) overlayLayout).setHelpButtonHeight(0);
        }

        // Stays -1 when the fragment has no context; otherwise the string resource must parse as a
        // float or Float.parseFloat throws NumberFormatException.
        float collapsedDeviceCount = -1;
        if (getContext() != null) {
            collapsedDeviceCount = Float.parseFloat(getContext().getResources().getString(R.string.vzb_device_selection_overlay_collapsed_device_count));
        }
        deviceListView.setMaxNumberOfVisibleRow(collapsedDeviceCount);
        deviceListView.setShowPhoneAsOption(true);
        deviceListView.setOnDeviceClickListener(deviceClickListener);

        refreshDeviceList();
    }

    private void updateTitlesForLive() {
        deviceListView.setTitleText(AppConfig.getInstance().getLiveTitle());
        deviceListView.setSubTitleText(AppConfig.getInstance().getLiveSubTitle());
    }

    private void updateTitlesForNotification() {
        deviceListView.setTitleText(AppConfig.getInstance().getNotificationTitle());
        deviceListView.setSubTitleText(AppConfig.getInstance().getNotificationSubTitle());
    }

    @Override
    public void refreshDeviceList() {
        // Before onViewCreated the list field is null and nothing happens; when the overlay is the
        // bottom sheet the devices go to it rather than to the list view.
        if (deviceListView != null) {
            if (overlayLayout instanceof DeviceListBottomSheetView)
                ((DeviceListBottomSheetView) overlayLayout).setDevices(ServiceRegistry.getInstance().getDeviceList());
            else
                deviceListView.setDevices(ServiceRegistry.getInstance().getDeviceList());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PlayRequestManager.init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();


        // Playback returns to the phone only with no prior click, a current cast session, and a
        // media session on it that has a callback.
        if (!deviceSelected) {
            CastSession castSession = AnalyticsLogger.getSessionManager().getCurrentSession();
            if (castSession != null) {
                if (castSession.getMediaSession() != null && castSession.getMediaSession().getCallback() != null) {
                    playRequestedVideoOnPhone();
                }
            }
        }
    }

    @Override
    public void onDeviceListShown() {
    }

    @Override
    public void onPositionChanged(int position) {
    }

    @Override
    public void onDeviceListHidden() {
    }

    @Override
    public void onError(String error) {
    }

    /**
     * Continues playback of the requested video on the phone, if there is one.
     */
    private void playRequestedVideoOnPhone() {
        RequestedVideo video = PlaybackManager.getInstance().getRequestedVideo();
        // Stops when there is no requested video or it has no media URL, since the phone call
        // needs that URL.
        if (video == null || video.getMediaUrl() == null) {
            Logger.d(logTag, "RequestedVideo is null, nothing to play on phone.");
            return;
        }

        long position = PlaybackManager.getInstance().getPlaybackPosition();
        boolean isPaused = PlaybackManager.getInstance().isPaused();

        PlayRequestManager.setRequestedVideo(video);
        ConnectionStates.State prevConnectionState = CardManager.getInstance().getConnectionMode();
        BelsarioStatus phoneBelsarioStatus = new BelsarioStatus();
        // The status object follows the previous connection mode: code 4 for PHONE_CONNECTED, code
        // 5 for SCREEN_CONNECTED, and the no-argument constructor for any other mode.
        if (prevConnectionState == ConnectionStates.State.PHONE_CONNECTED) {
            phoneBelsarioStatus = new BelsarioStatus(4);
        } else if (prevConnectionState == ConnectionStates.State.SCREEN_CONNECTED) {
            phoneBelsarioStatus = new BelsarioStatus(5);
        }
        Activity currentActivity = AnalyticsLogger.getInstance().getCurrentActivity();

        // Passes the inverse of the paused flag, so a paused video is sent with false along with
        // its saved position.
        BelsarioContext.getInstance().playVideoOnPhone(currentActivity, video.getMediaUrl(), position, !isPaused, phoneBelsarioStatus);
    }

    private DeviceListView.OnDeviceClickListener deviceClickListener = new DeviceListView.OnDeviceClickListener() {
        @Override
        public void onDeviceClick(DeviceInstance deviceInstance) {
            DeviceSelectionContract.Presenter presenter = getPresenter();
            deviceSelected = true;
            // The launch-disabled check is skipped when the clicked device is already the selected
            // one, so reselecting it goes straight to the presenter.
            if (!DeviceInstance.getSelectedDevice().equals(deviceInstance)) {
                try {
                    String mLaunchDisabledErrorMessage = ConfigManager.getInstance().getScreenDeviceConfig(deviceInstance.getInfo().type).mLaunchDisabledErrorMessage;
                    // A non-empty message blocks the selection and shows the dialog; an empty
                    // message, or any exception while reading the config, lets the click continue
                    // to the presenter.
                    if (!mLaunchDisabledErrorMessage.isEmpty()) {
                        showLaunchDisabledDialog(deviceInstance, mLaunchDisabledErrorMessage);
                        return; // to prevent further execution, and avoid presenter.onDeviceSelected
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (presenter != null) {
                presenter.onDeviceSelected(deviceInstance);
            }
        }

        private void showLaunchDisabledDialog(DeviceInstance deviceInstance, String errorMessage) {
            // Titled with the device name, with a single OK button that only dismisses the dialog.
            new AlertDialog.Builder(getContext())
                    .setTitle(deviceInstance.getInfo().name)
                    .setMessage(errorMessage)
                    .setPositiveButton(android.R.string.ok, null).show();
        }

    };

    @Override
    public String getCardName() {
        return "SMART_PLAY_DEVICE_SELECTION_OVERLAY_CARD";
    }
}
