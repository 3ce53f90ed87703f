/*
 * Suppresses or edits incoming video status messages for a short time after a filter is enabled
 * for a video. Each enableFilter call stores one SyncFilterEntry under the video's GUID in
 * mFilters and replaces any earlier entry for that GUID. shouldFilter looks up the entry by the
 * message's GUID to decide what to do. Entries expire by elapsed time and are removed lazily,
 * either when shouldFilter meets one or when cleanFilters runs at the start of each enableFilter.
 * Stop, pause, play and seek entries can drop a message, while closed-caption entries only change
 * the message's current text track and let it through.
 */
package tv.belsario.model.controllers.services.sync.extensions.filter;

import android.text.TextUtils;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import tv.belsario.core.VideoInfo;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.SyncTextTrack;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.utils.Logger;

/**
 * SyncFilter is a component that decides whether certain messages should be filtered or not.
 */
public class SyncFilter {

    public final static String LOG_TAG = "SyncFilter";

    /**
     * Both limits are compared with elapsed milliseconds in isExpired. A STOP filter lasts 4000
     * ms. The others last 2000 ms.
     */
    public final static long SYNC_STOP_FILTER_TIME = 4000;
    public final static long SYNC_DEFAULT_FILTER_TIME = 2000;
    /**
     * Half-width, in milliseconds, of the window around a seek target: a SEEK entry drops a status
     * whose video position is more than 30000 ms on either side of the target.
     */
    public final static int THIRTY_SECS = 30000;

    public enum SyncFilterType {
        CC_OFF_FILTER,
        CC_ON_FILTER,
        NO_FILTER,
        SEEK_FILTER,
        STOP_FILTER,
        PAUSE_FILTER,
        PLAY_FILTER
    }

    /**
     * Holds one active filter for one video. The expiry clock runs from mFilterStartTime, which is
     * set when the entry is created and set again in enableFilter.
     */
    public static class SyncFilterEntry {
        public VideoInfo mFilteredVideoInfo;
        public SyncFilterType mFilterType;
        public Date mFilterStartTime = new Date();
        public long mTargetPosition;

        /**
         * Returns milliseconds elapsed since mFilterStartTime.
         */
        public long getElapsedTime() {
            return new Date().getTime() - mFilterStartTime.getTime();
        }

        /**
         * The comparisons are strict, so a STOP entry is still live at exactly 4000 ms elapsed and
         * expires at 4001 ms. SEEK, CC and PLAY/PAUSE entries expire after 2000 ms. A NO_FILTER
         * entry matches none of the cases, so it stays until it is replaced or removed.
         */
        public boolean isExpired() {
            if (getElapsedTime() > SYNC_STOP_FILTER_TIME && mFilterType == SyncFilterType.STOP_FILTER) {
                return true;
            }
            if (getElapsedTime() > SYNC_DEFAULT_FILTER_TIME && mFilterType == SyncFilterType.SEEK_FILTER) {
                return true;
            }
            if (getElapsedTime() > SYNC_DEFAULT_FILTER_TIME && (mFilterType == SyncFilterType.CC_ON_FILTER || mFilterType == SyncFilterType.CC_OFF_FILTER)) {
                return true;
            }
            if (getElapsedTime() > SYNC_DEFAULT_FILTER_TIME && (mFilterType == SyncFilterType.PLAY_FILTER || mFilterType == SyncFilterType.PAUSE_FILTER)) {
                return true;
            }

            return false;
        }
    }

    /**
     * Members
     */

    public Map<String, SyncFilterEntry> mFilters;

    /**
     * Constructor
     */

    public SyncFilter() {
        // A concurrent map lets cleanFilters and toString iterate while entries are put or
        // removed, without ConcurrentModificationException.
        mFilters = new ConcurrentHashMap<>();
        disableFilters();
    }

    /**
     * Returns true when the message should be dropped. Only a VideoStatusMessage with a non-empty
     * GUID and a live entry can be dropped. Every other path returns false, including the CC
     * cases, which change the message in place first.
     */
    public boolean shouldFilter(SyncMessage msg) {
        // evaluate msg
        if (!( msg instanceof VideoStatusMessage )) {
            // only filter HBs
            return false;
        }

        final VideoStatusMessage vsm = (VideoStatusMessage) msg;
        // look for filter for current msg guid
        final String videoGUID = vsm.getGUID();
        // A null or empty GUID never matches, which agrees with enableFilter never storing an
        // entry under an empty key.
        SyncFilterEntry entry = TextUtils.isEmpty(videoGUID) ? null : mFilters.get(videoGUID);
        if (entry == null) {
            // for null entry, should not filter
            return false;
        }

        if (entry.mFilterType == SyncFilterType.NO_FILTER) {
            return false;
        }

        // An expired entry is removed and not applied, so the message that finds it passes
        // unfiltered and later messages see no entry.
        if (entry.isExpired()) {
            mFilters.remove(videoGUID);
            return false;
        }

        if (entry.mFilterType == SyncFilterType.STOP_FILTER) {
            // filter any status
            Logger.w(LOG_TAG, "FILTERING for STOP!");
            Logger.w(LOG_TAG, String.format("Message = %s", msg.toString()));
            Logger.w(LOG_TAG, toString());
            return true;
        }

        // A PAUSE entry drops only PLAYING reports, and any other status passes.
        if (entry.mFilterType == SyncFilterType.PAUSE_FILTER && "PLAYING".equals(vsm.getVideoStatus())) {
            // filter only if playing
            Logger.w(LOG_TAG, "FILTERING for PAUSE!");
            Logger.w(LOG_TAG, String.format("Message = %s", msg.toString()));
            Logger.w(LOG_TAG, toString());
            return true;
        }

        if (entry.mFilterType == SyncFilterType.PLAY_FILTER && "PAUSED_BY_USER".equals(vsm.getVideoStatus())) {
            // filter only if paused by user
            Logger.w(LOG_TAG, "FILTERING for PLAY!");
            Logger.w(LOG_TAG, String.format("Message = %s", msg.toString()));
            Logger.w(LOG_TAG, toString());
            return true;
        }

        // Example: with a target of 60000, a PLAYING report at 95000 gives 60000 + 30000 < 95000,
        // so it is dropped, while a report at 80000 falls inside the window and passes. A target
        // of 0, which the two-argument enableFilter always supplies, turns this check off.
        // Statuses other than the four listed also pass.
        if (entry.mFilterType == SyncFilterType.SEEK_FILTER &&
                ("PLAYING".equals(vsm.getVideoStatus()) ||
                        "BUFFERING".equals(vsm.getVideoStatus()) ||
                        "LOADING".equals(vsm.getVideoStatus()) ||
                        "PAUSED_BY_USER".equals(vsm.getVideoStatus())) &&
                0 != entry.mTargetPosition &&
                (entry.mTargetPosition + THIRTY_SECS < vsm.getVideoPosition() ||
                        entry.mTargetPosition - THIRTY_SECS > vsm.getVideoPosition())) {
            Logger.w(LOG_TAG, "FILTERING for SEEK!");
            Logger.w(LOG_TAG,"Message = " + msg.toString());
            Logger.w(LOG_TAG, toString());
            return true;
        }

        // A CC_OFF entry clears any current text track on the message instead of dropping it.
        // Messages with no closed-caption data, or no current track, pass unchanged.
        if (entry.mFilterType == SyncFilterType.CC_OFF_FILTER &&
                vsm.getClosedCaptions() != null && vsm.getClosedCaptions().getCurrentTextTrack() != null) {
            vsm.getClosedCaptions().setCurrentTextTrack(null);
            Logger.w(LOG_TAG, "MODIFYING for CC OFF!");
            Logger.w(LOG_TAG, "Message = " + vsm);
            return false;
        }

        if (entry.mFilterType == SyncFilterType.CC_ON_FILTER &&
                vsm.getClosedCaptions() != null && vsm.getClosedCaptions().getCurrentTextTrack() == null) {
            // let's add a dummy one, so that the UI accounts for CCs being on ...
            SyncTextTrack dummyTrack = new SyncTextTrack(1L, "fake");
            // The placeholder makes the message report captions as on. A message that already
            // carries a track is left as it is.
            vsm.getClosedCaptions().setCurrentTextTrack(dummyTrack);
            Logger.w(LOG_TAG, "MODIFYING for CC ON!");
            Logger.w(LOG_TAG,"Message = " + msg);
            return false;
        }

        return false;
    }

    public void enableFilter(SyncFilterType action, VideoInfo videoInfo) {
        enableFilter(action, videoInfo, 0);
    }

    /**
     * Calls cleanFilters first, so each call also removes expired entries for other videos. The
     * new entry replaces any existing one for the same GUID, so only the latest action per video
     * is filtered. If the video info is null or has no GUID, nothing is stored.
     */
    public void enableFilter(SyncFilterType action, VideoInfo videoInfo, long targetPosition) {
        // trim old items which expired
        cleanFilters();

        SyncFilterEntry entry = new SyncFilterEntry();

        entry.mFilteredVideoInfo = videoInfo;
        entry.mFilterType = action;
        entry.mFilterStartTime = new Date();

        entry.mTargetPosition = targetPosition;

        // add the item to be filtered
        String videoGUID = getFilterKey(videoInfo);
        if (!TextUtils.isEmpty(videoGUID)) {
            mFilters.put(videoGUID, entry);
        }

        // log
        Logger.v(LOG_TAG, "Enable filter");
        Logger.v(LOG_TAG, this.toString());
    }

    /**
     * Removes only the entry keyed by this video's GUID. With a null video or an empty GUID,
     * nothing is removed and a warning is logged instead.
     */
    public void disableFilters(VideoInfo videoInfo) {
        // remove the filter for this video
        String videoGUID = getFilterKey(videoInfo);
        if (!TextUtils.isEmpty(videoGUID)) {
            mFilters.remove(videoGUID);
            Logger.v(LOG_TAG, String.format("Disable filters for %s", videoInfo));
        } else {
            Logger.w(LOG_TAG, String.format("Trying to disable filters for a null video"));
        }
        // log
        Logger.v(LOG_TAG, this.toString());
    }

    /**
     * Clears every entry, whatever its type or age.
     */
    public void disableFilters() {
        // clean the filter array
        mFilters.clear();

        // log
        Logger.v(LOG_TAG, "Disable filters");
        Logger.v(LOG_TAG, this.toString());
    }

    /**
     * Object overrides
     */

    @Override
    public String toString() {
        final StringBuilder textBuilder = new StringBuilder();

        // put in key value pairs
        textBuilder.append("------------------------------------\n");
        textBuilder.append("Sync HB Filter\n");
        textBuilder.append("------------------------------------\n");
        for (Map.Entry<String, SyncFilterEntry> item : mFilters.entrySet()) {
            textBuilder.append(String.format("FilteredVideoInfo       = %s\n", item.getValue().mFilteredVideoInfo));
            textBuilder.append(String.format("FilterType              = %s\n", item.getValue().mFilterType));
            textBuilder.append(String.format("FilterTimeLeft          = %d\n", item.getValue().getElapsedTime()));
            textBuilder.append(String.format("TargetPosition          = %d\n", item.getValue().mTargetPosition));
            textBuilder.append("------------------------------------\n");
        }

        return textBuilder.toString();
    }

    /**
     * Helpers
     */

    public final void cleanFilters() {
        // trim entries which can be released
        final Iterator<Map.Entry<String, SyncFilterEntry>> it = mFilters.entrySet().iterator();
        // The concurrent map's entry-set iterator supports remove, so expired entries are dropped
        // during the walk itself.
        while (it.hasNext()) {
            final Map.Entry<String, SyncFilterEntry> entry = it.next();
            if (entry.getValue().isExpired()) {
                it.remove();
            }
        }

        // log
        Logger.v(LOG_TAG, "Clean filters");
        Logger.v(LOG_TAG, this.toString());
    }

    /**
     * Builds the map key for a video: its GUID, or an empty string when the video or its GUID is
     * null or empty. Every caller treats the empty string as "no key" and skips the map.
     */
    public final String getFilterKey(VideoInfo videoInfo) {
        String videoGUID = "";

        if (videoInfo != null) {
            videoGUID = !TextUtils.isEmpty(videoInfo.getGUID()) ? videoInfo.getGUID() : "";
        }

        return videoGUID;
    }
}
