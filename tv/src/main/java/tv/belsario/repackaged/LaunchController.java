package tv.belsario.repackaged;

import java.util.Map;

import tv.belsario.utils.ICommandCallback;

/**
 * Launching the receiver app with its launch parameters, through one protocol of a device.
 */
public interface LaunchController {

    void launchApp(Map<String, String> launchData, ICommandCallback<Boolean> callback);
}
