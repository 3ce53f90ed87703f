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

class TrackSelectionCardOverlayFragment : BasePresenterFragment<CardController>(), CardView {

    companion object {
        private const val TAG = "TrackSelCardOverlayFrag"
    }

    private lateinit var trackSelectionView: TrackSelectionView

    private fun applyTitleAndPadding() {
        val titleResId = presenter?.titleResId ?: 2
        trackSelectionView.setTitle(titleResId)

        (trackSelectionView.parent as? FrameLayout)?.also {
            // Only the top padding is cleared; the other sides keep their values.
            it.setPadding(it.paddingLeft, 0, it.paddingRight, it.paddingBottom)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Logger.i(TAG, "onViewCreated")

        setContentLayout(R.layout.vzb_fragment_track_selection_overlay)

        // Must be assigned before applyTitleAndPadding and the listener, which both use it.
        trackSelectionView = view.findViewById(R.id.vzb_track_selection_view)
        applyTitleAndPadding()

        trackSelectionView.setOnTrackSelectedListener { track: VideoTrackInfo ->
            val selectedTrack = presenter?.selectedTrack

            // Tracks are compared by id; picking the current track again skips onTrackSelected and
            // only logs an event.
            if (presenter != null && selectedTrack != null && selectedTrack.getId() == track.getId()) {
                // User selected the same track; only report it
                logAnalyticsEvent("USER_SELECTED_THE_SAME_TRACK")

            } else {
                presenter?.onTrackSelected(track)
                logAnalyticsEvent("USER_SELECTED_TRACK")
            }
        }

        scheduleTrackSync()
    }

    override fun getCardName(): String {
        return "TRACK_SELECTION_OVERLAY_CARD"
    }

    override fun dismiss() {
        Logger.v(TAG, "invoked dismiss")
        presenter?.onDismiss()

        AnalyticsLogger.cardManager().dismissCard(this, false)
    }

    override fun scheduleTrackSync() {
        // Posting moves the sync to a later pass on the main thread, whatever thread calls this.
        Handler(Looper.getMainLooper()).post { syncSelectedTrack(this) }
    }

    private fun syncSelectedTrack(fragment: TrackSelectionCardOverlayFragment) {
        val currentPresenter = fragment.presenter
        if (currentPresenter != null) {
            Logger.i(TAG, "Card Controller not null")

            // A sync can run before onViewCreated assigns the view; this check skips it instead of
            // throwing.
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

    override fun onDestroy() {
        super.onDestroy()
        detachPresenter()
    }
}
