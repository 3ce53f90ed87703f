/*
 * Builds a vertical layout in code: an AppCompat-title text view over a ListView backed by
 * TrackSelectionListAdapter. The list starts empty, and setSelectedTrack hands the adapter the
 * tracks and the selected id. The item click listener is set once here; it reads the tapped track
 * back from the adapter and passes it to whatever listener is set at that moment.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.StringRes;
import androidx.core.widget.TextViewCompat;

import java.util.ArrayList;
import java.util.List;

import tv.belsario.R;
import tv.belsario.api.VideoTrackInfo;
import tv.belsario.repackaged.TrackSelectionListAdapter;

/**
 * The track selection card's content: a title over the tracks (audio or captions), the selected
 * one marked. A tap on a track reports it.
 */
public class TrackSelectionView extends LinearLayout {

    public interface OnTrackSelectedListener {
        void onTrackSelected(VideoTrackInfo track);
    }

    public final BelsarioTextView mTitleTextView;
    public final ListView mListView;
    public final TrackSelectionListAdapter mAdapter;
    /**
     * Null until setOnTrackSelectedListener runs; taps before then, or after the listener is set
     * back to null, are dropped.
     */
    public OnTrackSelectedListener mOnTrackSelectedListener;

    public TrackSelectionView(Context context) {
        this(context, null);
    }

    public TrackSelectionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TrackSelectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);

        mTitleTextView = new BelsarioTextView(context);
        TextViewCompat.setTextAppearance(mTitleTextView, R.style.TextAppearance_AppCompat_Title);
        addView(mTitleTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // The adapter starts with an empty list and a selected id of -1L; the list stays empty
        // until setSelectedTrack supplies tracks.
        mAdapter = new TrackSelectionListAdapter(context, new ArrayList<VideoTrackInfo>(), -1L, null, 0);
        mListView = new ListView(context);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The track is looked up in the adapter by the tapped position, so it reflects the
                // latest list passed to setSelectedTrack.
                VideoTrackInfo track = mAdapter.getItem(position);
                if (track != null && mOnTrackSelectedListener != null) {
                    mOnTrackSelectedListener.onTrackSelected(track);
                }
            }
        });
        addView(mListView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setTitle(@StringRes int titleResId) {
        mTitleTextView.setText(titleResId);
    }

    public void setOnTrackSelectedListener(OnTrackSelectedListener listener) {
        mOnTrackSelectedListener = listener;
    }

    /**
     * Lists these tracks, marking the one whose id is selectedId.
     */
    public void setSelectedTrack(List<VideoTrackInfo> tracks, long selectedId) {
        // Both the list and the selected id go to the adapter in one call, so a caller cannot
        // update one without the other.
        mAdapter.updateTracks(tracks, selectedId);
    }
}
