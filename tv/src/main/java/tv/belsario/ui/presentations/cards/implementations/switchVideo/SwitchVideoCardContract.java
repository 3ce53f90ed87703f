/*
 * Ties the switch video card to its controller: the view forwards whether the user chose to switch
 * videos or to cancel, and is told to refresh for the video.
 */
package tv.belsario.ui.presentations.cards.implementations.switchVideo;

import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.base.BaseCardViewController;

/**
 * Contract between the switch video card view and its controller.
 */
public interface SwitchVideoCardContract {

    interface Controller extends BaseCardViewController {

        void userDidChooseToSwitchVideos();
        void userDidChooseToCancelSwitch();
    }

    interface View extends BaseCardView<Controller> {

        void updateUIForVideo();
    }
}
