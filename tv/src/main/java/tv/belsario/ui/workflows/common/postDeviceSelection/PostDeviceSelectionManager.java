package tv.belsario.ui.workflows.common.postDeviceSelection;

import tv.belsario.ui.workflows.common.postDeviceSelection.playVideo.PlayVideoManager;
import tv.belsario.ui.workflows.common.userAuth.UserAuthStateManager;
import tv.belsario.ui.workflows.states.types.ParentStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;

/**
 * Task that handles the session once a device has been selected: it runs
 * the user auth steps and then starts the video on the selected device.
 */
public class PostDeviceSelectionManager extends ParentStateManager {

    public PostDeviceSelectionManager(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    @Override
    public boolean start(TreeStateManager previousState) {
        if (!super.start(previousState)) {
            return false;
        }

        // User auth must finish before the video starts.
        startChild(UserAuthStateManager.class);

        return true;
    }

    @Override
    public boolean onChildFinished(TreeStateManager nextState) {
        if (!super.onChildFinished(nextState)) {
            return false;
        }

        if (childStateManager instanceof UserAuthStateManager) {
            startChild(PlayVideoManager.class);
            return true;
        }

        if (childStateManager instanceof PlayVideoManager) {
            // Finishing with no next state ends this state once playback has been handed off.
            onFinish();
            return true;
        }

        // Any other child finishing starts nothing further.
        return true;
    }

}
