package tv.belsario.ui.workflows.common.entryPoint.smartHelp;

import tv.belsario.repackaged.SmartHandoffState;
import tv.belsario.ui.workflows.states.types.ParentStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.ui.workflows.v2.entryPoint.smartHelp.SmartInstallManagerV2;

/**
 * Runs the cast introduction first, then the smart install step, then smart handoff, unless a child
 * hands over a next state.
 */
public class SmartHelpManager extends ParentStateManager {

    public SmartHelpManager(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    @Override
    public boolean start(TreeStateManager nextState) {
        if (!super.start(nextState)) {
            return false;
        }
        startChild(CastIntroductionManager.class);
        return true;
    }

    @Override
    public boolean onChildFinished(TreeStateManager nextState) {
        if (!super.onChildFinished(nextState)) {
            return false;
        }

        // A next state from any child ends smart help. A plain finish from the install step starts
        // smart handoff, and one from smart handoff ends it.
        if (nextState != null) {
            onFinish(nextState);
        } else if (childStateManager instanceof CastIntroductionManager) {
            startChild(SmartInstallManagerV2.class);
        } else if (childStateManager instanceof SmartInstallManagerV2) {
            startChild(SmartHandoffState.class);
        } else {
            onFinish();
        }

        return true;
    }
}
