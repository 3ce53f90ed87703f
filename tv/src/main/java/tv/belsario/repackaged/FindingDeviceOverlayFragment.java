/*
 * Overlay card shown while a device is being searched for. When its view is created, it first
 * tells the presenter that the overlay is visible, then fills the header title, subtitle and
 * confirm label from AppConfig. Confirm clicks are forwarded to the presenter. Each presenter call
 * is skipped when getPresenter returns null.
 */
package tv.belsario.repackaged;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import tv.belsario.R;
import tv.belsario.ui.presentations.views.ActionControlsView;
import tv.belsario.ui.presentations.views.FindingDeviceView;
import tv.belsario.ui.presentations.views.HeaderStackView;

public class FindingDeviceOverlayFragment extends BasePresenterFragment<FindingDeviceContract.FindingDevicePresenter> implements FindingDeviceContract.OverlayView {

    protected final String tag = getClass().getSimpleName();

    private FindingDeviceView findingDeviceView;

    /**
     * Handles a confirm click by passing it to the presenter, if one is attached.
     */
    private void onConfirmClicked() {
        FindingDeviceContract.FindingDevicePresenter presenter = getPresenter();
        if (presenter != null) {
            presenter.onConfirmAction();
        }
    }

    private void startDeviceSearch() {
        FindingDeviceContract.FindingDevicePresenter presenter = getPresenter();
        if (presenter != null) {
            presenter.setOverlayVisible(true);
        }
    }

    // Listeners
    private final View.OnClickListener confirmClickListener = view -> onConfirmClicked();

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The presenter is told the overlay is visible before the layout and texts are set up.
        startDeviceSearch();
        setContentLayout(R.layout.vzb_fragment_finding_device_overlay);

        AppConfig appConfig = AppConfig.getInstance();

        // The lookup searches the view passed to this callback.
        findingDeviceView = view.findViewById(R.id.vzb_finding_device_view);

        HeaderStackView headerStackView = findingDeviceView.getHeaderStackView();
        headerStackView.getTitleTextView().setText(appConfig.getFindingDeviceTitle());
        headerStackView.getSubTitleTextView().setText(appConfig.getFindingDeviceSubtitle());

        ActionControlsView actionControlsView = findingDeviceView.getActionControlsView();
        ((TextView) actionControlsView.getConfirmActionButton()).setText(appConfig.getFindingDeviceConfirmText());
        actionControlsView.getConfirmActionButton().setOnClickListener(confirmClickListener);
    }

    @Override
    public String getCardId() {
        // Fixed identifier for this overlay card.
        return "FINDING_DEVICE_OVERLAY_CARD";
    }
}
