package tv.belsario.ui.workflows.common.postDeviceSelection.playVideo;

import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.ui.workflows.common.postDeviceSelection.playVideoOnTV.PlayOnTVManager;
import tv.belsario.ui.workflows.states.types.ParentStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;

/**
 * This class represents the state management of playing the requested video
 * either on the phone or on the TV, depending on the selected device state.
 */
public class PlayVideoManager extends ParentStateManager {

    /*****************************************************
     Constructor
     *****************************************************/

    public PlayVideoManager(TreeStateManager tsm) {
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

        CurrentDeviceModel.DeviceState selectedDeviceState = CurrentDeviceModelFactory.getInstance().getSelectedDeviceState();

        // Switching on a null device state throws NullPointerException. Any other state starts no
        // child, and nothing here finishes this manager.
        switch (selectedDeviceState) {
            case PHONE_CONNECTED:
                startChild(PlayOnPhoneManager.class);
                break;
            case SCREEN_CONNECTED:
                startChild(PlayOnTVManager.class);
                break;
        }

        return true;
    }

    /**
     * Any child other than PlayOnPhoneManager, including a null one, finishes this manager.
     */
    @Override
    public boolean onChildFinished(TreeStateManager tsm) {
        if (tsm != null && (tsm instanceof PlayOnPhoneManager)) {
            // if returning from PlayOnPhoneManager, keep playing...
            startChild(PlayOnPhoneManager.class);
        } else {
            // From PlayOnTVManager
            onFinish();
        }
        return true;
    }
}
