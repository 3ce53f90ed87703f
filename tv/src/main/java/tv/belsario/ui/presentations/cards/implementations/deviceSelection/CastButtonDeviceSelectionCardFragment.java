/*
 * Lists the allowed devices from DeviceCache for the cast-button flow, with title, help text and
 * help URL taken from UiConfigManager. onResume and the allowed-list and connection-status events
 * all go through updateDeviceList, which pushes the cached list into the view and then switches
 * title, subtitle, dividers and help-button visibility on whether the allowed count is zero. A tap
 * on any device other than the local one first reads that device's launch config; a non-empty
 * disabled-launch message is shown in a dialog and the selection stops there, otherwise the
 * controller receives the device. The help button sends a metric and opens the configured URL in a
 * browser.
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
import tv.belsario.ui.presentations.cards.base.BaseFragment;
import tv.belsario.ui.presentations.views.DeviceListView;
import tv.belsario.utils.Logger;

/**
 * UI presentation for device selection
 * Works with DeviceListView
 */
public class CastButtonDeviceSelectionCardFragment extends BaseFragment<DeviceSelectionCardContract.Controller>
        implements DeviceSelectionCardContract.View {

    public static final String LOG_TAG = "CastButtonDeviceSelectionCardFragment";

    /**
     * Assigned in onViewCreated; it is null before that, which is why updateDeviceList checks it.
     */
    public DeviceListView mDeviceListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The shown-card metric is sent from onCreate, before any view exists.
        super.onCreate(savedInstanceState);

        // send metrics - device-selection-card-shown
        MetricsAdapter.deviceSelectionCardShown();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout
        return inflater.inflate(R.layout.vzb_fragment_device_selection_cast_button, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mDeviceListView = view.findViewById(R.id.vzb_deviceSelection_devicesListView);
        // This title is only the starting value; the count-based update on resume may replace it
        // with the no-devices title.
        String cardTitle = UiConfigManager.getInstance().getCardCastIconTitle();
        mDeviceListView.setTitleText(cardTitle);

        mDeviceListView.setOnDeviceClickListener(mDeviceClickListener);
        // Passes false so the list is not told to offer the phone as an option.
        mDeviceListView.setShowPhoneAsOption(false);

        // The help button is made visible, titled and wired only when this flag is true; when
        // false it keeps the visibility the layout gives it, and it then has no click listener.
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
        // The whole list is rebuilt from the cache rather than patched.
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
        // Events can come in before onViewCreated, when the view field is still null; then nothing
        // is updated.
        if (mDeviceListView != null) {
            mDeviceListView.updateData(DeviceCache.getInstance().getAllowedDeviceList());
            // The data is pushed first and the texts after, so the count-based texts match the
            // list just shown.
            updateUIBasedOnDeviceCount();
        }
    }

    /**
     * Expects mDeviceListView to be set; updateDeviceList, its caller here, checks that before
     * calling.
     */
    public final void updateUIBasedOnDeviceCount() {
        // For example a count of 0 gives the no-devices title and subtitle with dividers hidden,
        // and a count of 3 gives the regular title, an empty subtitle and the style-based header
        // and footer.
        if (DeviceCache.getInstance().getAllowedDeviceCount() == 0) {
            // no devices discovered - show the no-devices texts and the help button
            String noDevicesTitle = UiConfigManager.getInstance().getCardCastIconNoDevicesTitle();
            String noDevicesSubTitle = UiConfigManager.getInstance().getCardCastIconNoDevicesSubTitle();
            Logger.v(LOG_TAG, "No available devices - noDevicesTitle = " + noDevicesTitle + " noDevicesSubTitle = " + noDevicesSubTitle);

            mDeviceListView.setTitleText(noDevicesTitle);
            mDeviceListView.setSubTitleText(noDevicesSubTitle);
            mDeviceListView.hideHeaderAndFooterDividers();

            // In this branch the help button is only ever shown again, never hidden, so a button
            // hidden earlier by the other branch comes back when the count drops to zero and the
            // flag is true.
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
            // The empty subtitle clears any no-devices subtitle left from an earlier zero-count
            // pass.
            mDeviceListView.setSubTitleText("");
            mDeviceListView.showHeaderAndFooterBasedOnStyles();

            boolean shouldShowHelpOnAvailableDevices = UiConfigManager.getInstance().getFlowCastIconShouldShowHelpOnAvailableDevices();
            Logger.v(LOG_TAG, "shouldShowHelpOnAvailableDevices = " + shouldShowHelpOnAvailableDevices);
            // Here the button is only hidden; when the flag is true its current visibility is left
            // unchanged.
            if (!shouldShowHelpOnAvailableDevices) {
                // hide the help button
                Button helpButton = mDeviceListView.getHelpButton();
                if (helpButton != null) {
                    helpButton.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * User Event Listeners
     */

    public DeviceListView.OnDeviceClickListener mDeviceClickListener = new DeviceListView.OnDeviceClickListener() {
        @Override
        public void onDeviceClicked(DeviceInstance deviceInstance) {

            // The controller is fetched before the launch check but used only if the selection
            // goes ahead.
            DeviceSelectionCardContract.Controller cardController = getCardController();

            // The local device skips the config lookup and goes straight to the controller.
            if (!DeviceInstance.getLocalDevice().equals(deviceInstance)) {
                // show an alert dialog to the user stating the errorMessage before starting to launch.
                // If errorMessage of the device launch config is not empty.
                try {
                    // Any exception while looking up the device type's config or reading its
                    // message is caught below and printed, and the tap then falls through to a
                    // normal selection.
                    String errorMsg = ConfigManager.getInstance().getScreenDeviceConfig(deviceInstance.getDeviceType().mConfigName).mLaunchDisabledErrorMessage;

                    // A non-empty message blocks the selection: the dialog is shown and the
                    // controller is not called.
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
     * Routes taps to onHelpButtonClick using the tapped view's own context.
     */
    public View.OnClickListener helpButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view != null) {
                onHelpButtonClick(view.getContext());
            }
        }
    };

    /**
     * Helper methods
     */
    public final void onHelpButtonClick(Context context) {
        // send metrics
        MetricsAdapter.castIconCardHelpTapped();

        // The metric above is sent even when no URL is configured; TextUtils.isEmpty treats null
        // and "" alike, and either makes the tap do nothing else.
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
                // ActivityNotFoundException is raised when no app can handle the view intent; it
                // is only logged.
                Logger.e(LOG_TAG, "Did not find a browser to launch helpURL");
            }
        }
    }
}
