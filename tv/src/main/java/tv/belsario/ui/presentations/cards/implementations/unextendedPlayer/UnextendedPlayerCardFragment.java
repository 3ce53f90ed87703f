/*
 * Compact player card that shows the current video's title, subtitle and image and the selected
 * device's status, with an extend button overlaid on the image. The card pulls its data from the
 * shared CurrentDeviceModelFactory and CurrentVideoModel singletons. onResume and the two contract
 * callbacks each call the set helpers, which read the models and write to the views. Both buttons
 * forward clicks to the controller returned by getCardController, and skip the call when that is
 * null.
 */
package tv.belsario.ui.presentations.cards.implementations.unextendedPlayer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import tv.belsario.R;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.presentations.cards.base.BaseFragment;
import tv.belsario.ui.presentations.views.DeviceStatusView;
import tv.belsario.ui.presentations.views.TitledImageView;
import tv.belsario.ui.presentations.views.BelsarioImageButton;

public class UnextendedPlayerCardFragment extends BaseFragment<UnextendedPlayerCardContract.Controller> implements UnextendedPlayerCardContract.View {

    // UI elements
    public TitledImageView mTitledImageView;
    public BelsarioImageButton mExtendButton;
    public DeviceStatusView mDeviceStatusView;

    /**
     * Remembers the requested visibility of the extend button, so hideExtendButton can be called
     * before the view exists; onViewCreated applies it when it builds the button.
     */
    public boolean mShowExtendButton;

    public UnextendedPlayerCardFragment() {
        mShowExtendButton = true;
    }

    //
    // Fragment Lifecycle
    //

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.vzb_fragment_unextended_player_card, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The extend button is built in code with its theme style attribute and handed to the
        // titled image, which places it over the image's bottom-right corner.
        mExtendButton = new BelsarioImageButton(getActivity(), null, R.attr.vzb_playerExtendButtonStyle);
        mExtendButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.vzb_ic_extend));
        mExtendButton.setOnClickListener(mOnExtendButtonClicked);
        mExtendButton.setContentDescription(getResources().getString(R.string.vzb_accessibility_player_controls_button));
        mExtendButton.setVisibility(mShowExtendButton ? View.VISIBLE : View.GONE);

        mTitledImageView = (TitledImageView) view.findViewById(R.id.unextendedPlayer_titledImage);
        mTitledImageView.stackViewOnImageBottomRight(mExtendButton);

        mDeviceStatusView = (DeviceStatusView) view.findViewById(R.id.unextendedPlayer_device_status);
        mDeviceStatusView.setOnDisconnectionButtonClickListener(mOnDisconnectButtonClicked);
        mDeviceStatusView.showAudioController(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reading every model on resume shows any change made while the fragment was not
        // visible, since these helpers are how model values reach the views.
        setCurrentDevice();
        setCurrentDeviceState();
        setCurrentVideo();
    }

    //
    //
    // UnextendedPlayerCardContract.View
    //
    //

    @Override
    public void onSelectedDeviceStateChanged() {
        setCurrentDevice();
        setCurrentDeviceState();
    }

    @Override
    public void onVideoInfoUpdated() {
        setCurrentVideo();
    }

    /**
     * Clears the flag as well as hiding the button, so a call made before onViewCreated still
     * takes effect when the button is later created.
     */
    public void hideExtendButton() {
        mShowExtendButton = false;
        if (mExtendButton != null) {
            mExtendButton.setVisibility(View.GONE);
        }
    }

    //
    //
    // Helpers
    //
    //

    public final void setCurrentDevice() {
        DeviceInstance selectedDevice = CurrentDeviceModelFactory.getInstance().getSelectedDevice();
        // The null guard makes a state callback that arrives before onViewCreated a no-op;
        // onResume fills the view in afterwards.
        if (mDeviceStatusView != null) mDeviceStatusView.setDevice(selectedDevice);
    }

    public final void setCurrentDeviceState() {
        CurrentDeviceModel.DeviceState selectedDeviceState = CurrentDeviceModelFactory.getInstance().getSelectedDeviceState();
        if (mDeviceStatusView != null) mDeviceStatusView.setState(selectedDeviceState);
    }

    public final void setCurrentVideo() {
        VideoInfo currentVideo = CurrentVideoModel.getInstance().getCurrentVideo();
        // With no current video the previous title, subtitle and image stay as they were; only the
        // playing flag below changes.
        if (currentVideo != null && mTitledImageView != null) {
            mTitledImageView.setTitle(currentVideo.getTitle());
            mTitledImageView.setSubTitle(currentVideo.getSubTitle());
            mTitledImageView.loadImageURL(currentVideo.getImageURL());
        }
        // The playing flag follows only whether a video exists, so null gives false even when the
        // titled image view is absent.
        if (mDeviceStatusView != null) mDeviceStatusView.setIsPlayingVideo(currentVideo != null);
    }

    //
    //
    // User actions
    //
    //

    public View.OnClickListener mOnExtendButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            UnextendedPlayerCardContract.Controller cardController = getCardController();
            if (cardController != null) {
                cardController.userDidPressExtendPlayer();
            }
        }
    };

    public View.OnClickListener mOnDisconnectButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            UnextendedPlayerCardContract.Controller cardController = getCardController();
            if (cardController != null) {
                cardController.userDidPressDisconnect();
            }
        }
    };

}
