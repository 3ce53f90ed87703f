/*
 * Holds one cached image URL together with the millisecond time at which GuidImageUrlCache stored
 * it, which the cache compares against its expiry window.
 */
package tv.belsario.sdkutils.cache;

import androidx.annotation.NonNull;

public class GuidUrlModel {
  public String url;
  public Long timeStamp;
  public GuidUrlModel(@NonNull String url, @NonNull Long timeStamp) {
    this.url = url;
    this.timeStamp = timeStamp;
  }
  public String getUrl() {
    return url;
  }
  public Long getTimeStamp() {
    return timeStamp;
  }

}
