/*
 * Forwards a key code to the controller of the device instance it holds; when the instance or its
 * controller is null nothing is sent and the callback is never called, so callers must not wait on
 * it.
 */
package tv.belsario.ui.presentations.views.digitalRemotes;

import androidx.annotation.Nullable;

import tv.belsario.model.controllers.KeyCode;
import tv.belsario.model.controllers.devices.base.AbstractDeviceController;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.utils.ICommandCallback;

public class KeycodeSender {

    public DeviceInstance deviceInstance;

    public KeycodeSender() {}

    public void sendKeycode(KeyCode keycode, @Nullable ICommandCallback<Boolean> callback) {
        if (deviceInstance != null) {
            AbstractDeviceController deviceController = deviceInstance.mDeviceController;
            if (deviceController != null) {
                deviceController.sendKey(keycode, callback);
            }
        }
    }

}
