/*
 * Parent state for smart play. On start it runs either a notification child or a playing child,
 * depending on the session's video info. When the notification child finishes with no next state,
 * the playing child starts. When the playing child finishes with no next state, a device is
 * resolved and selected and this state finishes. A FinishedState from either child finishes this
 * state as well.
 */
package tv.belsario.repackaged;

import tv.belsario.utils.Logger;

public class SmartPlayState extends BaseState2 {

    private static int counter;

    public SmartPlayState(HierarchicalState parentState) {
        super(parentState);
    }

    @Override
    public boolean start(HierarchicalState priorState) {
        // If the base start refuses, no child is started and false is returned.
        if (!super.start(priorState)) {
            return false;
        }

        if (AnalyticsLogger.getInstance().getSession(this).getVideoInfo().isFromSmartNotification) {
            startChildState(SmartNotificationState.class);
        } else {
            startChildState(SmartPlayingState.class);
        }

        return true;
    }

    private void decideNextState() {
        // Resolve for smart device
        SmartPlayResolver resolver = new SmartPlayResolver();
        resolver.setVideoInfo(
                AnalyticsLogger.getInstance().getSession(this)
                        .getVideoInfo());

        DeviceInstance resolvedDevice = resolver.resolve();

        // If there is already a device selected, it takes precedence
        DeviceInstance selectedDevice = CardManager.getInstance().getSelectedDevice();
        // A device that is already selected, other than the phone device, takes precedence over
        // the resolver result.
        if (selectedDevice != null && selectedDevice != DeviceInstance.getPhoneDevice()) {
            Logger.v(logTag, "Device already selected, finishing state");
            onFinish(new AlreadySelectedState(this));
        } else if (resolvedDevice == null) {
            // No devices available
            CardManager.getInstance().clearSelectedDevice();
            // When nothing resolves, the selection is cleared before moving to IdleState.
            onFinish(new IdleState(this));
        } else if (resolvedDevice == DeviceInstance.getPhoneDevice()) {
            // Disallowed phone playback only logs a warning; the phone device is still selected.
            if (!AppConfig.getInstance().isPhonePlaybackAllowed()) {
                Logger.w(logTag, "SmartPlayManager shouldn't be playing on phone when smart play short-cut is enabled!");
            }
            // Select built-in device
            CardManager.getInstance().selectDevice(DeviceInstance.getPhoneDevice());
            onFinish(new FinishedState(this));
        } else {
            // Select the other resolved device
            CardManager.getInstance().selectDevice(resolvedDevice);
            onFinish(new FinishedState(this));
        }
    }

    @Override
    protected boolean onChildFinished(HierarchicalState nextState) {
        if (!super.onChildFinished(nextState)) {
            return false;
        }

        Logger.d(logTag, "onChildFinished nextState = " + nextState);

        // A notification child ending with no next state hands over to the playing child.
        if (child instanceof SmartNotificationState) {
            if (nextState == null) {
                startChildState(SmartPlayingState.class);
                return true;
            } else if (nextState instanceof FinishedState) {
                onFinish(nextState);
                return true;
            }
        }

        if (child instanceof SmartPlayingState) {
            if (nextState == null) {
                // Resolution runs only after the playing child ends with no next state.
                decideNextState();
                return true;
            } else if (nextState instanceof FinishedState) {
                onFinish(nextState);
                return true;
            }
        }

        // Any other outcome, such as a next state that is not FinishedState, returns true without
        // a transition.
        return true;
    }
}
