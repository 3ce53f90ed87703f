package tv.belsario.config.controller;

import android.os.Build;

import java.util.UUID;

import tv.belsario.model.session.BelsarioStorage;

/**
 * How this phone names itself to the devices it pairs with.
 */
public final class IDUtils {

    private IDUtils() {
    }

    /**
     * The id that the SDK keeps for this installation (made and stored on first use), so that a
     * device keeps recognising the phone it paired with.
     */
    public static String getMyDeviceID() {
        String id = BelsarioStorage.getRemoteSDKId();
        if (id == null) {
            id = UUID.randomUUID().toString();
            BelsarioStorage.setRemoteSDKId(id);
        }
        return id;
    }

    /** The phone's model name, as the local device shows it. */
    public static String getMyDeviceName() {
        return Build.MODEL;
    }
}
