/*
 * Shows a track selection view as an overlay card, driven by the TrackSelectionContract controller
 * that the base fragment holds as cardController. onViewCreated sets the layout, applies the
 * controller's title and installs the pick listener. It then posts a sync that marks the
 * controller's current track once the main looper runs it. A pick either forwards the track to the
 * controller or, when it matches the current selection by id, only closes the card; dismiss
 * notifies the controller and removes the card through the stack manager. onDestroy clears
 * cardController, so later calls skip the controller.
 */
package tv.belsario.repackaged

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import tv.belsario.R
import tv.belsario.api.VideoTrackInfo
import tv.belsario.repackaged.TrackSelectionContract.Controller as CardController
import tv.belsario.repackaged.TrackSelectionContract.View as CardView
import tv.belsario.ui.BelsarioUi
import tv.belsario.ui.presentations.cards.base.overlay.OverlayFragment as BasePresenterFragment
import tv.belsario.ui.presentations.views.TrackSelectionView
import tv.belsario.utils.Logger

class TrackSelectionCardOverlayFragment : BasePresenterFragment<CardController>(), CardView {

    companion object {
        private const val TAG = "TrackSelCardOverlayFrag"
    }

    private lateinit var trackSelectionView: TrackSelectionView

    /**
     * Sets only the parent FrameLayout's top padding to zero and keeps the other three sides; the
     * padding step is skipped if the parent is not a FrameLayout. The title stays unchanged when
     * the controller or its titleResId is null.
     */
    private fun applyTitleAndPadding() {
        cardController?.titleResId?.let { titleResId ->
            trackSelectionView.setTitle(titleResId)
        }

        (trackSelectionView.parent as? FrameLayout)?.also {
            it.setPadding(it.paddingLeft, 0, it.paddingRight, it.paddingBottom)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Logger.i(TAG, "onViewCreated")

        setContentView(R.layout.vzb_fragment_track_selection_overlay)

        // This must be assigned before applyTitleAndPadding and the listener, since both touch the
        // lateinit trackSelectionView.
        trackSelectionView = view.findViewById(R.id.vzb_track_selection_view)
        applyTitleAndPadding()

        trackSelectionView.setOnTrackSelectedListener { track: VideoTrackInfo ->
            val selectedTrack = cardController?.selectedTrack

            // Tracks are compared by id; picking the current track again skips onTrackSelected. Either
            // pick closes the card, reporting which it was.
            if (cardController != null && selectedTrack != null && selectedTrack.getId() == track.getId()) {
                // User selected the same track
                closeCard("USER_SELECTED_THE_SAME_TRACK")

            } else {
                // With a null controller the pick is dropped, but the card still closes with
                // USER_SELECTED_TRACK.
                cardController?.onTrackSelected(track)
                closeCard("USER_SELECTED_TRACK")
            }
        }

        // Posting defers the sync to a later pass of the main loop, after onViewCreated has
        // returned.
        scheduleTrackSync()
    }

    override fun getCardName(): String {
        return "TRACK_SELECTION_OVERLAY_CARD"
    }

    override fun dismiss() {
        Logger.v(TAG, "invoked dismiss")
        cardController?.onDismiss()

        BelsarioUi.getStackManager().dismissCard(this, false)
    }

    override fun scheduleTrackSync() {
        Handler(Looper.getMainLooper()).post { syncSelectedTrack(this) }
    }

    /**
     * Checks isInitialized because scheduleTrackSync is part of the view contract and may be
     * posted before trackSelectionView is assigned. With no selected track the view is left as it
     * is.
     */
    private fun syncSelectedTrack(fragment: TrackSelectionCardOverlayFragment) {
        val currentPresenter = fragment.cardController
        if (currentPresenter != null) {
            Logger.i(TAG, "Card Controller not null")

            if (fragment::trackSelectionView.isInitialized) {
                val selectedTrack = currentPresenter.selectedTrack
                if (selectedTrack != null) {
                    fragment.trackSelectionView.setSelectedTrack(currentPresenter.tracks, selectedTrack.id)
                } else {
                    Logger.w(TAG, "Selected track is null")
                }
            }
        } else {
            Logger.i(TAG, "Card Controller is null")
        }
    }

    /**
     * Clearing the controller after super.onDestroy turns later listener, dismiss and sync calls
     * into no-ops on the controller.
     */
    override fun onDestroy() {
        super.onDestroy()
        cardController = null
    }
}
