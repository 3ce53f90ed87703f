/*
 * Status view shown only while the player reports BUFFERING or LOADING, with a label naming which
 * one. It inflates its layout into itself and stretches the loading container to fill the view.
 * The inherited updateStatus hides it whenever respondToStatus returns false.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.RequiresApi;

import tv.belsario.R;
import tv.belsario.sync.message.VideoStatusMessage;

/**
 * UI component that shows video content status
 *
 */
public class ContentStatusView extends AbstractVideoStatusView {

    public BelsarioTextView mLabel;

    public ContentStatusView(Context context) {
        this(context, null);
    }

    public ContentStatusView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.vzb_contentStatusViewStyle);
    }

    public ContentStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ContentStatusView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    public void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {

        LayoutInflater.from(context).inflate(R.layout.vzb_view_content_status, this);

        // Extend the loading container to fill up the entire view
        ViewGroup containerVG = (ViewGroup) findViewById(R.id.vzb_player_loadingContainer);
        // Both dimensions are overridden whatever the inflated layout declares, so the container
        // covers the whole status view.
        containerVG.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        containerVG.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

        mLabel = (BelsarioTextView) findViewById(R.id.player_loadingLabel);
    }

    @Override
    public boolean respondToStatus(VideoStatusMessage status) {
        String playerState = status.getVideoStatus();

        // Comparing from the literal side means a null status string falls through to false and
        // hides the view; the status message itself must be non-null.
        if ("BUFFERING".equals(playerState)) {
            mLabel.setText("Buffering");
            return true;
        }

        if ("LOADING".equals(playerState)) {
            mLabel.setText("Loading");
            return true;
        }

        return false;
    }

}
