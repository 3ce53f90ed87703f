/*
 * Shows a list of tracks on a card and passes the user's choice through the card controller.
 * onViewCreated sets the card layout, binds the track view, and posts a sync that fills the list
 * from the controller's tracks and marks the selected one. Tapping a track selects it if it
 * differs from the current one, and the card is dismissed either way. dismiss tells the controller
 * and then CardManager that the card is hidden, and onDestroy drops the controller.
 */
package tv.belsario.repackaged

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import tv.belsario.R
import tv.belsario.api.VideoTrackInfo
import tv.belsario.ui.presentations.views.TrackSelectionView
import tv.belsario.utils.Logger

internal class TrackSelectionCardOverlayFragment :
    BaseCardFragment2<TrackSelectionContract.Presenter>(),
    TrackSelectionContract.View2 {

    companion object {
        private const val TAG = "TrackSelCardOverlayFrag"
    }

    private lateinit var trackSelectionView: TrackSelectionView

    override fun getCardId(): String {
        return "TRACK_SELECTION_OVERLAY_CARD"
    }

    private fun configureViewLayout() {
        getCardController()?.getTitleResId()?.let { titleResId ->
            trackSelectionView.setTitle(titleResId)
        }

        // Remove the top padding of the parent frame
        (trackSelectionView.parent as? FrameLayout)?.apply {
            // Only the top padding is set to zero; the other sides are kept. If the parent is not
            // a FrameLayout, nothing changes.
            setPadding(paddingLeft, 0, paddingRight, paddingBottom)
        }
    }

    override fun dismiss() {
        Logger.v(TAG, "invoked dismiss")

        getCardController()?.onDismiss()

        // The controller is notified first, then CardManager is told the card is no longer
        // visible.
        CardManager.getInstance().onCardVisibilityChanged(this, false)
    }

    /* SYNC AUDIO TRACK SELECTION */
    override fun postSyncSelection() {
        // Sync with the data in the card data source
        Handler(Looper.getMainLooper()).post(::syncSelectedTrack)
    }

    private fun syncSelectedTrack() {
        getCardController()?.let { cardController ->
            Logger.i(TAG, "Card Controller not null")

            // postSyncSelection is public, so this can run before onViewCreated has bound the
            // view; the check avoids touching the lateinit field too early.
            if (this::trackSelectionView.isInitialized) {
                // With no selected track, the list is left as it was, not cleared.
                cardController.getSelectedTrack()?.let { selectedTrack ->
                    trackSelectionView.setTracks(
                        cardController.getTracks(),
                        selectedTrack.id
                    )
                } ?: Logger.w(TAG, "Selected track is null")
            }
        } ?: Logger.i(TAG, "Card Controller is null")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Logger.i(TAG, "onViewCreated")

        setCardLayout(R.layout.vzb_fragment_track_selection_overlay)

        trackSelectionView =
            view.findViewById(R.id.vzb_track_selection_view)
        configureViewLayout()

        trackSelectionView.setOnTrackSelected { track: VideoTrackInfo ->
            val alreadySelected = getCardController()?.getSelectedTrack()?.id == track.id

            if (alreadySelected) {
                // user selected the same track, dismiss the dialog
                dismissCard("USER_SELECTED_THE_SAME_TRACK")
            } else {
                getCardController()?.selectTrack(track)
                // The card is dismissed even when the controller is null and no track was
                // selected.
                dismissCard("USER_SELECTED_TRACK")
            }
        }

        // Posting defers the sync until after this method returns and the view is fully set up.
        postSyncSelection()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Cleared here so the fragment keeps no controller after it is destroyed.
        clearCardController()
    }
}
