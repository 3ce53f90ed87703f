package tv.belsario.ui.presentations.views;

import tv.belsario.sync.message.VideoStatusMessage;

/**
 * A player control that redraws itself from each video status the TV sends.
 */
public interface VideoControlWidget {

    void updateStatus(VideoStatusMessage videoStatus);
}
