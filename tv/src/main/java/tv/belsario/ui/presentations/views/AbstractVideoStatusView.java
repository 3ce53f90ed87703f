package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.annotation.RequiresApi;

import tv.belsario.sync.message.VideoStatusMessage;

/**
 * Describes a UI component which updates itself in response to {@link
 * tv.belsario.sync.message.VideoStatusMessage} objects
 *
 */
public class AbstractVideoStatusView extends RelativeLayout implements VideoControlWidget {

    public AbstractVideoStatusView(Context context) {
        super(context);
    }

    public AbstractVideoStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbstractVideoStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public AbstractVideoStatusView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Override this to set the status UI.  This should also return a boolean to indicate whether or
     * not the status is one that the component cares about - if not, the component will be hidden.
     */
    public boolean respondToStatus(VideoStatusMessage videoStatus) {
        return true;
    }

    @Override
    public void updateStatus(VideoStatusMessage videoStatus) {
        // Visibility is set again on every status, so a view hidden by one status shows again on
        // the next one it accepts.
        if (respondToStatus(videoStatus)) {
            setVisibility(VISIBLE);
        } else {
            setVisibility(GONE);
        }
    }

}
