/*
 * Shows the finding-device card as an overlay. When its view is created, it tells the controller,
 * sets the overlay content layout, fills the header title, subtitle and confirm button label from
 * UiConfigManager, and wires up the confirm button. A tap on that button goes to the controller as
 * a request to play on the phone. Each call to the controller is skipped while getCardController()
 * returns null.
 */
package tv.belsario.ui.presentations.cards.implementations.findingDeviceCard;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import tv.belsario.R;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.presentations.cards.base.overlay.OverlayFragment;
import tv.belsario.ui.presentations.views.ActionControlsView;
import tv.belsario.ui.presentations.views.FindingDeviceView;
import tv.belsario.ui.presentations.views.HeaderStackView;

public class FindingDeviceCardOverlayFragment extends OverlayFragment<FindingDeviceCardContract.Controller>
        implements FindingDeviceCardContract.View {

    /**
     * Holds the runtime simple name of the concrete class, so a subclass gets its own tag.
     */
    public final String LOG_TAG = this.getClass().getSimpleName();

    /**************************************************************************
     *
     * VIEWS
     *
     **************************************************************************/

    public FindingDeviceView findingDeviceView;

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The controller hears about creation before the content layout is set and before any text
        // is filled in.
        fragmentCreated();

        /**
         * Standard nav view for an overlay fragment
         */
        setContentView(R.layout.vzb_fragment_finding_device_overlay);

        /**
         *
         * Apply UI configuration
         */
        UiConfigManager uiConfigManager = UiConfigManager.getInstance();
        /**
         * Header
         */
        findingDeviceView = view.findViewById(R.id.vzb_finding_device_view);
        // The header and action controls are reached through FindingDeviceView, not looked up by
        // id, so they must exist inside vzb_finding_device_view.
        HeaderStackView headerStackView = findingDeviceView.getHeaderStackView();

        headerStackView.getTitleTextView().setText(
                uiConfigManager.getCardFindingDeviceTitle());

        headerStackView.getSubTitleTextView().setText(
                uiConfigManager.getCardFindingDeviceSubtitle());

        /**
         * Action Controls
         */
        ActionControlsView actionControlsView = findingDeviceView.getActionControlsView();
        ((TextView) actionControlsView.getConfirmActionButton()).setText(
                uiConfigManager.getCardFindingDeviceConfirmActionLabel());

        // The confirm control is cast to TextView above to set its label, so the layout must
        // supply a TextView or a subclass, or the cast throws ClassCastException.
        actionControlsView.getConfirmActionButton().setOnClickListener(playOnPhoneClickListener);
    }

    @Override
    public String getCardName() {
        // This name is fixed and does not change with the subclass, unlike LOG_TAG.
        return "FINDING_DEVICE_OVERLAY_CARD";
    }

    /**************************************************************************
     *
     *  USER INPUT LISTENERS
     *
     **************************************************************************/

    /*
     * User desires to play locally.
     */
    public final View.OnClickListener playOnPhoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            userDidPlayOnPhone();
        }
    };

    /**************************************************************************
     *
     *  USER INPUT DELEGATION
     *
     **************************************************************************/

    /*
     * User desires to play locally.
     */
    public final void userDidPlayOnPhone() {

        FindingDeviceCardContract.Controller controller = getCardController();
        // With no controller attached, the tap is ignored.
        if (controller != null) {
            controller.userDidPlayOnPhone();
        }
    }

    /**************************************************************************
     *
     *  CARD LIFE CYCLE EVENTS TO THE CONTROLLER
     *
     **************************************************************************/
    /*
     * The view has been successfully created.
     */
    public final void fragmentCreated() {

        FindingDeviceCardContract.Controller controller = getCardController();

        if (controller != null) {
            // Always reports true, since this fragment has no failure path for creation.
            controller.fragmentCreated(true);
        }
    }

}
