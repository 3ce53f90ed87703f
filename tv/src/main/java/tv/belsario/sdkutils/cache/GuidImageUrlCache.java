/*
 * Keeps a guid-to-image-URL map in BelsarioStorage, stamping each entry with the time it was
 * written. Every put loads the whole stored map, prunes stale entries, adds the new one and saves
 * the map back. Every get loads the map and deletes only the requested entry, and only if it has
 * aged past DEFAULT_EXPIRATION_TIME. No map is held in memory between calls; the stored map is the
 * only shared state.
 */
package tv.belsario.sdkutils.cache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import tv.belsario.model.session.BelsarioStorage;
import tv.belsario.utils.Logger;

/**
 * Caches image URLs by guid in BelsarioStorage under a single key. An entry counts as missing once
 * it is older than DEFAULT_EXPIRATION_TIME.
 */
public class GuidImageUrlCache implements IGuidImageUrlCache {

  public final String LOG_TAG = "GuidImageUrlCache";

  public static volatile GuidImageUrlCache sInstance;

  public static final String GUID_IMAGE_URL_CACHE = "guidImageUrlCache";

  /**
   * Two days is 172,800,000 ms. An entry read exactly that long after it was stored still counts
   * as fresh, because both checks use a strict greater-than.
   */
  public static final long DEFAULT_EXPIRATION_TIME = TimeUnit.DAYS.toMillis(2);

  public GuidImageUrlCache() {}

  /**
   * Double-checked locking: the volatile field lets the unlocked check see a fully built instance,
   * and the second check inside the lock stops two racing threads from each creating one.
   */
  public static GuidImageUrlCache getInstance() {
    if (sInstance == null) {
      synchronized (GuidImageUrlCache.class) {
        if (sInstance == null) {
          sInstance = new GuidImageUrlCache();
        }
      }
    }

    return sInstance;
  }

  @Override
  public void put(@NonNull String guid, @NonNull String url) {
    // Returns without storing anything when either argument is null.
    if (guid == null || url == null) {
      return;
    }
    // Pruning happens only here, so stale entries for other guids leave storage on a put, never on
    // a get.
    HashMap<String, GuidUrlModel> guidImageUrlMap =
        iterateCacheToRemoveExpired(BelsarioStorage.getGuidUrlMap(GUID_IMAGE_URL_CACHE));
    // Writing an existing guid again replaces its URL and restarts its two-day lifetime.
    guidImageUrlMap.put(guid, new GuidUrlModel(url, System.currentTimeMillis()));
    BelsarioStorage.putGuidUrlMap(GUID_IMAGE_URL_CACHE, guidImageUrlMap);
  }

  @Override
  @Nullable
  public String get(@NonNull String guid) {
    if (guid == null) {
      return null;
    } else {
      HashMap<String, GuidUrlModel> guidImageUrlMap =
          BelsarioStorage.getGuidUrlMap(GUID_IMAGE_URL_CACHE);
      GuidUrlModel guidUrlModel = guidImageUrlMap.get(guid);
      if (guidUrlModel != null) {
        boolean isValueExpired =
            System.currentTimeMillis() - guidUrlModel.getTimeStamp() > DEFAULT_EXPIRATION_TIME;
        // An expired entry is deleted and the map saved, then control falls through to return null
        // exactly as for an unknown guid.
        if (isValueExpired) {
          guidImageUrlMap.remove(guid);
          BelsarioStorage.putGuidUrlMap(GUID_IMAGE_URL_CACHE, guidImageUrlMap);
        } else {
          return guidUrlModel.getUrl();
        }
      }
    }

    return null;
  }

  // check for the entries which are expired
  public HashMap<String, GuidUrlModel> iterateCacheToRemoveExpired(
      HashMap<String, GuidUrlModel> guidImageUrlMap) {
    // Removal goes through the iterator, because removing from the map directly during entrySet
    // iteration would throw ConcurrentModificationException.
    Iterator<Map.Entry<String, GuidUrlModel>> iteratorOverList =
        guidImageUrlMap.entrySet().iterator();
    while (iteratorOverList.hasNext()) {
      Map.Entry<String, GuidUrlModel> guidUrlModelEntry = iteratorOverList.next();
      GuidUrlModel guidUrlModel = guidUrlModelEntry.getValue();
      boolean isValueExpired =
          System.currentTimeMillis() - guidUrlModel.getTimeStamp() > DEFAULT_EXPIRATION_TIME;
      if (isValueExpired) {
        Logger.d(LOG_TAG, "Guid Image Url Expired, removed from the list");
        iteratorOverList.remove();
      }
    }
    // Returns the same map it received, now changed in place.
    return guidImageUrlMap;
  }
}
