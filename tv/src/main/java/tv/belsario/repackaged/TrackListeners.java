/*
 * Declares two nested listener contracts for card views: one is told which device instance was
 * selected, and one is told when the list of device instances changes.
 */
package tv.belsario.repackaged;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.presentations.cards.base.BaseCardView;
import tv.belsario.ui.presentations.cards.base.BaseCardViewController;

public interface TrackListeners {

    interface TrackListener extends BaseCardViewController {

        /**
         * The selected track may be null.
         */
        void onTrackSelected(@Nullable DeviceInstance track);
    }

    /**
     * BaseCardView is parameterised with TrackListener, which ties this view contract to the
     * selection listener above.
     */
    interface TracksListener extends BaseCardView<TrackListener> {

        /**
         * The list passed here is never null.
         */
        void onTracksChanged(@NotNull List<DeviceInstance> tagTrackCard);
    }
}
