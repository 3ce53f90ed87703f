/*
 * Shows the manual app install card for the selected screen device. Creation logs a metrics stage.
 * onViewCreated then fills the header, the television's app-store overlay, the device thumbnail
 * and the close button, using UiConfigManager text and the device from getSelectedDevice(). The
 * title and button label swap device placeholders for the device's type name and friendly name,
 * and the overlay icon depends on the app name found in the screen device config. Pressing the
 * close button asks the controller to dismiss the card.
 */
package tv.belsario.ui.presentations.cards.implementations.manualAppInstall;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.util.HashMap;

import tv.belsario.R;
import tv.belsario.api.BelsarioContext;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.metrics.MetricsEvent;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.sdkutils.UiUtils;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.config.source.UiConfigTextEnricher;
import tv.belsario.ui.presentations.cards.base.BaseFragment;
import tv.belsario.ui.presentations.views.StyleableBelsarioTelevisionView;
import tv.belsario.ui.presentations.views.BelsarioButton;
import tv.belsario.ui.presentations.views.BelsarioImageView;
import tv.belsario.ui.presentations.views.BelsarioTextView;
import tv.belsario.utils.Logger;

public class ManualAppInstallCardFragment extends BaseFragment<ManualAppInstallCardContract.Controller>
                                          implements ManualAppInstallCardContract.View {
 
    /**************************************************************************
     *
     * CONSTANTS
     *
     **************************************************************************/

    public static final String LOG_TAG = "ManualAppInstallCardFragment";

    /**************************************************************************
     *
     * CONSTRUCTION
     *
     **************************************************************************/
    @Override
    public void onCreate(Bundle saveInstanceState) {
        // Logged in onCreate rather than onViewCreated, so a view rebuilt for the same fragment
        // instance does not log the stage again.
        super.onCreate(saveInstanceState);

        /**
         * Measurement
         */
        MetricsAdapter.logStage(MetricsEvent.MANUAL_APP_INSTALL_CARD_SHOWN, 0L, 0L);
    }

    /**************************************************************************
     *
     * VIEWS
     *
     **************************************************************************/

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater
                .inflate(R.layout.vzb_fragment_manual_app_install, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        /**
         *
         * Header
         */
        BelsarioTextView headerTextView = view.findViewById(R.id.vzb_manualAppInstall_headerTextView);
        // The title is read from config and the selected device once, at view creation; nothing
        // here refreshes it if the selection changes later.
        headerTextView.setText(getTitle());
        /*
         * Television with streaming in background
         */
        StyleableBelsarioTelevisionView televisionView = view.findViewById(R.id.vzb_manualAppInstall_televisionView);
        // display the download icon on the television
        televisionView.showAppStoreOverlay(getAppIcon());
        /**
         * Device thumbnail
         */
        BelsarioImageView deviceImageView = view.findViewById(R.id.vzb_manualAppInstall_deviceThumbnail);
        // Without a selected device, the thumbnail keeps whatever image the layout gives it.
        updateDeviceThumbnail(deviceImageView);
        /**
         * Close action
         */
        BelsarioButton closeButton = view.findViewById(R.id.vzb_manualAppInstall_button);
        closeButton.setText(getConfirmActionLabel());
        // The tap is routed to the controller's dismiss callback rather than handled here.
        closeButton.setOnClickListener(mDisconnectButtonClickListener);
    }

    /**************************************************************************
     *
     * '_content'
     *
     **************************************************************************/

    public final String getTitle() {
        // With no selected device, the configured title is returned without placeholder
        // replacement.
        String title = UiConfigManager.getInstance().getCardManualAppInstallTitle();
        DeviceInstance selectedScreen = getSelectedDevice();
        if (selectedScreen != null) {
            UiConfigTextEnricher
                    enricher =
                    new UiConfigTextEnricher(BelsarioContext.getInstance().getApplicationContext());
            HashMap<String, String> replacements = new HashMap<>();
            // Each map key is a placeholder token as written in the config text, paired with a
            // value from the selected device. For a device whose friendly name is Living Room, the
            // <screen_friendly_name> entry maps to Living Room.
            replacements.put("<screen_device_type>", selectedScreen.getDeviceType().getDeviceName());
            replacements.put("<screen_friendly_name>", selectedScreen.mFriendlyName);
            title = enricher.enrichText(title, replacements);
        }
        return title;
    }

    /**
     * Applies the same substitution as getTitle, with the same two tokens, to the confirm button
     * label.
     */
    public final String getConfirmActionLabel() {
        String title = UiConfigManager.getInstance().getCardManualAppInstallConfirmActionLabel();
        DeviceInstance selectedScreen = getSelectedDevice();
        if (selectedScreen != null) {
            UiConfigTextEnricher
                    enricher =
                    new UiConfigTextEnricher(BelsarioContext.getInstance().getApplicationContext());
            HashMap<String, String> replacements = new HashMap<>();
            replacements.put("<screen_device_type>", selectedScreen.getDeviceType().getDeviceName());
            replacements.put("<screen_friendly_name>", selectedScreen.mFriendlyName);
            title = enricher.enrichText(title, replacements);
        }
        return title;
    }

    public final void updateDeviceThumbnail(BelsarioImageView deviceImageView) {
        /*
         * Based on the device type, update the thumbnail
         */
        DeviceInstance selectedScreen = getSelectedDevice();
        if (selectedScreen != null) {
            // UiUtils chooses the drawable resource from the device instance.
            deviceImageView.setImageResource(UiUtils.getDeviceInstanceThumbnailResource(selectedScreen));
        }
    }

    public final Drawable getAppIcon() {
        Drawable appIcon;
        String appName = getAppName();
        // The match ignores case, so belsario or BELSARIO also selects the bundled icon. An empty
        // name, from having no device or from a failed lookup, uses the theme's vzb_appIcon
        // attribute instead.
        if (!TextUtils.isEmpty(appName) && appName.equalsIgnoreCase("Belsario")) {
            // Both branches use getActivity(), so this must run while the fragment is attached, as
            // it is during onViewCreated.
            appIcon = ContextCompat.getDrawable(getActivity(), R.drawable.vzb_ic_vga);
        } else {
            appIcon = UiUtils.resolveDrawableFromAttr(getActivity(), R.attr.vzb_appIcon);
        }
        return appIcon;
    }

    public final String getAppName() {
        // Starts empty so the no-device and exception paths return an empty string rather than
        // null.
        String appName = "";
        DeviceInstance selectedScreen = getSelectedDevice();
        if (selectedScreen != null) {
            try {
                appName = ConfigManager.getInstance().getScreenDeviceConfig(selectedScreen.getDeviceType().mConfigName).mAppName;
            } catch (Exception e) {
                Logger.w(LOG_TAG, e.getLocalizedMessage());
            }
        }
        return  appName;
    }

    /**************************************************************************
     *
     * INPUT EVENT HANDLING
     *
     **************************************************************************/

    public final View.OnClickListener mDisconnectButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ManualAppInstallCardContract.Controller controller = getCardController();
            // If no controller is attached, the tap does nothing.
            if (controller != null) {
                controller.userDidTapDismissButton();
            }
        }
    };

}
