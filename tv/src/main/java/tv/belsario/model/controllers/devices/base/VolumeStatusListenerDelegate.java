/*
 * Fans out one volume change to each registered IVolumeStatusListener in insertion order, passing
 * the level and mute flag unchanged.
 */
package tv.belsario.model.controllers.devices.base;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Maintains a set of listeners and fires them when volume changes
 */
public class VolumeStatusListenerDelegate {

    /**
     * As a copy-on-write set, adding a listener twice keeps a single entry, and notify iterates
     * over a snapshot, so a callback may add or remove listeners.
     */
    public CopyOnWriteArraySet<IVolumeStatusListener> mListeners = new CopyOnWriteArraySet<IVolumeStatusListener>();

    public void addListener(IVolumeStatusListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(IVolumeStatusListener listener) {
        mListeners.remove(listener);
    }

    public void notify(float volumeLevel, boolean isMute) {
        Iterator<IVolumeStatusListener> iter = mListeners.iterator();
        while (iter.hasNext()) {
            IVolumeStatusListener listener = iter.next();
            listener.onVolumeChanged(volumeLevel, isMute);
        }
    }
}
