/*
 * Pairs the playback listener, which receives caption changes and notices and supplies the
 * position, with a card type bound to it.
 */
package tv.belsario.repackaged;

public interface PlaybackListeners {

    interface PlaybackListener extends Listener {

        void onCaptionsChanged(boolean on, Device newState);

        void onNotice(String message);

        int getPosition();
    }

    /**
     * Marker interface.
     */
    interface PlaybackCardListener extends Card<PlaybackListener> {

    }
}
