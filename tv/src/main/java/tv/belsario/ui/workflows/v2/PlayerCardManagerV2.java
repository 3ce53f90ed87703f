/*
 * Extends the player card state in two ways. When the playing device changes, it can hand off to
 * the unextended player, and it forwards video status messages to the player card view, skipping
 * hello requests.
 */
package tv.belsario.ui.workflows.v2;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.presentations.cards.implementations.player.PlayerCardContract;
import tv.belsario.ui.workflows.common.postDeviceSelection.playVideoOnTV.PlayerCardManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.Logger;

public class PlayerCardManagerV2 extends PlayerCardManager {

    public PlayerCardManagerV2(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    @Override
    public void onChangedDeviceClick(VideoInfo videoInfo, long position) {
        super.onChangedDeviceClick(videoInfo,position);
        VideoInfo currVideo = CurrentVideoModel.getInstance().getCurrentVideo();
        boolean isLiveVideo = (currVideo != null && currVideo.isLive());
        LayoutsConfig layoutsConfig = BelsarioUi.getLayoutsConfig();
        boolean firstPlayerCardUnextended, secondPlayerCardUnextended;
        firstPlayerCardUnextended = (layoutsConfig.getPlayerCardConfiguration("firstPlayerCard",isLiveVideo).equalsIgnoreCase("unextended"));
        secondPlayerCardUnextended = (layoutsConfig.getPlayerCardConfiguration("secondPlayerCard",isLiveVideo).equalsIgnoreCase("unextended"));
        // If either the first or the second card setting is "unextended", this card finishes into
        // an UnextendedPlayerManager; shouldPopCardOnHide is cleared first, as
        // UnextendedPlayerManager does when it hands off in the other direction.
        if(firstPlayerCardUnextended || secondPlayerCardUnextended){
            shouldPopCardOnHide = false;
            onFinish(new UnextendedPlayerManager(PlayerCardManagerV2.this));
        }
    }

    @Override
    public void onReceive(SyncMessage syncMessage) {
        super.onReceive(syncMessage);

        if (syncMessage instanceof VideoStatusMessage) {
            // Check for hello request
            if ("hello".equalsIgnoreCase(syncMessage.getName()) &&
                    "req".equalsIgnoreCase(syncMessage.getType())) {
                Logger.i(LOG_TAG, "onReceive - filtering hello requests");
                return;
            }

            // Without a view, the status is dropped; when there is one, the cast assumes it
            // implements PlayerCardContract.View.
            if (view != null) {
                PlayerCardContract.View playerCardView = (PlayerCardContract.View) view;

                playerCardView.updateStatus((VideoStatusMessage) syncMessage);

            }
        }
    }

}
