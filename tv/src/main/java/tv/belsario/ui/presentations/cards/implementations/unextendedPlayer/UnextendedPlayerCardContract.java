/*
 * Ties the unextended player card to its controller: the view forwards disconnect and
 * extend-player presses, and is told when the video info or the selected device's state changes.
 */
package tv.belsario.ui.presentations.cards.implementations.unextendedPlayer;

import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.base.BaseCardViewController;

/**
 * Contract between the unextended player card view and its controller.
 */
public interface UnextendedPlayerCardContract {

    interface Controller extends BaseCardViewController {

        void userDidPressDisconnect();
        void userDidPressExtendPlayer();
    }

    interface View extends BaseCardView<Controller> {

        void onVideoInfoUpdated();
        void onSelectedDeviceStateChanged();
    }
}
