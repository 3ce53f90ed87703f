/*
 * Shows playback progress as a seek bar with a position label and a duration label beside it. A
 * styled alignment value decides where the labels go. The constructors inflate the layout,
 * register the seek bar listener and apply the alignment once. After that, updateStatus pushes
 * each status message into the labels and the bar. The drag callbacks set and clear mIsTracking,
 * which stops incoming statuses from overwriting the bar mid-drag, and the dragged progress goes
 * to the position listener when the drag ends.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.annotation.RequiresApi;

import tv.belsario.R;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.utils.StringUtils;

/*
 * A seek bar to show video progress
 */
public class VideoControlSeekBar extends RelativeLayout
        implements VideoControlWidget {
    public static final String LOG_TAG = "VideoControlSeekBar";

    // Placement of the labels relative to the seek bar, read from vzb_textAlignment
    public static final int LABELS_CENTERED_VERTICALLY = 0;
    public static final int LABELS_ABOVE_SEEK_BAR = 1;
    /**
     * Any other vzb_textAlignment value matches no case in setAlignment, so all three views get
     * layout params with no rules at all.
     */
    public static final int LABELS_BELOW_SEEK_BAR = 2;

    // MARK - Common - Interfaces
    public interface OnVideoPositionChangeListener {
        void onPositionChanged(long videoPosition);
    }

    // MARK - Common - Members (View)
    public BelsarioTextView mPositionLabel;
    public BelsarioTextView mDurationLabel;
    public BelsarioSeekBar mSeekBar;

    // MARK - Common - Members (Non-View)
    public OnVideoPositionChangeListener mOnVideoPositionChangeListener;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch; updateStatus reads it to leave
     * the position label and progress alone during a drag.
     */
    public boolean mIsTracking;

    // MARK - Constructors
    public VideoControlSeekBar(Context context) {
        this(context, null);
    }

    public VideoControlSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.vzb_videoControlSeekBarStyle);
    }

    public VideoControlSeekBar(Context context, AttributeSet attrs,
                               int defStyle) {
        super(context, attrs, defStyle);
        // mOnSeekBarChangeListener is already assigned here because field initializers run as soon
        // as super returns, so init registers a non-null listener.
        init(context, attrs, defStyle, 0);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public VideoControlSeekBar(Context context, AttributeSet attrs,
                               int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    // MARK - VideoControlWidget
    public void setOnVideoPositionChangeListener(OnVideoPositionChangeListener listener) {
        mOnVideoPositionChangeListener = listener;
    }

    @Override
    public void updateStatus(VideoStatusMessage videoStatus) {
        if (videoStatus == null) {
            return;
        }

        // 1st priority is to check if video is paused by ad
        if ("PAUSED_BY_AD".equals(videoStatus.getVideoStatus())) {
            // During an ad pause only the bar is disabled; the labels and progress keep their last
            // values and the live and duration handling is skipped.
            mSeekBar.setEnabled(false);
            return;
        }

        // A video counts as live if either the shared current-video model or the message says so;
        // the model's current video is null-checked before isLive is read.
        if ((CurrentVideoModel.getInstance().getCurrentVideo() != null &&
                CurrentVideoModel.getInstance().getCurrentVideo().isLive()) ||
                videoStatus.isLive()) {
            // handling live videos
            mPositionLabel.setText("LIVE");
            mDurationLabel.setText("");
            // Max 1 with progress 1 draws a completely filled bar, and disabling it prevents
            // seeking while live.
            mSeekBar.setMax(1);
            mSeekBar.setProgress(1);
            mSeekBar.setEnabled(false);
        } else {

            // The duration label is refreshed even during a drag, since only position and progress
            // depend on mIsTracking; the long values are narrowed to int here and below.
            mDurationLabel.setText(StringUtils.getDisplayTimeText((int) videoStatus.getVideoDuration()));
            mDurationLabel.setVisibility(View.VISIBLE);

            if (!mIsTracking) {
                mPositionLabel.setText(StringUtils.getDisplayTimeText((int) videoStatus.getVideoPosition()));
                mPositionLabel.setVisibility(View.VISIBLE);
                // Skipped while dragging so an incoming status does not snap the thumb back to the
                // playback position before the user releases it.
                mSeekBar.setProgress((int) videoStatus.getVideoPosition());
                mSeekBar.setMax((int) videoStatus.getVideoDuration());
            }

            mSeekBar.setEnabled(true);
        }
    }

    // MARK - View Flow
    public void init(Context context, AttributeSet attrs, int defStyleAttr,
                     int defStyleRes) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.vzb_view_video_seekbar, this);

        mPositionLabel = this.findViewById(R.id.videoSeekBar_positionLabel);
        mDurationLabel = this.findViewById(R.id.videoSeekBar_durationLabel);
        mSeekBar = this.findViewById(R.id.videoSeekBar_seekBar);

        mSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);

        // Set defaults
        mPositionLabel.setText("00:00");
        mDurationLabel.setText("00:00");

        if (isInEditMode()) {
            // Only reached in the layout editor preview, where isInEditMode is true, so the
            // preview shows a styled bar.
            mSeekBar.setSeekBarDrawable(20.0f, Color.parseColor("#0C000000"), 20.0f,Color.parseColor("#C048C6"));
        }

        applyAttributeSet(context, attrs, defStyleAttr, defStyleRes);
    }

    public final void applyAttributeSet(Context context, AttributeSet attrs,
                                        int defStyleAttr, int defStyleRes) {
        final TypedArray a =
                context.getTheme().obtainStyledAttributes(attrs, R.styleable.VZBVideoControlSeekBar, defStyleAttr, defStyleRes);

        // Only attributes present in attrs or the styles are indexed, so when vzb_textAlignment is
        // absent the loop never matches and the centred default stays.
        int n = a.getIndexCount();
        int textAlignProgVal = LABELS_CENTERED_VERTICALLY; // Default value

        for (int i = 0; i < n; ++i) {
            int attr = a.getIndex(i);

            if (R.styleable.VZBVideoControlSeekBar_vzb_textAlignment == attr) {
                textAlignProgVal = a.getInt(attr, LABELS_CENTERED_VERTICALLY);
            }
        }
        setAlignment(textAlignProgVal);
        a.recycle();
    }

    // Layout helper
    private void setAlignment(int alignment) {
        // Create some rendering constraints
        int positionLabelId = mPositionLabel.getId();
        // New WRAP_CONTENT params replace whatever params the inflated layout gave each view,
        // margins included, so every placement rule must come from this switch.
        LayoutParams positionLabelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        int seekBarId = mSeekBar.getId();
        LayoutParams seekBarParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        int durationLabelId = mDurationLabel.getId();
        LayoutParams durationLabelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        switch (alignment) {
            case LABELS_CENTERED_VERTICALLY:

                // Position label
                positionLabelParams.addRule(RelativeLayout.CENTER_VERTICAL);
                positionLabelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                // Seek bar
                seekBarParams.addRule(RelativeLayout.CENTER_VERTICAL);
                // Constrained to the right of the position label and to the left of the duration
                // label, the bar fills the width between them on one vertically centred row.
                seekBarParams.addRule(RelativeLayout.RIGHT_OF, positionLabelId);
                seekBarParams.addRule(RelativeLayout.LEFT_OF, durationLabelId);

                // Duration label
                durationLabelParams.addRule(RelativeLayout.CENTER_VERTICAL);
                durationLabelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;

            case LABELS_ABOVE_SEEK_BAR:

                // Position Label
                positionLabelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                // Labels form a row at the top, the position label on the bar's left edge and the
                // duration label on its right edge, bottom-aligned with it; the bar spans full
                // width below.
                positionLabelParams.addRule(RelativeLayout.ALIGN_LEFT, seekBarId);

                // Seek bar
                seekBarParams.addRule(RelativeLayout.BELOW, positionLabelId);
                seekBarParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                seekBarParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                // Duration Label
                durationLabelParams.addRule(RelativeLayout.ALIGN_BOTTOM, positionLabelId);
                durationLabelParams.addRule(RelativeLayout.ALIGN_RIGHT, seekBarId);
                break;

            case LABELS_BELOW_SEEK_BAR:

                // Seek bar
                seekBarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                seekBarParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                seekBarParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                // Position label
                positionLabelParams.addRule(RelativeLayout.ALIGN_LEFT, seekBarId);
                // Mirror of the previous case: the bar spans the full width at the top, and both
                // labels sit in a row under its left and right edges.
                positionLabelParams.addRule(RelativeLayout.BELOW, seekBarId);

                // Duration label
                durationLabelParams.addRule(RelativeLayout.ALIGN_RIGHT, seekBarId);
                durationLabelParams.addRule(RelativeLayout.ALIGN_BOTTOM, positionLabelId);
                break;
        }

        // Update params
        mPositionLabel.setLayoutParams(positionLabelParams);
        mSeekBar.setLayoutParams(seekBarParams);
        mDurationLabel.setLayoutParams(durationLabelParams);
    }

    // MARK : SeekBar Listener
    public SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress set by updateStatus also arrives here but is ignored, so only a drag
            // rewrites the label text.
            if (fromUser) {
                // the user is dragging, update label

                mPositionLabel.setText(StringUtils.getDisplayTimeText(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mIsTracking = true;

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mIsTracking = false;
            if (mOnVideoPositionChangeListener != null) {
                // The final progress is widened to long and sent only when the drag ends, not on
                // every step; with no listener set, the drag changes the bar but is reported
                // nowhere.
                mOnVideoPositionChangeListener.onPositionChanged(seekBar.getProgress());
            }
        }
    };

}
