/*
 * Overlay form of the cast-button device selection card, with the same allowed-device list, tap
 * handling, launch-error dialog and help button, hosted by OverlayFragment under a fixed card
 * name. Unlike the plain card, it starts with the no-devices subtitle, limits the visible rows
 * with a number from a string resource, and fills the list during onViewCreated by invoking its
 * own list-changed handler. Its count-based update ends by pushing the cached allowed list once
 * more, into the overlay layout when that is a DeviceListBottomSheetView and into the list view
 * otherwise. Resume, list and connection events all refresh through updateDeviceList.
 */
package tv.belsario.ui.presentations.cards.implementations.deviceSelection;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tv.belsario.R;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.presentations.cards.base.overlay.OverlayFragment;
import tv.belsario.ui.presentations.views.DeviceListBottomSheetView;
import tv.belsario.ui.presentations.views.DeviceListView;
import tv.belsario.ui.presentations.views.OverlayLayout;
import tv.belsario.utils.Logger;

public class CastButtonDeviceSelectionCardOverlayFragment extends OverlayFragment<DeviceSelectionCardContract.Controller>
        implements DeviceSelectionCardContract.View {

    public static final String LOG_TAG = "CastButtonDeviceSelectionCardOverlayFragment";

    /**
     * Assigned in onViewCreated; null before that, which updateDeviceList checks.
     */
    public DeviceListView mDeviceListView;
    /**
     * The runtime class of this layout decides, at the end of updateUIBasedOnDeviceCount, which
     * view receives the device list.
     */
    public OverlayLayout mOverlayLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The shown-card metric is sent from onCreate, before any view exists.
        super.onCreate(savedInstanceState);

        // send metrics - device-selection-card-shown
        MetricsAdapter.deviceSelectionCardShown();
    }

    @Override
    public String getCardName() {
        // Fixed name reported to the overlay base class for this card.
        return "CAST_ICON_DEVICE_SELECTION_OVERLAY_CARD";
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout
        return inflater.inflate(R.layout.vzb_fragment_device_selection_cast_button_overlay, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both views must be looked up before the update triggered below, since that update reads
        // them.
        mOverlayLayout = view.findViewById(R.id.vzb_overlay_layout);
        mDeviceListView = view.findViewById(R.id.device_list_view);

        // update title and subtitle
        String cardTitle = UiConfigManager.getInstance().getCardCastIconTitle();
        // The no-devices subtitle is only a starting value; the update run below replaces or
        // clears it based on the count.
        String noDevicesSubTitle = UiConfigManager.getInstance().getCardCastIconNoDevicesSubTitle();
        mDeviceListView.setTitleText(cardTitle);
        mDeviceListView.setSubTitleText(noDevicesSubTitle);

        mDeviceListView.setOnDeviceClickListener(mDeviceClickListener);
        // Passes false so the list is not told to offer the phone as an option.
        mDeviceListView.setShowPhoneAsOption(false);

        // how many devices should be visible before collapsed in the view
        float visibleRows = -1.0f;
        // With no context the value stays -1.0f; otherwise the resource must hold a decimal
        // number, since Float.parseFloat throws NumberFormatException on any other text. For
        // example a resource of "2.5" gives 2.5f.
        if (getContext() != null) {
            String visibleRowString = getContext().getResources().getString(R.string.vzb_device_selection_overlay_collapsed_device_count);
            visibleRows = Float.parseFloat(visibleRowString);
        }
        mDeviceListView.setMaxNumberOfVisibleRow(visibleRows);

        // Runs the full refresh now, so the list and texts are filled before onResume;
        // mDeviceListView is already set, so the null check passes.
        onAllowedDeviceListChanged();

        // Because this runs after the count-based update, a true flag shows the button even when
        // devices exist; the refresh in onResume then applies the available-devices rule again.
        boolean shouldShowHelp = UiConfigManager.getInstance().getFlowCastIconShouldShowHelp();
        Logger.v(LOG_TAG, "View created - shouldShowHelp = " + shouldShowHelp);
        if (shouldShowHelp) {
            Button helpButton = mDeviceListView.getHelpButton();
            if (helpButton != null) {
                helpButton.setVisibility(View.VISIBLE);  // set the button visible
                String helpTitle = UiConfigManager.getInstance().getCardCastIconHelpTitle();
                helpButton.setText(helpTitle);
                helpButton.setOnClickListener(helpButtonClickListener);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Logger.v(LOG_TAG, "External signal - onResume deviceCount = " + DeviceCache.getInstance().getAllowedDeviceCount());
        // Refreshes on each resume so changes in the cache while paused are shown.
        updateDeviceList();
    }

    /**
     * Scrolling requests are ignored by this card.
     */
    @Override
    public void smoothScrollToListPosition(int position) {
    }

    /**
     * External Device Channel Events
     */

    @Override
    public void onWifiStatusChanged() {
        // Shows a fixed toast text and does not refresh the list.
        Toast.makeText(getActivity(),"Handle Wifi State changed",Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAllowedDeviceListChanged() {
        Logger.i(LOG_TAG, "External signal - Allowed device list changed with deviceCount = " + DeviceCache.getInstance().getAllowedDeviceCount());
        // Also invoked directly from onViewCreated, so it does a full refresh rather than just
        // handling an event.
        updateDeviceList();
    }

    @Override
    public void onDeviceConnectionStatusChanged() {
        Logger.i(LOG_TAG, "External signal - Device connection status changed with deviceCount = " + DeviceCache.getInstance().getAllowedDeviceCount());
        // A connection-status change is handled the same way as a list change, by a full refresh.
        updateDeviceList();
    }

    /**
     * Helper Methods
     */

    public final void updateDeviceList() {
        // Events can come in before onViewCreated; then nothing is updated.
        if (mDeviceListView != null) {
            mDeviceListView.updateData(DeviceCache.getInstance().getAllowedDeviceList());
            updateUIBasedOnDeviceCount();
        }
    }

    /**
     * Expects mDeviceListView to be set; updateDeviceList, its caller here, checks that first.
     */
    public final void updateUIBasedOnDeviceCount() {
        // For example a count of 0 gives the no-devices title and subtitle with dividers hidden,
        // and a count of 4 gives the regular title and an empty subtitle.
        if (DeviceCache.getInstance().getAllowedDeviceCount() == 0) {
            // no devices discovered - show the no-devices texts and the help button
            String noDevicesTitle = UiConfigManager.getInstance().getCardCastIconNoDevicesTitle();
            String noDevicesSubTitle = UiConfigManager.getInstance().getCardCastIconNoDevicesSubTitle();
            Logger.v(LOG_TAG, "No available devices - noDevicesTitle = " + noDevicesTitle + " noDevicesSubTitle = " + noDevicesSubTitle);

            mDeviceListView.setTitleText(noDevicesTitle);
            mDeviceListView.setSubTitleText(noDevicesSubTitle);
            mDeviceListView.hideHeaderAndFooterDividers();

            // In this branch the help button is only shown again, never hidden.
            boolean shouldShowHelp = UiConfigManager.getInstance().getFlowCastIconShouldShowHelp();
            Logger.v(LOG_TAG, "shouldShowHelp = " + shouldShowHelp);
            if (shouldShowHelp) {
                Button helpButton = mDeviceListView.getHelpButton();
                if (helpButton != null) {
                    helpButton.setVisibility(View.VISIBLE);  // set the button visible
                }
            }
        } else {
            // devices available - show the regular title
            String cardTitle = UiConfigManager.getInstance().getCardCastIconTitle();
            mDeviceListView.setTitleText(cardTitle);
            // The empty subtitle clears the no-devices subtitle set at creation or by an earlier
            // zero-count pass.
            mDeviceListView.setSubTitleText("");
            mDeviceListView.showHeaderAndFooterBasedOnStyles();

            boolean shouldShowHelpOnAvailableDevices = UiConfigManager.getInstance().getFlowCastIconShouldShowHelpOnAvailableDevices();
            Logger.v(LOG_TAG, "shouldShowHelpOnAvailableDevices = " + shouldShowHelpOnAvailableDevices);
            // Here the button is only hidden; with the flag true its current visibility is kept.
            if (!shouldShowHelpOnAvailableDevices) {
                // hide the help button
                Button helpButton = mDeviceListView.getHelpButton();
                if (helpButton != null) {
                    helpButton.setVisibility(View.GONE);
                }
            }
        }

        // update DeviceListBottomSheetView/DeviceListView based on inflate layout
        if (mDeviceListView != null) {
            // When the overlay layout is a bottom sheet, the list goes to it; otherwise the list
            // view is given the allowed list again, read afresh from the cache.
            if (mOverlayLayout instanceof DeviceListBottomSheetView) {
                ((DeviceListBottomSheetView) mOverlayLayout).
                        updateData(DeviceCache.getInstance().getAllowedDeviceList());
            } else {
                mDeviceListView.updateData(DeviceCache.getInstance().getAllowedDeviceList());
            }
        }
    }

    /**
     * User Event Listeners
     */

    public DeviceListView.OnDeviceClickListener mDeviceClickListener = new DeviceListView.OnDeviceClickListener() {
        @Override
        public void onDeviceClicked(DeviceInstance deviceInstance) {

            // The controller is fetched first but used only if the selection goes ahead.
            DeviceSelectionCardContract.Controller cardController = getCardController();

            // The local device skips the config lookup and goes straight to the controller.
            if (!DeviceInstance.getLocalDevice().equals(deviceInstance)) {
                // show an alert dialog to the user stating the errorMessage before starting to launch.
                // If errorMessage of the device launch config is not empty.
                try {
                    // Any exception while looking up the config or reading its message is caught
                    // below and printed, and the tap then falls through to a normal selection.
                    String errorMsg = ConfigManager.getInstance().getScreenDeviceConfig(deviceInstance.getDeviceType().mConfigName).mLaunchDisabledErrorMessage;

                    // A non-empty message shows the dialog and returns, so the controller is not
                    // called.
                    if (!errorMsg.isEmpty()) {
                        showDialog(deviceInstance, errorMsg);
                        return;
                    }
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }

            // With no controller the tap has no effect.
            if (cardController != null) {
                cardController.userDidSelectDevice(deviceInstance);
            }
        }

        // Titled with the device type's name; the OK button has no listener and only dismisses the
        // dialog.
        public final void showDialog(DeviceInstance deviceInstance, String errorMessage) {
            new AlertDialog.Builder(getContext())
                    .setTitle(deviceInstance.getDeviceType().mDeviceName)
                    .setMessage(errorMessage)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    };

    /**
     * Routes taps to onHelpButtonClick with the tapped view's context.
     */
    public View.OnClickListener helpButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view != null) {
                onHelpButtonClick(view.getContext());
            }
        }
    };

    public final void onHelpButtonClick(Context context) {
        // send metrics
        MetricsAdapter.castIconCardHelpTapped();

        // The metric above is sent even with no URL configured; a null or empty URL makes the tap
        // do nothing else.
        String helpUrl = UiConfigManager.getInstance().getCardCastIconHelpURL();
        if (!TextUtils.isEmpty(helpUrl)) {
            Intent browserIntent;
            try {
                browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(helpUrl));
                // Without a context the intent is built but never started.
                if (context != null) {
                    context.startActivity(browserIntent);
                }
            } catch (ActivityNotFoundException ex) {
                // No app could handle the view intent; the failure is only logged.
                Logger.e(LOG_TAG, "Did not find a browser to launch helpURL");
            }
        }
    }
}
