package tv.belsario.repackaged

import tv.belsario.api.VideoTrackInfo
import tv.belsario.ui.presentations.cards.base.BaseCardView
import tv.belsario.ui.presentations.cards.base.BaseCardViewController

/**
 * The track selection card (TrackSelectionCardOverlayFragment) and its controller: the tracks to
 * pick from under a title, the one selected, and what the controller is told of the pick and of
 * the card's dismissal.
 */
interface TrackSelectionContract {

    interface Controller : BaseCardViewController {
        val titleResId: Int
        val tracks: List<VideoTrackInfo>
        val selectedTrack: VideoTrackInfo?

        fun onTrackSelected(track: VideoTrackInfo)

        fun onDismiss()
    }

    interface View : BaseCardView<Controller> {
        /** Marks the controller's selected track again, once the view is up. */
        fun scheduleTrackSync()
    }
}
