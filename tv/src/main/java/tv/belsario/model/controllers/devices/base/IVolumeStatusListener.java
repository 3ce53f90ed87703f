package tv.belsario.model.controllers.devices.base;

/**
 * Told when the device's volume changes; the level runs from 0.0 to 1.0.
 */
public interface IVolumeStatusListener {

    void onVolumeChanged(float volumeLevel, boolean isMute);
}
