/*
 * Shows the cast-introduction card inside the overlay shell. After the base class builds the
 * overlay, it fills in the title, subtitle and confirm label from UiConfigManager and lists the
 * cached allowed devices. A device tap and the confirm button both route to selectDevice, which
 * hands the chosen device to the card controller. The device list can later be refreshed through
 * onDeviceListUpdated.
 */
package tv.belsario.ui.presentations.cards.implementations.castIntroduction;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

import tv.belsario.R;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.presentations.cards.base.overlay.OverlayFragment;
import tv.belsario.ui.presentations.views.CastIntroductionView;
import tv.belsario.ui.presentations.views.DeviceListView;

public class CastIntroductionCardOverlayFragment extends OverlayFragment<CastIntroductionCardContract.Controller> implements CastIntroductionCardContract.View {

    public CastIntroductionView castIntroductionView;

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // Must run first: the base call finds overlayLayout, and without it setContentView below
        // has nowhere to place the card layout.
        super.onViewCreated(view, savedInstanceState);

        setContentView(R.layout.vzb_fragment_cast_introduction_overlay);

        UiConfigManager uiConfigManager = UiConfigManager.getInstance();

        // Looked up on the fragment's root view only after setContentView, since the card layout
        // is inserted into the overlay there.
        castIntroductionView = view.findViewById(R.id.vzb_castIntroduction_introduction_view);
        castIntroductionView.getHeaderStackView().getTitleTextView().setText(uiConfigManager.getCardCastIntroductionTitle());
        castIntroductionView.getHeaderStackView().getSubTitleTextView().setText(
                uiConfigManager.getCardCastIntroductionSubtitle(),
                TextView.BufferType.SPANNABLE);

        castIntroductionView.getDeviceListView().setOnDeviceClickListener(onDeviceClickListener);
        List<DeviceInstance> allowedDevices = DeviceCache.getInstance().getAllowedDeviceList();
        // Seeds the list from the cache when the view is created; later changes arrive through
        // onDeviceListUpdated.
        onDeviceListUpdated(allowedDevices);

        ((TextView) castIntroductionView.getActionControlsView().getConfirmActionButton()).setText(uiConfigManager.getCardCastIntroductionConfirmActionLabel());
        castIntroductionView.getActionControlsView().getConfirmActionButton().setOnClickListener(castNowClickListener);
    }

    @Override
    public void onDeviceListUpdated(List<DeviceInstance> deviceInstanceList) {
        // Ignores updates that arrive before onViewCreated has found the introduction view.
        if(castIntroductionView != null) {
            castIntroductionView.getDeviceListView().updateData(deviceInstanceList);
        }
    }

    @Override
    public String getCardName() {
        return "CAST_INTRODUCTION_OVERLAY_CARD";
    }

    public final DeviceListView.OnDeviceClickListener onDeviceClickListener = new DeviceListView.OnDeviceClickListener() {
        @Override
        public void onDeviceClicked(DeviceInstance deviceInstance) {
            selectDevice(deviceInstance);
        }
    };

    public final View.OnClickListener castNowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            List<DeviceInstance> allowedDevices = DeviceCache.getInstance().getAllowedDeviceList();

            // Confirm picks the first allowed device in the cache's list order; with no allowed
            // devices the tap does nothing.
            if(!allowedDevices.isEmpty()) {
                DeviceInstance deviceInstance = allowedDevices.get(0);
                selectDevice(deviceInstance);
            }
        }
    };

    @Override
    public final void selectDevice(@NonNull DeviceInstance deviceInstance) {
        // When no controller is attached, the selection is dropped without notice.
        CastIntroductionCardContract.Controller cardController = getCardController();
        if(cardController != null) {
            cardController.onDeviceSelected(deviceInstance);
        }
    }
}
