package tv.belsario.ui.workflows.common.postDeviceSelection.playVideoOnTV;

import tv.belsario.ui.workflows.common.postDeviceSelection.playVideo.PlayOnPhoneManager;
import tv.belsario.ui.workflows.states.types.ParentStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;

/**
 * This class represents the state management of playing the requested video
 * on the TV: first finalize the video, then play it on the TV.
 */
public class PlayOnTVManager extends ParentStateManager {

    /*****************************************************
     Constructor
     *****************************************************/

    public PlayOnTVManager(TreeStateManager tsm) {
        super(tsm);
    }

    /*****************************************************
     Overrides for TreeStateManager
     *****************************************************/

    @Override
    public boolean start() {
        if (!super.start()) {
            return false;
        }

        // The video is finalized first. PlayVideoOnTVManager starts only after that child
        // finishes.
        startChild(FinalizeVideoForTVManager.class);

        return true;
    }

    @Override
    public boolean onChildFinished(TreeStateManager tsm) {
        // Pass through finish on all child states except PlayOnPhoneManager
        if (tsm instanceof PlayOnPhoneManager) {
            // A PlayOnPhoneManager finish is passed up with that child as the argument, not as
            // this manager's own finish.
            onFinish(tsm);
        } else {
            // After finalizing, play on the TV. After any other child, this manager finishes.
            if (childStateManager instanceof FinalizeVideoForTVManager) {
                startChild(PlayVideoOnTVManager.class);
            } else {
                onFinish();
            }
        }
        return true;
    }
}
