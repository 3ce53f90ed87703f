package tv.belsario.repackaged;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TrackListeners {

    interface TrackListener extends Listener {

        /**
         * The selected track may be null.
         */
        void onTrackSelected(@Nullable Device track);
    }

    interface TracksListener extends Card<TrackListener> {

        /**
         * The list passed here is never null.
         */
        void onTracksChanged(@NotNull List<Device> tagTrackCard);
    }
}
