/*
 * Decides whether the requested video can go straight to the TV or whether the user must first
 * choose between it and the video already playing there. start() runs execute(), which reads the
 * connected screen device, the selected device state and the requested and current videos from the
 * shared models, and then ends the state at once with onFinish() or onFailure(), or shows the
 * switch video card. When the card is shown, the state stays active until the user picks one of
 * its two choices, and each choice calls onFinish(). While the card is up, broadcasts that the
 * current video info changed refresh it.
 */
package tv.belsario.ui.workflows.common.postDeviceSelection.playVideoOnTV;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import tv.belsario.core.VideoInfo;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.presentations.cards.implementations.switchVideo.SwitchVideoCardContract;
import tv.belsario.ui.workflows.states.types.ThreadSafeStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.Logger;

/**
 *
 * This class represents the state management of video casting on TV
 * from mobile device
 *
 * The purpose of this state is to decide whether the switch video card
 * should be shown before the requested video is played on the TV
 *
 */
public class FinalizeVideoForTVManager extends ThreadSafeStateManager implements SwitchVideoCardContract.Controller {

    /*****************************************************
     Constructor
     *****************************************************/

    public FinalizeVideoForTVManager(TreeStateManager tsm) {
        super(tsm);
    }

    /*****************************************************
     Overrides for BaseStateManager
     *****************************************************/

    @Override
    public boolean show() {
        if (!super.show())
            return false;

        shouldPopCardOnHide = false;

        // The returned card is kept in view, so onCurrentVideoInfoUpdated() can refresh it; view
        // stays null on every path that skips the card.
        view = BelsarioUi.getStackManager().showSwitchVideoCard(this);

        // Either choice on the card finishes this state

        return true;
    }

    @Override
    public boolean start() {
        if (!super.start()) {
            return false;
        }

        // The decision is made as soon as the state starts, and start() returns whatever execute()
        // returns, which is true on every path.
        return execute();
    }

    @Override
    public void addModelListeners() {
        super.addModelListeners();

        // This receiver calls onCurrentVideoInfoUpdated(), so a card already on screen redraws
        // when the current video changes while the user is deciding.
        registerBroadcastReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        onCurrentVideoInfoUpdated();
                    }
                },
                new IntentFilter("tv.belsario.action.CURRENT_VIDEO_INFO_UPDATED"));
    }

    /*****************************************************
     Overrides for SwitchVideoCardContract.Controller
     *****************************************************/

    @Override
    public void userDidChooseToSwitchVideos() {
        // Switching stops the video now playing before the state finishes, which leaves the
        // requested video to be played next.
        CurrentVideoModel.getInstance().stop();
        onFinish();
    }

    @Override
    public void userDidChooseToCancelSwitch() {
        // Cancelling copies the current video over the requested one, so the video already playing
        // is kept instead of being replaced.
        CurrentVideoModel.getInstance().saveCurrentToRequestedVideo();
        onFinish();
    }

    /*****************************************************
     Methods
     *****************************************************/

    public final boolean execute() {
        // Get device
        DeviceInstance device = CurrentDeviceModelFactory.getInstance().getConnectedScreenDevice();

        // Without a connected screen device there is nothing to compare against, so the state
        // fails at once; it still returns true.
        if (device == null) {
            Logger.w(LOG_TAG, "device is null, so not going to show player card");
            onFailure();
            return true;
        }

        // Only a screen connected selection needs to check for a video switch

        CurrentDeviceModel.DeviceState fromDeviceState = CurrentDeviceModelFactory.getInstance().getSelectedDeviceState();

        VideoInfo requestedVideo = CurrentVideoModel.getInstance().getRequestedVideo();
        VideoInfo currentVideo = CurrentVideoModel.getInstance().getCurrentVideo();

        // Only the screen connected state compares videos; any other state skips this block and
        // finishes at the end.
        if (fromDeviceState == CurrentDeviceModel.DeviceState.SCREEN_CONNECTED) {
            // If current app's video is the same as requested one, don't switch
            if (requestedVideo == null && currentVideo == null) {
                Logger.d(LOG_TAG, String.format("[%s] Requested == null. Current == null.", device.mFriendlyName));
                onFailure();
                return true;
            } else if (requestedVideo == null && currentVideo != null) {
                Logger.d(LOG_TAG, String.format("[%s] Requested == null. Current != null.", device.mFriendlyName));
                onFinish();
                return true;
            } else if (requestedVideo != null && currentVideo == null) {
                Logger.d(LOG_TAG, String.format("[%s] Requested != null. Current == null.", device.mFriendlyName));
                onFinish();
                return true;
            } else if (requestedVideo != null && currentVideo != null) {
                // Videos are matched by GUID. For example, if both GUIDs are the same value, the
                // state finishes without showing the card.
                if (requestedVideo.getGUID().equals(currentVideo.getGUID())) {
                    Logger.d(LOG_TAG, String.format("[%s] Requested is same as current", device.mFriendlyName));
                    onFinish();
                    return true;
                } else if (!UiConfigManager.getInstance().getFlowSwitchVideoShowOnSmartPlay())
                {
                    // When the switch video config flag is off, a different video is accepted
                    // without asking the user.
                    onFinish();
                    return true;
                }
                else {
                    Logger.d(LOG_TAG, String.format("[%s] Requested is not same as current", device.mFriendlyName));
                    Logger.d(LOG_TAG, "Switch Video");
                    // The card's controller is this state, so the state does not finish here; a
                    // later user choice calls onFinish().
                    show();
                    return true;
                }
            }
        }

        // Reached for any selected device state other than screen connected, and the state
        // finishes without checking the videos.
        onFinish();
        return true;
    }

    public final void onCurrentVideoInfoUpdated() {
        if (view != null) {
            ((SwitchVideoCardContract.View)view).updateUIForVideo();
        }
    }
}
