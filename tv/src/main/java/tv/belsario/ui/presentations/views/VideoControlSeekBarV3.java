/*
 * Shows playback progress as a seek bar with one time label floating above the thumb. updateStatus
 * feeds status messages into the label and bar, except while the shared mIsTracking flag marks a
 * drag. Every progress change, from a status or a drag, recomputes positionLabelX so the label is
 * centred over the thumb and clamped to the bar's edges. onLayout then places the label at that x
 * with the bar directly below it. onMeasure replaces the ConstraintLayout size with one that fits
 * the bar plus label space.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import androidx.annotation.RequiresApi;
import androidx.constraintlayout.widget.ConstraintLayout;

import tv.belsario.R;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.utils.Logger;
import tv.belsario.utils.StringUtils;

/**
 * A variant of VideoControlSeekBar
 *
 * Displays video position in a separate textview placed above the seek handle and kept
 * within the left and right edges of the seek bar.
 *
 * NOTE: The v1 class had fixed alignment modes as well as a label to indicate total duration
 * of video. Those have been removed in this one.
 */
public class VideoControlSeekBarV3 extends ConstraintLayout
        implements VideoControlWidget {

    public static final String LOG_TAG = "VideoControlSeekBarV3";

    // MARK - Common - Interfaces
    public interface OnVideoPositionChangeListener {
        void onPositionChanged(long videoPosition);
    }

    // MARK - Common - Members (View)
    public BelsarioTextView mPositionLabel;
    public BelsarioSeekBar mSeekBar;

    // MARK - Common - Members (Non-View)
    public OnVideoPositionChangeListener mOnVideoPositionChangeListener;
    public boolean mIsTracking;
    /**
     * Left x of the position label in this view's coordinates, written by onProgressChanged and
     * read by onLayout; it stays 0 until the first progress change.
     */
    public float positionLabelX;

    // MARK - Constructors
    public VideoControlSeekBarV3(Context context) {
        this(context, null);
    }

    public VideoControlSeekBarV3(Context context, AttributeSet attrs) {
        // No default style attribute is supplied here, and init reads no styled attributes at all.
        this(context, attrs, 0);
    }

    public VideoControlSeekBarV3(Context context, AttributeSet attrs,
                                 int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle, 0);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public VideoControlSeekBarV3(Context context, AttributeSet attrs,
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
            // An ad pause only disables the bar, leaving the label text, progress and label
            // position untouched.
            mSeekBar.setEnabled(false);
            return;
        }

        if ((CurrentVideoModel.getInstance().getCurrentVideo() != null &&
                CurrentVideoModel.getInstance().getCurrentVideo().isLive()) ||
                videoStatus.isLive()) {
            // handling live videos
            mPositionLabel.setText("LIVE");
            // Max 1 with progress 1 draws a full bar; any resulting progress callback places the
            // LIVE label against the right edge through the clamp in onProgressChanged.
            mSeekBar.setMax(1);
            mSeekBar.setProgress(1);
            mSeekBar.setEnabled(false);
        } else {

            // Skipped while dragging so incoming statuses do not pull the thumb and label away
            // from where the user holds them; nothing else is updated during a drag.
            if (!mIsTracking) {
                mPositionLabel.setText(StringUtils.getDisplayTimeText((int) videoStatus.getVideoPosition()));
                mPositionLabel.setVisibility(View.VISIBLE);
                // This progress change reaches onProgressChanged with fromUser false, which
                // repositions the label without touching the text just set.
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
        layoutInflater.inflate(R.layout.vzb_view_video_seekbar_v3, this);

        mPositionLabel = this.findViewById(R.id.videoSeekBar_positionLabel_v3);
        mSeekBar = this.findViewById(R.id.videoSeekBar_seekBar_v3);

        mSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);

        // Set defaults
        mPositionLabel.setText("00:00");
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super measures the children under their constraints first; the code below reuses those
        // measured sizes and then overrides both the children and this view.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The parent's size is taken whatever the spec mode, so the view reports the full offered
        // width.
        int totalWidth = MeasureSpec.getSize(widthMeasureSpec);
        int totalHeight;
        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();
        Logger.v(LOG_TAG, "onMeasure()" +
                " measuredWidth = " + measuredWidth +
                "\nmeasuredHeight = " + measuredHeight +
                "\npaddingLeft = " + paddingLeft +
                "\npaddingTop = " + paddingTop +
                "\npaddingRight = " + paddingRight +
                "\npaddingBottom = " + paddingBottom +
                "\nusableWidth = " + (measuredWidth - paddingLeft - paddingRight) +
                "\nusableHeight = " + (measuredHeight - paddingTop - paddingBottom) +
                "\nwidthGivenByParent = " + totalWidth
        );


        // Start with seek bar measurement

        int seekbarWidth = totalWidth - paddingLeft - paddingRight; // account for left and right padding
        // Example: an offered width of 1000 with padding 20 on each side forces the bar to exactly
        // 960 wide, keeping the height super gave it.
        int seekbarWidthMeasureSpec = MeasureSpec.makeMeasureSpec(seekbarWidth, MeasureSpec.EXACTLY); // exact mSeekBar width

        int seekbarHeight = mSeekBar.getMeasuredHeight();
        int seekbarHeightMeasureSpec = MeasureSpec.makeMeasureSpec(seekbarHeight, MeasureSpec.EXACTLY); //exact mSeekBar height

        mSeekBar.measure(seekbarWidthMeasureSpec, seekbarHeightMeasureSpec);
        Logger.v(LOG_TAG, "onMeasure()" +
                " seekbarWidth = " + seekbarWidth +
                "\nseekbarHeight = " + seekbarHeight
        );

        int positionLabelWidth = mPositionLabel.getMeasuredWidth();
        int positionLabelWidthMeasureSpec = MeasureSpec.makeMeasureSpec(positionLabelWidth, MeasureSpec.EXACTLY); //exact mPositionLabel width

        int positionLabelHeight = mPositionLabel.getMeasuredHeight();
        int positionLabelHeightMeasureSpec = MeasureSpec.makeMeasureSpec(positionLabelHeight, MeasureSpec.EXACTLY); //exact mPositionLabel height

        // Re-measured at exactly the size super already gave it.
        mPositionLabel.measure(positionLabelWidthMeasureSpec, positionLabelHeightMeasureSpec);

        Logger.v(LOG_TAG, "onMeasure()" +
                " positionLabelWidth = " + positionLabelWidth +
                "\npositionLabelHeight = " + positionLabelHeight
        );

        // The height reserves two label heights plus the bar and vertical padding; onLayout uses
        // one above the bar, leaving the other as space beneath it. Example: bar 40, label 30,
        // padding 10 top and bottom gives 40 + 60 + 20 = 120.
        int totalHeightMeasureSpec = seekbarHeight + (positionLabelHeight * 2) + paddingTop + paddingBottom;

        totalHeight = totalHeightMeasureSpec;
        setMeasuredDimension(totalWidth, totalHeight);


        Logger.v(LOG_TAG, "onMeasure()" +
                " totalWidth = " + totalWidth +
                "\ntotalHeight = " + totalHeight
        );

    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // super positions children by their constraints, and the two layout calls below then
        // override the label and bar positions.
        super.onLayout(changed, l, t, r, b);

        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();
        Logger.v(LOG_TAG, "onLayout()" +
                " measuredWidth = " + measuredWidth +
                "\nmeasuredHeight = " + measuredHeight +
                "\npaddingLeft = " + paddingLeft +
                "\npaddingTop = " + paddingTop +
                "\npaddingRight = " + paddingRight +
                "\npaddingBottom = " + paddingBottom +
                "\nusableWidth = " + (measuredWidth - paddingLeft - paddingRight) +
                "\nusableHeight = " + (measuredHeight - paddingTop - paddingBottom)
        );

        // The float x from onProgressChanged is truncated to whole pixels, and the label's top
        // sits at the top padding.
        int positionLabelLeft = (int) positionLabelX;
        int positionLabelRight = positionLabelLeft + mPositionLabel.getMeasuredWidth();
        int positionLabelTop = paddingTop;
        int positionLabelHeight =  mPositionLabel.getMeasuredHeight();
        int positionLabelBottom = positionLabelTop + positionLabelHeight;
        mPositionLabel.layout(positionLabelLeft, positionLabelTop, positionLabelRight, positionLabelBottom);
        int positionLabelWidth = mPositionLabel.getMeasuredWidth();

        Logger.v(LOG_TAG, "onLayout()" +
                " positionLabelWidth = " + positionLabelWidth +
                "\npositionLabelHeight = " + positionLabelHeight +
                "\npositionLabelLeft = " + positionLabelLeft +
                "\npositionLabelTop = " + positionLabelTop +
                "\npositionLabelRight = " + positionLabelRight +
                "\npositionLabelBottom = " + positionLabelBottom

        );

        // The bar starts where the label ends, at the left padding, with the width forced in
        // onMeasure; a width of 960 with padding 20 spans 20 to 980.
        int seekbarTop = positionLabelBottom;
        int seekbarLeft = paddingLeft;
        int seekbarWidth = mSeekBar.getMeasuredWidth();
        int seekbarRight = seekbarLeft + seekbarWidth;
        int seekbarHeight = mSeekBar.getMeasuredHeight();
        int seekbarBottom = seekbarTop + seekbarHeight;
        mSeekBar.layout(seekbarLeft, seekbarTop, seekbarRight, seekbarBottom);

        Logger.v(LOG_TAG, "onLayout()" +
                " seekbarWidth = " + seekbarWidth +
                "\nseekbarHeight = " + seekbarHeight +
                "\nseekbarLeft = " + seekbarLeft +
                "\nseekbarTop = " + seekbarTop +
                "\nseekbarRight = " + seekbarRight +
                "\nseekbarBottom = " + seekbarBottom

        );

    }



    // MARK : SeekBar Listener
    public SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        // Runs for programmatic progress changes as well as drags, so the label follows statuses
        // too; the new x takes effect when onLayout next runs.
        @Override
        public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {

            // 1. Calculate the x position of the position label (applied in onLayout).
            //    The position label sits above the seekbar on the Y-axis.
            //    Its X-axis has to account for the thumb offset on both
            //    sides of the seekbar.
            // 2. Update position label text

            // 1.
            int seekbarMax = seekBar.getMax() > 0 ? seekBar.getMax() : 1;
            // The guard keeps a zero max from becoming the divisor; the ratio uses getProgress,
            // the same value as the position argument, giving 0 to 1.
            float seekbarProgressRatio = (seekBar.getProgress() * 1.0f)/seekbarMax;
            float thumbOffset = seekBar.getThumbOffset();
            // The thumb centre travels along the bar width minus a thumb offset at each end; width
            // 400 and offset 16 give a 368 line, and progress 25 of 100 puts the thumb 92 along
            // it.
            int seekbarLineWidth = seekBar.getMeasuredWidth() - ((int)(thumbOffset * 2.0f));
            int thumbPositionRelativeToLine = (int)(seekbarLineWidth * seekbarProgressRatio);
            float positionLabelWidth = mPositionLabel.getMeasuredWidth();

            // The next steps will prevent the position label from "pushing" out of bounds
            // by centering it on the thumb and then clamping it to the seekbar's edges.
            float positionLabelHalfWidth = positionLabelWidth * 1f/2;
            float seekbarOffset = seekBar.getX(); // Also relative to its parent, i.e. the root container
            // Continuing the example with the bar at x 0 and a 60-wide label: 0 + 16 + 92 - 30 =
            // 78, so the label's centre at 108 is over the thumb.
            float uncorrectedPositionLabelX = seekbarOffset + thumbOffset + thumbPositionRelativeToLine - positionLabelHalfWidth;
            // The Seek position text cannot move outside the left edge, so set to max(computed, leftEdgePosition)
            positionLabelX = Math.max(uncorrectedPositionLabelX, seekbarOffset);

            // The Seek position text cannot move outside the right edge, so set to min(computed, rightEdgePosition)
            float seekbarRight = seekbarOffset + seekBar.getMeasuredWidth();
            // At progress 100 the sum gives 16 + 368 - 30 = 354, and 354 + 60 = 414 exceeds 400,
            // so the label is pulled back to 340, flush with the right edge.
            if (positionLabelX + positionLabelWidth > seekbarRight) {
                positionLabelX = seekbarRight - positionLabelWidth;
            }

            Logger.d(LOG_TAG, "onProgressChanged" +
                    " position = " + position +
                    "\nseekbarMax = " + seekbarMax +
                    "\nprogressRatio = " + seekbarProgressRatio +
                    "\nseekbarLineWidth = " + seekbarLineWidth +
                    "\nthumbPositionRelativeToLine = " + thumbPositionRelativeToLine +
                    "\nthumbOffset = " + thumbOffset +
                    "\npositionLabelHalfWidth = " + positionLabelHalfWidth +
                    "\npositionLabelX = " + positionLabelX
            );

            // 2.
            if (fromUser) {
                // the user is dragging, update label
                mPositionLabel.setText(StringUtils.getDisplayTimeText(position));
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
                // Only the final progress is reported, widened to long, once the drag ends; the
                // flag is cleared first so the next status updates the bar again.
                mOnVideoPositionChangeListener.onPositionChanged(seekBar.getProgress());
            }
        }
    };

}
