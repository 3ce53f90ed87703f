package tv.belsario.api.session;

import tv.belsario.api.session.model.device.BelsarioDevice;
import tv.belsario.model.types.devices.DeviceInstance;

/**
 * The screen a session plays on, as the host sees it.
 */
public class BelsarioScreen {

    private final BelsarioDevice mScreenInfo;

    public BelsarioScreen(DeviceInstance device) {
        mScreenInfo = new BelsarioDevice(device);
    }

    /**
     * The screen's device information (ScreenInfo is BelsarioDevice's other name).
     */
    public BelsarioDevice getScreenInfo() {
        return mScreenInfo;
    }
}
