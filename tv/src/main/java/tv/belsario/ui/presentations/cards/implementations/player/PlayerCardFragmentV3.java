/*
 * Builds a player card from three layouts: a header with close and device buttons, a body with the
 * video image and playback controls, and a footer with title, subtitle and device. Video data
 * comes from the CurrentVideoModel singleton and the connected device from
 * CurrentDeviceModelFactory, and both are read on every resume. Status messages arriving through
 * updateStatus reach only the body layout. User actions from the header and body become calls on
 * the controller that BaseFragment supplies; the controller is fetched per event, and the event is
 * skipped when none is attached. The host activity's support action bar is hidden on each resume.
 */
package tv.belsario.ui.presentations.cards.implementations.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import tv.belsario.R;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.ui.presentations.cards.base.BaseFragment;
import tv.belsario.ui.presentations.views.BodyPlayerLayout;
import tv.belsario.ui.presentations.views.FooterPlayerLayout;
import tv.belsario.ui.presentations.views.HeaderPlayerLayout;
import tv.belsario.ui.presentations.views.PlaybackControlsView;
import tv.belsario.ui.presentations.views.VideoControlSeekBar;
import tv.belsario.utils.Logger;

public class PlayerCardFragmentV3 extends BaseFragment<PlayerCardContract.Controller> implements PlayerCardContract.View {

    /**
     * Tag passed to every Logger.d call in this class.
     */
    public static final String LOG_TAG = "PlayerCardFragmentV3";

    // ************************************************************************
    //region: Private Variables
    // ************************************************************************
    // Header player layout with close and device info buttons
    public HeaderPlayerLayout headerPlayerLayout;
    // Body player layout to display video image and player controls
    public BodyPlayerLayout bodyPlayerLayout;
    // Footer player layout to display connected device and video info
    public FooterPlayerLayout footerPlayerLayout;

    //endregion
    // ************************************************************************

    // ************************************************************************
    //region: Listeners
    // ************************************************************************
    // Listener for Device Info section click which lets you change the device
    public final View.OnClickListener deviceInfoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PlayerCardContract.Controller controller = getCardController();
            // The controller is logged even when it is null, which shows in the log whether a
            // device click was dropped.
            Logger.d(LOG_TAG, "Device info clicked - controller = " + controller);
            if (controller != null) {
                // The change request carries the current video and its position, both read from
                // the shared model at the moment of the click.
                controller.onChangedDeviceClick(CurrentVideoModel.getInstance().getCurrentVideo(),
                        CurrentVideoModel.getInstance().getCurrentVideoPosition());
            }
        }
    };

    public final View.OnClickListener closeButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.d(LOG_TAG, "Close Button clicked");
            // Close only dismisses the card. No controller method is called, so playback itself is
            // left untouched here.
            dismiss();
        }
    };

    public PlaybackControlsView.OnVideoControlButtonClickListener mOnVideoControlButtonClickListener = new PlaybackControlsView.OnVideoControlButtonClickListener() {

        @Override
        public void onPauseButtonClick() {
            // All the button handlers share one shape: fetch the controller for this click,
            // forward the action, and ignore the click when no controller is attached.
            PlayerCardContract.Controller controller = getCardController();
            if (controller != null) {
                controller.onPauseButtonClick();
            }
        }

        @Override
        public void onPlayButtonClick() {
            PlayerCardContract.Controller controller = getCardController();
            if (controller != null) {
                controller.onPlayButtonClick();
            }
        }

        @Override
        public void onSeek(long position) {
            PlayerCardContract.Controller controller = getCardController();
            if (controller != null) {
                // Seeks from the playback controls and position changes from the seek bar listener
                // below both end in onSeekVideoPosition, so the two inputs are handled the same
                // way.
                controller.onSeekVideoPosition(position);
            }
        }

        @Override
        public void onStopButtonClick() {
            PlayerCardContract.Controller controller = getCardController();
            if (controller != null) {
                controller.onStopButtonClick();
            }
        }

        @Override
        public void onClosedCaptionsButtonClick(boolean enable) {
            PlayerCardContract.Controller controller = getCardController();
            if (controller != null) {
                controller.onClosedCaptionsButtonClick(enable);
            }
        }
    };

    /**
     * Anonymous class for seek bar drags. The position is forwarded unchanged to the same
     * controller method used by onSeek.
     */
    public VideoControlSeekBar.OnVideoPositionChangeListener mOnVideoPositionChangeListener = new VideoControlSeekBar.OnVideoPositionChangeListener() {
        @Override
        public void onPositionChanged(final long position) {
            PlayerCardContract.Controller controller = getCardController();
            if (controller != null) {
                controller.onSeekVideoPosition(position);
            }
        }
    };

    //endregion
    // ************************************************************************

    // ************************************************************************
    //region: PlayerCardContract.View
    // ************************************************************************
    @Override
    public void updateUIForVideo() {
        VideoInfo currentVideo = CurrentVideoModel.getInstance().getCurrentVideo();
        Logger.d(LOG_TAG, "updateUIForVideo current video = " + currentVideo + " body player layout = " + bodyPlayerLayout);
        // A missing video dismisses the card. A missing layout, as happens before onViewCreated,
        // only skips that layout's part and does not dismiss.
        if (currentVideo != null) {
            if (null != bodyPlayerLayout) {
                // The image goes to the body layout, while the title and subtitle text go to the
                // footer.
                bodyPlayerLayout.loadImageURL(currentVideo.getImageURL());
            }

            if (null != footerPlayerLayout) {
                footerPlayerLayout.setTitle(currentVideo.getTitle());
                footerPlayerLayout.setSubTitle(currentVideo.getSubTitle());
            }
        } else {
            dismiss();
        }

    }

    /**
     * This and the next three methods have empty bodies, so position, ad, paused and loading
     * updates are ignored. Playback state reaches the body only through updateStatus.
     */
    @Override
    public void updatePlayingStatus(long position, long duration) {
        // nothing for now
    }

    @Override
    public void updateAdStatus(long position, long duration) {
        // nothing for now
    }

    @Override
    public void showPausedStatus() {
        // nothing for now
    }

    @Override
    public void showLoadingStatus() {
        // nothing for now
    }

    @Override
    public void updateStatus(VideoStatusMessage videoStatusMessage) {
        // Null messages are dropped. The header and footer never receive status; only the body
        // layout does, and only after onViewCreated has set it.
        if (videoStatusMessage != null) {
            Logger.d(LOG_TAG, "updateStatus - imageURL " + videoStatusMessage.getImageURL());
            if (null != bodyPlayerLayout) {
                bodyPlayerLayout.updateStatus(videoStatusMessage);
            }
        }
    }

    /**
     * Hides the support action bar, the same step onResume performs. The host activity must be an
     * AppCompatActivity or this cast throws ClassCastException.
     */
    @Override
    public void showActionBar() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
    }

//endregion
// ************************************************************************

// ************************************************************************
//region: Lifecycle Management
// ************************************************************************

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The attach flag is false because the FragmentManager attaches the fragment's view to the
        // container itself.
        return inflater.inflate(R.layout.vzb_fragment_player_card_v3, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Instantiate header layout and set on close and information button click listeners
        headerPlayerLayout = (HeaderPlayerLayout) view.findViewById(R.id.header_player_layout);
        // The close and device listeners are final fields created with the fragment, so they
        // already exist when they are wired to the header here.
        headerPlayerLayout.setOnCloseButtonClickListener(closeButtonClickListener);
        headerPlayerLayout.setOnDeviceInfoClickListener(deviceInfoClickListener);

        //Instantiate body layout and set player controls click listeners
        bodyPlayerLayout = (BodyPlayerLayout) view.findViewById(R.id.body_player_layout);
        // The body receives both the button listener and the seek bar listener. Both route seeks
        // to onSeekVideoPosition.
        bodyPlayerLayout.setOnVideoControlButtonClickListener(mOnVideoControlButtonClickListener);
        bodyPlayerLayout.setOnVideoPositionChangeListener(mOnVideoPositionChangeListener);

        //Instantiate footer layout
        footerPlayerLayout = (FooterPlayerLayout) view.findViewById(R.id.footer_player_layout);
    }

    @Override
    public void onResume() {
        // The action bar is hidden on every resume, not once, so it is hidden again each time the
        // card comes back to the foreground.
        super.onResume();

        // Hide action bar as we have our own header bar
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        // updateUIForVideo may call dismiss when no video is current. The device lookup and the
        // layout updates below run either way.
        updateUIForVideo();
        // The device is read once, and that same instance, null included, is handed to all three
        // layouts so the header, body and footer show the same device.
        DeviceInstance device = CurrentDeviceModelFactory.getInstance().getConnectedDevice();
        if (null != headerPlayerLayout) {
            headerPlayerLayout.setDevice(device);
        }
        if (null != bodyPlayerLayout) {
            bodyPlayerLayout.setDevice(device);
        }
        if (null != footerPlayerLayout) {
            footerPlayerLayout.setDevice(device);
        }
    }

//endregion
}
