/*
 * Shows a single target device in an overlay and asks the user to install on it. onCreate reports
 * the card as shown to metrics, then onViewCreated fills the SmartInstallView with the device
 * icon, title, subtitle and confirm label, all taken from UiConfigManager. Each text picks a
 * guided variant when the device has no controller or its controller cannot launch the app store.
 * Tapping confirm forwards to the card controller's userDidYes, and every controller access does
 * nothing when no controller is attached.
 */
package tv.belsario.ui.presentations.cards.implementations.smartinstall;

import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.NonNull;

import tv.belsario.R;
import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.config.source.UiConfigTextEnricher;
import tv.belsario.ui.presentations.cards.base.overlay.OverlayFragment;
import tv.belsario.ui.presentations.views.ActionControlsView;
import tv.belsario.ui.presentations.views.DeviceInfoStackView;
import tv.belsario.ui.presentations.views.SmartInstallView;
import tv.belsario.utils.Logger;

public class SmartInstallOverlayFragment
        extends OverlayFragment<SmartInstallCardContract.Controller>
        implements SmartInstallCardContract.View {

    public final String LOG_TAG = getClass().getSimpleName();

    /**
     * Scale factor handed to resizeDeviceIcon in the pre-draw pass set up in onViewCreated.
     */
    public static final float RESIZE_ICON_MULTIPLIER = 2.0F;

    public SmartInstallView smartInstallView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SmartInstallCardContract.Controller cardController = getCardController();
        if (cardController != null) {
            // Metrics are recorded at creation, before any view exists, so a card whose device
            // later turns out to be null is still counted as shown.
            MetricsAdapter.smartInstallCardShown(cardController.getAppInstallDevice());
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setContentView(R.layout.vzb_fragment_smart_install_overlay);

        // Find the view references
        smartInstallView = view.findViewById(R.id.vzb_smartinstall_introduction_view);

        // Update content
        SmartInstallCardContract.Controller cardController = getCardController();
        if (cardController != null) {
            DeviceInstance appInstallDevice = cardController.getAppInstallDevice();
            // Without a device there is nothing to show; returning here leaves the layout with its
            // default content and no confirm listener attached.
            if (appInstallDevice == null) {
                Logger.e(LOG_TAG, "The installed device is not valid.");
                return;
            }

            DeviceInfoStackView deviceInfoStackView = smartInstallView.getDeviceInfoStackView();

            // Update the device icon
            deviceInfoStackView.getDeviceInfoView().setDevice(appInstallDevice);
            // The icon is resized just before the first draw, once the view has been measured; the
            // listener removes itself so the resize runs only once, and returning true lets that
            // draw proceed.
            smartInstallView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    smartInstallView.getViewTreeObserver().removeOnPreDrawListener(this);
                    smartInstallView.getDeviceInfoStackView().getDeviceInfoView().resizeDeviceIcon(RESIZE_ICON_MULTIPLIER);
                    return true;
                }
            });

            String title = getTitle(appInstallDevice);
            deviceInfoStackView.getHeaderStackView().setTitleTextView(title);

            String subtitle = getSubtitle(appInstallDevice);
            deviceInfoStackView.getHeaderStackView().setSubTitleTextView(subtitle);

            // Set up the confirm action button
            ActionControlsView actionControlsView = smartInstallView.getActionControlsView();
            ((TextView) actionControlsView.getConfirmActionButton()).setText(getConfirmActionLabel(appInstallDevice));
            actionControlsView.getConfirmActionButton().setOnClickListener(installNowClickListener);
        }
    }

    public final View.OnClickListener installNowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            userDidYes();
        }
    };

    @Override
    public String getCardName() {
        return "SMART_INSTALL_OVERLAY_CARD";
    }

    /**
     * Starts from the normal title and switches to the guided one when mDeviceController is null
     * or reports it cannot launch the app store, then passes the chosen text and the device
     * through UiConfigTextEnricher.
     */
    public final String getTitle(DeviceInstance appInstallDevice) {
        UiConfigManager uiConfigManager = UiConfigManager.getInstance();
        UiConfigTextEnricher enricher = new UiConfigTextEnricher(getContext());
        String title = uiConfigManager.getCardSmartInstallTitle();
        if (appInstallDevice.mDeviceController == null || !appInstallDevice.mDeviceController.canLaunchAppStore()) {
            title = uiConfigManager.getCardSmartInstallGuidedTitle();
        }

        return enricher.enrichText(title, appInstallDevice);
    }

    public final String getSubtitle(DeviceInstance appInstallDevice) {
        UiConfigManager uiConfigManager = UiConfigManager.getInstance();
        UiConfigTextEnricher enricher = new UiConfigTextEnricher(getContext());

        // The normal subtitle is converted with toString, whereas the guided subtitle is used as
        // returned; both then go through the same enricher.
        String subtitle = uiConfigManager.getCardSmartInstallSubtitle().toString();
        if(appInstallDevice.mDeviceController == null || !appInstallDevice.mDeviceController.canLaunchAppStore()) {
            subtitle = uiConfigManager.getCardSmartInstallGuidedSubtitle();
        }

        return enricher.enrichText(subtitle, appInstallDevice);
    }

    /**
     * Same guided-versus-normal rule as the title, but the label is returned without text
     * enrichment.
     */
    public final String getConfirmActionLabel(DeviceInstance appInstallDevice) {
        UiConfigManager uiConfigManager = UiConfigManager.getInstance();
        String actionLabel = uiConfigManager.getCardSmartInstallConfirmActionLabel();
        if (appInstallDevice.mDeviceController == null || !appInstallDevice.mDeviceController.canLaunchAppStore()) {
            actionLabel = uiConfigManager.getCardSmartInstallGuidedConfirmActionLabel();
        }

        return actionLabel;
    }

    /**
     * Shared by installNowClickListener; with no controller attached the tap is ignored.
     */
    public final void userDidYes() {
        SmartInstallCardContract.Controller cardController = getCardController();
        if (cardController != null) {
            cardController.userDidYes();
        }
    }

}
