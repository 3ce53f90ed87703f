/*
 * Caches each video's image URL by GUID when playback starts. It then writes the cached URL into
 * incoming video status messages that carry the same GUID, so they use the URL known at start
 * instead of the one they arrived with. The cache is supplied through the constructor.
 */
package tv.belsario.model.controllers.services.sync.extensions.imageselector;

import androidx.annotation.NonNull;

import tv.belsario.core.VideoInfo;
import tv.belsario.model.controllers.services.sync.base.BaseSyncClient;
import tv.belsario.model.controllers.services.sync.extensions.BaseSyncClientExtension;
import tv.belsario.sdkutils.cache.IGuidImageUrlCache;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.utils.Logger;

public class SyncVideoImageSelectorExtension extends BaseSyncClientExtension {
    public final String LOG_TAG = "SyncVideoImageSelectorExtension";

    public IGuidImageUrlCache guidImageUrlCache;

    public SyncVideoImageSelectorExtension(@NonNull BaseSyncClient client, @NonNull IGuidImageUrlCache guidImageUrlCache) {
        super(client);
        this.guidImageUrlCache = guidImageUrlCache;
    }

    @Override
    public void start(VideoInfo videoInfo, long seekPosition) {
        // The base start always runs, even for a null video; only the caching step is skipped in
        // that case.
        super.start(videoInfo, seekPosition);
        if (videoInfo == null) {
            Logger.w(LOG_TAG, "Video info is null at start");
            return;
        }
        Logger.d(LOG_TAG, "Sender onStart Image Url = " + videoInfo.getImageURL() + " Guid = " + videoInfo.getGUID());
        // The entry is keyed by the raw GUID, so a later status message must carry the identical
        // GUID to pick this URL up.
        guidImageUrlCache.put(videoInfo.getGUID(), videoInfo.getImageURL());
    }

    @Override
    public void onReceive(SyncMessage msg) {
        if (msg instanceof VideoStatusMessage) {
            VideoStatusMessage vsm = (VideoStatusMessage) msg;
            // On a cache miss, the message keeps its own URL. Messages of other types skip this
            // block entirely.
            String imageUrl = guidImageUrlCache.get(vsm.getGUID());
            Logger.d(LOG_TAG, "onReceive Image Url " + vsm.getImageURL() + " for Guid = " + vsm.getGUID());
            if (imageUrl != null) {
                Logger.d(LOG_TAG, "Image Url available in cache " + imageUrl + " for Guid = " + vsm.getGUID());
                vsm.setImageURL(imageUrl);
                msg = vsm;
            } else {
                Logger.d(LOG_TAG, "onReceive Image Url not available in cache");
            }
            Logger.d(LOG_TAG, "Image Url used in Player card V3 = " + vsm.getImageURL());
        }
        // The message, edited or not, is always passed on to the base onReceive.
        super.onReceive(msg);
    }
}
