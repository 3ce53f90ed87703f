/*
 * Holds at most one filter per video key and applies it to incoming video status messages. Callers
 * set filters with enableFilter or enableUiStateFilter; filterMessage then returns true to drop a
 * message, or edits it in place and returns false. Keys are the ActiveApp GUID, and messages with
 * an empty GUID are looked up under UI_STATE_KEY. A match does not use up an entry: it stays until
 * it expires (4000 ms for stop, 2000 ms for the other typed filters), is replaced, or is removed
 * by disableFilters or clearFilters.
 */
package tv.belsario.repackaged;

import android.text.TextUtils;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import tv.belsario.api.VideoTrackInfo;
import tv.belsario.sync.message.HelloMessage;
import tv.belsario.sync.message.SyncAudioTrack;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.SyncTextTrack;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.utils.Logger;

public class SyncFilter {
    
    private static final String TAG = "SyncFilter";
    public static final String UI_STATE_KEY = "ui-state-temp";
    
    /**
     * The seek filter lets positions within 30000 ms either side of the target through. With
     * target 100000, positions 70000 to 130000 pass and 140000 is dropped.
     */
    private static final int SEEK_TOLERANCE_MS = 30000;
    
    /**
     * Lifetime of each typed filter except STOP. NO_FILTER has no lifetime and never expires.
     */
    private static final long FILTER_TIMEOUT_MS = 2000;
    private static final long STOP_TIMEOUT_MS = 4000;

    // Track type value of an audio track
    private static final int AUDIO_TRACK_TYPE = 2;

    /**
     * NO_FILTER entries are stored and never expire, but filterMessage skips them, so they change
     * no message.
     */
    public static enum FilterType {
        CC_OFF_FILTER,
        CC_ON_FILTER,
        AUDIO_TRACK_FILTER,
        NO_FILTER,
        SEEK_FILTER,
        STOP_FILTER,
        PAUSE_FILTER,
        PLAY_FILTER,
        UI_STATE_FILTER,
    }
        
    /**
     * One enabled filter. createdAt starts its lifetime, targetPosition is read only for SEEK,
     * uiState only for UI_STATE and info only for AUDIO_TRACK.
     */
    static class FilterEntry {
        private ActiveApp info;
        private FilterType type;
        private long targetPosition;
        private Date createdAt;
        private JSONObject uiState;
        
        public FilterEntry() {
            createdAt = new Date();
        }
        
        /**
         * Wall-clock difference taken from Date, so a change to the system time changes the age.
         */
        public long getElapsedMs() {
            Date now = new Date();
            return (now.getTime() - createdAt.getTime());
        }
        
        /**
         * Example: a SEEK entry 2500 ms old is expired, while a STOP entry of the same age is not,
         * since its limit is 4000.
         */
        public boolean isExpired() {
            if (getElapsedMs() > STOP_TIMEOUT_MS && type==FilterType.STOP_FILTER) {
                return true;
            } else if (getElapsedMs() > FILTER_TIMEOUT_MS && type==FilterType.SEEK_FILTER) {
                return true;
            } else if (getElapsedMs() > FILTER_TIMEOUT_MS && type==FilterType.UI_STATE_FILTER) {
                return true;
            } else if (getElapsedMs() > FILTER_TIMEOUT_MS && (type==FilterType.CC_ON_FILTER || type==FilterType.CC_OFF_FILTER)) {
                return true;
            } else if (getElapsedMs() > FILTER_TIMEOUT_MS && (type==FilterType.PLAY_FILTER || type==FilterType.PAUSE_FILTER)) {
                return true;
            } else if (getElapsedMs() > FILTER_TIMEOUT_MS && type==FilterType.AUDIO_TRACK_FILTER) {
                return true;
            }
            return false;
        }
    }
    
    /**
     * A ConcurrentHashMap, whose iterators support remove and do not throw
     * ConcurrentModificationException while the map changes.
     */
    private Map<String, FilterEntry> filters;
    
    public SyncFilter()
    {
        filters = new ConcurrentHashMap<String, FilterEntry>();
        // The map is new and empty at this point, so this call only logs.
        clearFilters();
    }
           
    // Remove all filters that have expired.
    private void clearExpiredFilters() {    
        // Called only from enableFilter. Between enables, expired entries stay in the map until
        // filterMessage looks them up.
        Iterator<?> iterator = filters.entrySet().iterator();
                 
        while (iterator.hasNext()) {        
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iterator.next();
            FilterEntry filter = (FilterEntry) entry.getValue();
            if (filter.isExpired()) {
                iterator.remove();
            }
        }
        Logger.v(TAG, "Clean filters");
        Logger.v(TAG, toString());
    }
    
    /**
     * Returns "" for a null info or an empty GUID. Callers treat "" as no key and then store or
     * remove nothing.
     */
    private String getFilterKey(ActiveApp info) {
        if (info != null && !TextUtils.isEmpty(info.getGUID())) {
            return info.getGUID();
        }
        else {
            return "";
        }
    }
    
    /**
     * Returns true only for a message to drop. False means pass, possibly after the message was
     * changed in place. Non-video messages, and messages with no entry for their key, pass
     * untouched.
     */
    public boolean filterMessage(SyncMessage message) {
        // Right now, we only support modifying/filtering video status messages
        if (!(message instanceof VideoStatusMessage)) {
            return false;
        }
        
        VideoStatusMessage videoMsg = (VideoStatusMessage) message;
        
        String filterKey = videoMsg.getGUID();
        // A null GUID stays null and finds no entry below. An empty one is redirected to
        // UI_STATE_KEY, the constant enableUiStateFilter builds its ActiveApp from.
        if (filterKey != null && filterKey.isEmpty()) {
            filterKey = UI_STATE_KEY;
        }
        
        FilterEntry filterEntry = TextUtils.isEmpty(filterKey) ? null : filters.get(filterKey);
        if (message instanceof HelloMessage) {
            Logger.e(TAG, "Received HelloMessage when filter is " + filterEntry + " for key " + filterKey + ", filter type " + ((filterEntry!=null) ? filterEntry.type : "null") + " isExpired " + ((filterEntry!=null) ? filterEntry.isExpired() : "null"));
        }
        if (filterEntry == null) {
            return false;
        }
        
        if (filterEntry.type != FilterType.NO_FILTER) {
            // An expired entry is removed and not applied, so the message that finds it passes
            // unfiltered and later messages see no entry.
            if (filterEntry.isExpired()) {
                filters.remove(filterKey);
                return false;
            }
        
            // STOP drops every message for the key until the entry expires or is removed.
            if (filterEntry.type == FilterType.STOP_FILTER) {
                Logger.w(TAG, "FILTERING for STOP!");
                Logger.w(TAG, String.format("Message = %s", message.toString()));
                Logger.w(TAG, toString());
                return true;
            }
            
            // PAUSE drops only PLAYING reports, and PLAY below drops only PAUSED_BY_USER reports;
            // all other statuses pass.
            if (filterEntry.type == FilterType.PAUSE_FILTER && "PLAYING".equals(videoMsg.getVideoStatus())) {
                Logger.w(TAG, "FILTERING for PAUSE!");
                Logger.w(TAG, String.format("Message = %s", message.toString()));
                Logger.w(TAG, toString());
                return true;
            }
            
            if (filterEntry.type == FilterType.PLAY_FILTER && "PAUSED_BY_USER".equals(videoMsg.getVideoStatus())) {
                Logger.w(TAG, "FILTERING for PLAY!");
                Logger.w(TAG, String.format("Message = %s", message.toString()));
                Logger.w(TAG, toString());
                return true;
            }
            
            // A Hello message gets the stored uiState written into it and passes. Other messages
            // under a UI_STATE entry fall through the remaining checks and pass unchanged.
            if (filterEntry.type == FilterType.UI_STATE_FILTER && message instanceof HelloMessage) {
                Logger.w(TAG, "FILTERING for UI_STATE! - but allowing HelloMessage through to set state " + filterEntry.uiState);
                Logger.w(TAG, String.format("Message = %s", message.toString()));
                Logger.w(TAG, toString());
                HelloMessage helloMessage = (HelloMessage)message;
                helloMessage.setCurrentUIState(filterEntry.uiState);
                return false;
            }
            
            // A message is dropped only for the four listed statuses, a non-zero target and a
            // position outside the tolerance. A target of 0, which the two-argument enableFilter
            // always passes, turns the check off. Example: with target 60000, position 95000
            // (above 90000) is dropped and 85000 passes.
            if (filterEntry.type == FilterType.SEEK_FILTER 
                    &&
                        ("PLAYING".equals(videoMsg.getVideoStatus()) || "BUFFERING".equals(videoMsg.getVideoStatus()) || "LOADING".equals(videoMsg.getVideoStatus()) || "PAUSED_BY_USER".equals(videoMsg.getVideoStatus()))
                    && 
                        (0 != filterEntry.targetPosition)
                            && 
                            (
                                    (filterEntry.targetPosition + SEEK_TOLERANCE_MS < videoMsg.getVideoPosition()) || 
                                    (filterEntry.targetPosition - SEEK_TOLERANCE_MS > videoMsg.getVideoPosition())
                            )
            ) {
                Logger.w(TAG, "FILTERING for SEEK!");
                Logger.w(TAG, "Message = " + message.toString());
                Logger.w(TAG, toString());
                return true;
            }
            
            // CC_OFF clears the message's current text track, but only when one is set.
            if ((filterEntry.type == FilterType.CC_OFF_FILTER) && videoMsg.getClosedCaptions()!=null && videoMsg.getClosedCaptions().getCurrentTextTrack()!=null) {
                videoMsg.getClosedCaptions().setCurrentTextTrack(null);
                Logger.w(TAG, "MODIFYING for CC OFF!");
                Logger.w(TAG, "Message = " + videoMsg);
                return false;
            }
            
            // CC_ON inserts a placeholder track (id 1, name "fake") only when the message has
            // none; an existing track is kept.
            if ((filterEntry.type == FilterType.CC_ON_FILTER) && videoMsg.getClosedCaptions()!=null && videoMsg.getClosedCaptions().getCurrentTextTrack()==null) {
                SyncTextTrack fake = new SyncTextTrack(1L, "fake");
                videoMsg.getClosedCaptions().setCurrentTextTrack(fake);
                Logger.w(TAG, "MODIFYING for CC ON!");
                Logger.w(TAG, "Message = " + message);

                return false;
            }
            
            // info is dereferenced here, so AUDIO_TRACK entries need a non-null info. The first
            // track of type AUDIO_TRACK_TYPE in the filter's current tracks replaces the message's
            // current audio track; with no such track the message passes unchanged.
            if ((filterEntry.type == FilterType.AUDIO_TRACK_FILTER) && videoMsg.getAudioTracks()!=null && filterEntry.info.getTrackInfo().getCurrentTracks() != null && !filterEntry.info.getTrackInfo().getCurrentTracks().isEmpty()) {
                Iterator<VideoTrackInfo> it = filterEntry.info.getTrackInfo().getCurrentTracks().iterator();
                while (it.hasNext()) {
                    VideoTrackInfo trackInfo = it.next();
                    if (trackInfo.getType() == AUDIO_TRACK_TYPE) {
                        videoMsg.getAudioTracks().setCurrentAudioTrack(new SyncAudioTrack(trackInfo.getId(), trackInfo.getLanguage(), trackInfo.getName()));
                        Logger.v(TAG, "MODIFYING for AUDIO TRACK!, message = " + message);
                        break;
                    }
                }
                return false;
            }
        }
            
        return false;         
    }
       
    public void enableUiStateFilter(JSONObject currentUiState) {
        ActiveApp uiStateFilterInfo = new ActiveApp(UI_STATE_KEY, UI_STATE_KEY, "", false, false);
        enableFilter(FilterType.UI_STATE_FILTER, uiStateFilterInfo, 0, currentUiState);
    }
    
    /**
     * Target 0 turns off the seek position check, and an empty JSONObject becomes the UI state.
     */
    public void enableFilter(FilterType type, ActiveApp info) {
        enableFilter(type, info, 0, new JSONObject());
    }
    
    /**
     * Enables a filter for the video's key, replacing any filter already set for it.
     * 
     * @param type
     * @param info
     * @param targetPosition
     * @param uiState
     */
    public void enableFilter(FilterType type, ActiveApp info, long targetPosition, JSONObject uiState) {
        // Purging here matters because filterMessage only removes the expired entries it happens
        // to look up.
        clearExpiredFilters();
        FilterEntry filter = new FilterEntry();
        filter.info = info;
        filter.type = type;
        filter.createdAt = new Date();
        filter.targetPosition = targetPosition;
        filter.uiState = uiState;
        
        String filterKey = getFilterKey(info);
        // With an empty key nothing is stored, so the call has no effect, though it is still
        // logged as enabled.
        if (!TextUtils.isEmpty(filterKey)) {
            filters.put(filterKey, filter);
        }
        
        Logger.v(TAG, "Enable filter " + type + " with key " + filterKey);
        Logger.v(TAG, toString());
    }
    
    /**
     * Removes the filter set for the video's key.
     * 
     * @param info
     */
    public void disableFilters(ActiveApp info) {
        String filterKey = getFilterKey(info);
        if (!TextUtils.isEmpty(filterKey)) {
            filters.remove(filterKey);
            Logger.v(TAG, String.format("Disable filters for %s", info));
        } else {
            Logger.w(TAG, String.format("Trying to disable filters for a null video"));
        }
        Logger.v(TAG, toString());
    }
    
    public void clearFilters() {
        filters.clear();
        Logger.v(TAG, "Disable filters");
        Logger.v(TAG, toString());
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        
        sb.append("------------------------------------\n");
        sb.append("Sync HB Filter\n");
        sb.append("------------------------------------\n");
        
        Iterator<?> iterator = filters.entrySet().iterator();
        
        while (iterator.hasNext()) {        
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iterator.next();
            sb.append(String.format("FilteredVideoInfo       = %s\n", ((FilterEntry) entry.getValue()).info));
            sb.append(String.format("FilterType              = %s\n", ((FilterEntry) entry.getValue()).type));
            // Prints getElapsedMs(), the age of the entry, under the FilterTimeLeft label.
            sb.append(String.format("FilterTimeLeft          = %d\n", ((FilterEntry) entry.getValue()).getElapsedMs()));
            sb.append(String.format("TargetPosition          = %d\n", ((FilterEntry) entry.getValue()).targetPosition));
            sb.append("------------------------------------\n");
        }
        
        return sb.toString();
    }
}
