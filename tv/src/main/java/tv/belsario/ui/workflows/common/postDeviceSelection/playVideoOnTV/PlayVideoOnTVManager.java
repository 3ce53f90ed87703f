package tv.belsario.ui.workflows.common.postDeviceSelection.playVideoOnTV;

import tv.belsario.sync.channel.base.SyncMessageEmitter;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.ui.workflows.states.types.ParentStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.Logger;

/**
 * Plays the requested video on the connected screen device. UiWorkflowStateManagerFactory gives
 * the workflow's version of it (PlayVideoOnTVManagerV1 or V2), which hears the TV's sync messages
 * through onReceive.
 */
public class PlayVideoOnTVManager extends ParentStateManager implements SyncMessageEmitter.SyncMessageReceiver {

    public PlayVideoOnTVManager(TreeStateManager parentStateManager) {
        super(parentStateManager);
    }

    @Override
    public void onReceive(SyncMessage message) {
        Logger.v(LOG_TAG, "Received " + message.getClass().getSimpleName());
    }
}
