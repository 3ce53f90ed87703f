/*
 * Runs the compact player card state. Starting shows the card through the stack manager and hides
 * its extend button when no second card is configured. Broadcasts about the current video info and
 * the selected device state are passed on to the view. Disconnect either switches playback to the
 * phone or deselects the screen and finishes; extend finishes into a full PlayerCardManager, and
 * stop also finishes the state.
 */
package tv.belsario.ui.workflows.v2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import tv.belsario.core.VideoInfo;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.presentations.cards.implementations.unextendedPlayer.UnextendedPlayerCardContract;
import tv.belsario.ui.presentations.cards.implementations.unextendedPlayer.UnextendedPlayerCardFragment;
import tv.belsario.ui.workflows.common.postDeviceSelection.playVideoOnTV.PlayerCardManager;
import tv.belsario.ui.workflows.states.types.ThreadSafeStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.Logger;

public class UnextendedPlayerManager extends ThreadSafeStateManager implements UnextendedPlayerCardContract.Controller {

    public UnextendedPlayerManager(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    @Override
    public boolean show() {

        if(!super.show()) {
            return false;
        }

        // The view is assigned here; the broadcast handlers check it for null because broadcasts
        // may arrive before show has run.
        view = BelsarioUi.getStackManager().showUnextendedPlayerCard(this);
        VideoInfo currVideo = CurrentVideoModel.getInstance().getCurrentVideo();
        boolean isLiveVideo = (currVideo != null && currVideo.isLive());
        String secondPlayerCardConfig = BelsarioUi.getLayoutsConfig().getPlayerCardConfiguration("secondPlayerCard",isLiveVideo);
        // An empty or null "secondPlayerCard" setting means there is no larger card to extend to,
        // so the extend button is hidden; the cast assumes the stack manager returned an
        // UnextendedPlayerCardFragment.
        if(TextUtils.isEmpty(secondPlayerCardConfig)) {
            ((UnextendedPlayerCardFragment)view).hideExtendButton();
        }
        return true;

    }

    @Override
    public boolean start() {

        if(!super.start()) {
            return false;
        }

        // The result of show is ignored; start reports success once the base start succeeds.
        show();

        return true;
    }

    @Override
    public boolean stop() {

        if(!super.stop()) {
            return false;
        }

        // A stop from the parent, such as the one PlayVideoOnTVManagerV2 issues on a terminal
        // video status, therefore also finishes this state.
        onFinish();

        return true;
    }

    @Override
    public void addModelListeners()
    {
        super.addModelListeners();

        BroadcastReceiver br;

        // Each receiver calls straight into the matching notifier, so the view is refreshed on
        // every broadcast with the action string given in its IntentFilter.
        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onVideoInfoUpdated();
            }
        };
        registerBroadcastReceiver(br, new IntentFilter("tv.belsario.action.CURRENT_VIDEO_INFO_UPDATED"));

        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onSelectedDeviceStateChanged();
            }
        };
        registerBroadcastReceiver(br, new IntentFilter("tv.belsario.action.SELECTED_DEVICE_STATE_CHANGED"));


    }

    public final void onVideoInfoUpdated() {
        // Notify the card
        if (view != null) {
            ((UnextendedPlayerCardContract.View) view).onVideoInfoUpdated();
        }
    }

    public final void onSelectedDeviceStateChanged() {
        // Notify the card
        if (view != null) {
            ((UnextendedPlayerCardContract.View) view).onSelectedDeviceStateChanged();
        }
    }

    @Override
    public void userDidPressDisconnect() {
        // Playback moves to the local phone only if a video is current and the
        // disconnect-play-on-phone flag is set; otherwise the screen is deselected and this state
        // finishes.
        if (CurrentVideoModel.getInstance().getCurrentVideo() != null && UiConfigManager.getInstance().getFlowDisconnectPlayOnPhone()) {
            // Switch to Phone Playback
            Logger.v(LOG_TAG, "Switching to phone ...");
            BelsarioUi.getWorkflowManager().getEntryPointManager().switchDevice(DeviceInstance.getLocalDevice());
        } else {
            // Disconnect from currently connected screen device
            Logger.v(LOG_TAG, "Disconnecting ...");
            CurrentDeviceModelFactory.getInstance().deselect(false);
            onFinish();
        }
    }

    @Override
    public void userDidPressExtendPlayer() {
        Logger.v(LOG_TAG, "In userDidPressExtendPlayer ...");
        // Cleared before handing off to the full PlayerCardManager, matching PlayerCardManagerV2
        // when it hands off in the other direction.
        this.shouldPopCardOnHide = false;
        onFinish(new PlayerCardManager(this));
    }

}
