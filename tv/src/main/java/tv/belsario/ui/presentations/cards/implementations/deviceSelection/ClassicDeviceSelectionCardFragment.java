/*
 * Presents the classic device-selection card: a television preview with connection status and
 * video title, a list of allowed screen devices, a "this phone" option, a scanning indicator and a
 * no-devices error panel. Lifecycle callbacks and the contract's change notifications (Wi-Fi,
 * allowed device list, connection status) all lead into the same update helpers. Those helpers
 * read shared singletons such as DeviceCache, CurrentDeviceModelFactory, CurrentVideoModel and
 * UserSession on every call. Taps, the scanning timeout and the error button are passed to the
 * controller, which has no effect until setController has supplied one. The deep-link cold-start
 * flag in UserSession decides whether the scanning view replaces the list and whether the
 * no-devices panel is held back.
 */
package tv.belsario.ui.presentations.cards.implementations.deviceSelection;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import tv.belsario.R;
import tv.belsario.core.VideoInfo;
import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.discovery.manager.DiscoveryManager;
import tv.belsario.model.session.UserSession;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.sdkutils.UiUtils;
import tv.belsario.ui.presentations.cards.base.BaseFragment;
import tv.belsario.ui.presentations.cards.implementations.deviceSelection.adapters.AbstractScreenDeviceListAdapter;
import tv.belsario.ui.presentations.cards.implementations.deviceSelection.adapters.ScreenDeviceListAdapterFactory;
import tv.belsario.ui.presentations.views.AbstractTelevisionView;
import tv.belsario.ui.presentations.views.BelsarioDeviceListScanningView;
import tv.belsario.ui.presentations.views.BelsarioDeviceSelectionErrorView;
import tv.belsario.ui.presentations.views.BelsarioDeviceSelectionPhoneView;
import tv.belsario.ui.presentations.views.BelsarioTVBundle;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Device selection card with a television view, a list of screen devices and the phone as an option.
 */

public class ClassicDeviceSelectionCardFragment extends BaseFragment<DeviceSelectionCardContract.Controller> implements DeviceSelectionCardContract.View {

    public static final String LOG_TAG = "ClassicDeviceSelectionCardFragment";

    /**
     * Handed to the scanning view's show() during a deep-link cold start; that view decides what
     * unit the value is in.
     */
    public static final int DEEP_LINK_SCAN_TIMEOUT = 4;

    // UI Controls
    public ViewGroup mTopLayout;
    public TextView mConnectionStatusTextView;
    public AbstractTelevisionView mTelevisionView;
    public TextView mVideoTitleTextView;

    public ViewGroup mBottomLayout;
    public ListView mScreenDeviceListView;
    public AbstractScreenDeviceListAdapter mScreenDeviceListAdapter;

    public BelsarioDeviceSelectionPhoneView mPhoneView;

    public BelsarioDeviceListScanningView mScreenDeviceScanningView;
    public BelsarioDeviceSelectionErrorView mNoDevicesView;

    /**
     * Written by the scroll listener and read by the item click listener, so that a click arriving
     * while the list is moving is ignored.
     */
    public boolean mIsScrolling;

    /**
     * Null until setController runs, which is why every listener and onDestroy check it before
     * use.
     */
    public DeviceSelectionCardContract.Controller mController;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Keeps this fragment instance, and with it mController, across configuration changes; the
        // view fields are reassigned in onViewCreated each time the view is rebuilt.
        setRetainInstance(true);

        // Because the instance is retained, this metric is recorded once per fragment instance
        // rather than once per rotation.
        MetricsAdapter.deviceSelectionCardShown();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vzb_fragment_device_selection, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Instruction View
        mTopLayout = (ViewGroup) view.findViewById(R.id.vzb_deviceSelection_contentGroup);
        mConnectionStatusTextView = (TextView) view.findViewById(R.id.vzb_deviceSelection_instructionTextView);
        mTelevisionView = (AbstractTelevisionView) view.findViewById(R.id.vzb_deviceSelection_televisionView);
        mVideoTitleTextView = (TextView) view.findViewById(R.id.vzb_deviceSelection_videoTitleTextView);

        // Device List View - Screen devices + Phone device
        mBottomLayout = (ViewGroup) view.findViewById(R.id.vzb_deviceSelection_devicesGroup);
        mScreenDeviceListView = (ListView) view.findViewById(R.id.vzb_deviceSelection_devicesListView);
        // The adapter starts with the allowed list as it is now; updateViewForDevices later
        // replaces it with a fresh read from the cache.
        mScreenDeviceListAdapter = ScreenDeviceListAdapterFactory.getAdapter(getActivity(), mScreenDeviceListView, getDevicesList(), R.style.Widget_Belsario_DeviceInfoView);
        mScreenDeviceListView.setAdapter(mScreenDeviceListAdapter);
        mScreenDeviceListView.setOnItemClickListener(mDeviceListItemClickListener);
        mScreenDeviceListView.setOnScrollListener(mDeviceListItemScrollListener);

        mPhoneView = (BelsarioDeviceSelectionPhoneView) view.findViewById(R.id.vzb_deviceSelection_thisPhoneView);
        mPhoneView.setOnClickListener(mOnPhoneClickedListener);

        // Scanning view
        mScreenDeviceScanningView = (BelsarioDeviceListScanningView) view.findViewById(R.id.vzb_deviceSelection_scanningForDevicesView);
        mScreenDeviceScanningView.setTimeoutOnFinishedRunnable(mScanningViewTimeoutRunnable);

        // No Devices View
        mNoDevicesView = (BelsarioDeviceSelectionErrorView) view.findViewById(R.id.vzb_deviceSelectionError_rootView);
        mNoDevicesView.setOnButtonClickListener(mOnNoDevicesClickListener);

        // Runs here rather than in onResume, so the choice between the list and the scanning view
        // is made as soon as the view exists.
        updateScanningView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the UI as shown on every resume; the matching hidden call is made in onDestroy,
        // not in onPause.
        DiscoveryManager.getInstance().onBelsarioUIShown();
        updateViewForDevices();
        updateViewForVideo();
        displayNoDevicesViewIfRequired();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DiscoveryManager.getInstance().onBelsarioUIHidden();
        if (mController != null) {
            // Lets the controller react to the card going away; nothing is sent if no controller
            // was ever set.
            mController.cardWasDismissed(this);
        }
    }

    @Override
    public void setController(DeviceSelectionCardContract.Controller controller) {
        this.mController = controller;
    }

    @Override
    public void onWifiStatusChanged() {
        updateViewForDevices();
        displayNoDevicesViewIfRequired();
    }

    @Override
    public void onAllowedDeviceListChanged() {
        // updateScanningView runs first, so if it clears the cold-start flag,
        // displayNoDevicesViewIfRequired already reads the cleared value.
        updateScanningView();
        displayNoDevicesViewIfRequired();
        updateViewForDevices();
    }

    @Override
    public void onDeviceConnectionStatusChanged() {
        updateViewForDevices();
    }

    @Override
    public void smoothScrollToListPosition(int position) {
        // The list view is only assigned in onViewCreated, so a call made before that does
        // nothing.
        if (mScreenDeviceListView != null) {
            mScreenDeviceListView.smoothScrollToPosition(position);
        }
    }

    // Helper Methods - UI Updates
    public final void updateViewForVideo() {

        // On tablets the layout must supply a BelsarioTVBundle here, or this cast throws
        // ClassCastException.
        if (UiUtils.isTablet(getActivity())) {
            ((BelsarioTVBundle) mTelevisionView).setPhoneIcon(R.attr.vzb_appIcon);
        }

        // Update video info
        VideoInfo videoInfo = CurrentVideoModel.getInstance().getCurrentVideo();

        // If no video is playing, then use the requested video
        if (videoInfo == null) {
            videoInfo = CurrentVideoModel.getInstance().getRequestedVideo();
        }

        // If there is no video, then don't display anything
        if (videoInfo == null) {
            mVideoTitleTextView.setVisibility(View.GONE);
            return;
        }

        // Now we have a video

        String posterImageURL = videoInfo.getImageURL();
        // The Belsario icon is overlaid only when the loader reports true. A failure is only logged,
        // and the title below is still shown.
        mTelevisionView.setTelevisionPosterImage(posterImageURL, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean obj) {
                if (obj == true) {
                    mTelevisionView.setBelsarioIconAsOverlay();
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.e(LOG_TAG, "Error setting poster image: " + error.getMessage());
            }
        });

        mVideoTitleTextView.setVisibility(View.VISIBLE);
        mVideoTitleTextView.setText(videoInfo.getTitle());
    }

    public final void updateViewForDevices() {
        // Fragment may not be attached to an activity
        if (getActivity() == null)
            return;

        updateTelevisionView();
        updatePhoneView();

        mScreenDeviceListAdapter.updateDeviceList(getDevicesList());
    }

    public final void updateTelevisionView() {
        // Maps the selected device's connection state to a television view state and an
        // instruction line; any state not listed keeps DEFAULT and the generic prompt.
        CurrentDeviceModel.DeviceState deviceState = CurrentDeviceModelFactory.getInstance().getSelectedDeviceState();
        AbstractTelevisionView.State state = AbstractTelevisionView.State.DEFAULT;

        // The generic prompt uses phone wording when UiUtils.isPhone is true and tablet wording
        // otherwise.
        String instructions = String.valueOf(UiUtils.isPhone(getActivity()) ? getResources().getText(R.string.vzb_device_selection_watch_on_tv_or_phone) : getResources().getText(R.string.vzb_device_selection_watch_on_tv_or_tablet));

        switch (deviceState) {
            case SCREEN_POWER_ON_STARTED:
                state = AbstractTelevisionView.State.POWERING_ON_DEVICE;
                // Power-on names the pre-selected device, while every later state names the
                // selected device.
                instructions = String.format("Powering on %s", getPreSelectedDevice().getDeviceType().mDeviceName);
                break;
            case SCREEN_CONNECTION_STARTED:
                state = AbstractTelevisionView.State.CONNECTING_TO_DEVICE;
                instructions = String.format("Connecting to %s", getSelectedDevice().getDeviceType().mDeviceName);
                break;
            // These four states share one branch: for example SCREEN_PAIRING_STARTED shows
            // CONNECTING_TO_DEVICE with "Launching app on" followed by the device name.
            case SCREEN_SELECTED:
            case SCREEN_PAIRING_STARTED:
            case SCREEN_INSTALL_STARTED:
            case SCREEN_APP_LAUNCH_STARTED:
                state = AbstractTelevisionView.State.CONNECTING_TO_DEVICE;
                instructions = String.format("Launching app on %s", getSelectedDevice().getDeviceType().mDeviceName);
                break;
            case SCREEN_CONNECTED:
                state = AbstractTelevisionView.State.CONNECTED;
                instructions = String.format("Connected to %s", getSelectedDevice().getDeviceType().mDeviceName);
                break;
            default:
                break;
        }

        mTelevisionView.setUiState(state);
        mConnectionStatusTextView.setText(instructions);
    }

    public final void updatePhoneView() {
        // The phone option is checked exactly when the local device is the selected one, so it is
        // cleared again when a screen device is chosen.
        if (CurrentDeviceModelFactory.getInstance().isLocalDeviceSelected()) {
            mPhoneView.setChecked(true);
        } else {
            mPhoneView.setChecked(false);
        }
    }

    public final void displayNoDevicesViewIfRequired() {
        // When deep link cold start is in progress, it does not matter if devices are found or not
        boolean coldStart = UserSession.getInstance().mDeepLinkColdStartFlag;

        // Example: an allowed count of 0 with the flag false shows the error panel and hides both
        // groups; a count of 0 with the flag true keeps the normal layout so the scanning view
        // stays visible.
        if (DeviceCache.getInstance().getAllowedDeviceCount() <= 0 && coldStart != true) {
            mNoDevicesView.setVisibility(View.VISIBLE);
            mTopLayout.setVisibility(View.GONE);
            mBottomLayout.setVisibility(View.GONE);
        } else {
            mNoDevicesView.setVisibility(View.GONE);
            mTopLayout.setVisibility(View.VISIBLE);
            mBottomLayout.setVisibility(View.VISIBLE);
        }
    }

    public final void updateScanningView() {

        boolean coldStart = UserSession.getInstance().mDeepLinkColdStartFlag;
        boolean deviceListFound = DeviceCache.getInstance().getAllowedDeviceList().isEmpty() != true;

        Logger.d(LOG_TAG, String.format("updateScanningView() %s && %s", coldStart, deviceListFound));

        // Only a cold start with an empty allowed list hides the list and starts the scanning
        // view; when it finishes, mScanningViewTimeoutRunnable runs.
        if (coldStart == true && deviceListFound == false) {
            mScreenDeviceListView.setVisibility(View.GONE);
            mScreenDeviceScanningView.show(DEEP_LINK_SCAN_TIMEOUT);
        } else {
            mScreenDeviceListView.setVisibility(View.VISIBLE);
            mScreenDeviceScanningView.hide();
            // Clearing the flag here means that once devices appear, or outside a cold start,
            // later calls never show the scanning view again and the no-devices panel is free to
            // appear.
            UserSession.getInstance().mDeepLinkColdStartFlag = false;
        }
    }

    public final ArrayList<DeviceInstance> getDevicesList() {
        // One source is used both to seed the adapter and to refresh it, so the list always
        // mirrors the cache's allowed devices.
        return DeviceCache.getInstance().getAllowedDeviceList();
    }

    //region Listeners
    public AdapterView.OnItemClickListener mDeviceListItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

            // Flag to see if user has tapped a device or scrolling is in progress
            if (mIsScrolling != true) {
                // The adapter holds DeviceInstance items, so the item at the tapped position can
                // be cast directly.
                DeviceInstance deviceInfo = (DeviceInstance) parent.getItemAtPosition(pos);
                if (mController != null) {
                    mController.userDidSelectDevice(deviceInfo);
                }
            }
        }
    };

    public AbsListView.OnScrollListener mDeviceListItemScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Any state other than idle, whether a touch scroll or a fling, counts as scrolling.
            mIsScrolling = scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            mIsScrolling = false;
        }
    };

    public View.OnClickListener mOnPhoneClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mController != null) {
                // The phone option selects the local device through the same controller call used
                // for list items.
                mController.userDidSelectDevice(DeviceInstance.getLocalDevice());
            }
        }
    };

    public Runnable mScanningViewTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Clearing the flag ends the cold-start mode before the local device is chosen as the
            // fallback target when no screen device was found in time.
            UserSession.getInstance().mDeepLinkColdStartFlag = false;
            if (mController != null) {
                mController.userDidSelectDevice(DeviceInstance.getLocalDevice());
            }
        }
    };

    public View.OnClickListener mOnNoDevicesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mController != null) {
                // The error panel's button only reports the acknowledgement; what happens next is
                // up to the controller.
                mController.userAcknowledgedTroubleShootingView();
            }
        }
    };
    //endregion
}
