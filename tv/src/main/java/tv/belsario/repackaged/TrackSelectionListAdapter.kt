/*
 * Feeds TrackSelectionItemView rows to a list from a mutable list of nullable VideoTrackInfo.
 * getView reuses recycled rows through a ViewHolder stored in the view tag. It binds each row's
 * name and marks the row selected when its id equals selectedId. updateTracks replaces the list
 * contents in place, stores the new selection and tells the list to redraw.
 */
package tv.belsario.repackaged

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import tv.belsario.api.VideoTrackInfo

class TrackSelectionListAdapter(
    private val context: Context,
    val itemList: ArrayList<VideoTrackInfo?>,
    selectedId: Long,
    val attributeSet: AttributeSet?,
    val defStyle: Int) : BaseAdapter() {

    private var selectedId: Long

    init {
        this.selectedId = selectedId
    }

    @SuppressLint("NotifyDataSetChanged")
    fun updateTracks(trackList: List<VideoTrackInfo?>, selectedId: Long) {
        // itemList is the caller's ArrayList instance, so the clear and addAll here also change
        // that list.
        this.itemList.clear()

        this.itemList.addAll(trackList)
        this.selectedId = selectedId

        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return itemList.size
    }

    override fun getItem(position: Int): VideoTrackInfo? {
        return itemList[position]
    }

    override fun getItemId(position: Int): Long {
        // The row id is the position, not the track id. Selection is decided by the track id in
        // getView.
        return position.toLong()
    }

    override fun getView(position: Int, view: View?, parent: ViewGroup?): View {
        val viewHolder: ViewHolder
        val returnView: View

        // A new row is created only when no recycled view is offered. The holder saved in the tag
        // lets later calls skip the cast and lookup.
        if (view == null) {
            val view = TrackSelectionItemView(context)
            viewHolder = ViewHolder(view)
            view.tag = viewHolder
            returnView = view
        } else {
            viewHolder = view.tag as ViewHolder
            returnView = view
        }

        val videoTrackInfo = itemList[position]

        // A null entry is bound as an empty, unselected row.
        if (videoTrackInfo != null) {
            val title = videoTrackInfo.name
            // For example, if selectedId is 5, only a track whose id is 5 gets the selected color
            // and a visible icon.
            val isSelected = (selectedId == videoTrackInfo.id)

            viewHolder.mView.bind(title, isSelected)
        } else {
            viewHolder.mView.bind("", false)
        }

        return returnView
    }

    private data class ViewHolder(val mView: TrackSelectionItemView)
}
