package tv.belsario.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.List;

import org.json.JSONArray;

import tv.belsario.api.ScreenType;
import tv.belsario.api.VideoMetadata;
import tv.belsario.api.VideoStreamInfo;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Wraps all the information related to a video. All information which
 * can help in getting the information about a video is present in this
 * class. This includes app generated video object, metadata structure
 * with information like title, GUID, URL and streaming information.
 * 
 * The class is also responsible for fetching the information needed for
 * launching a video.
 */
public class VideoInfo implements Parcelable {
  
  public static final String LOG_TAG = "VideoInfo";
  
  public VideoMetadata metadata;
  public VideoStreamInfo streamInfo;
  public Object appVideoObject;

  /** Number of times a command to fetch video info is retried */
  public static final int RETRIES = 3;
  /** Timeout for the command to fetch video info */
  public static final long TIMEOUT = 10000;
  
  /**
   * Both metadata and streamInfo start non-null; copy() relies on this, since it copies each
   * without a null check.
   */
  public VideoInfo() {
    metadata = new VideoMetadata();
    streamInfo = new VideoStreamInfo();
  }

  /**
   * Instantiate VideoInfo object using metadata information
   * 
   * @param guid
   * @param title
   * @param imageURL
   * @param live
   */
  public VideoInfo(String guid, String title, String imageURL, boolean live) {
    
    metadata = new VideoMetadata();
    streamInfo = new VideoStreamInfo();
    
    metadata.setGUID(guid);
    metadata.setTitle(title);
    metadata.setImageURL(imageURL);
    setLive(live);
  }

  public Object getAppVideoObject() {
    return appVideoObject;
  }

  /**
   * Sets the app video object.
   * 
   * @param appVideoObject AppVideoObject
   */
  public void setAppVideoObject(Object appVideoObject) {
    this.appVideoObject = appVideoObject;
  }
  
  public VideoMetadata getMetadata() {
    return metadata;
  }
  
  public void setMetadata(VideoMetadata metadata) {
    this.metadata = metadata;
  }
  
  /**
   * Stream info is guarded by this instance's lock because fetchStreamInfo sets it from a command
   * callback that may arrive on another thread. Metadata and the app video object have no such
   * guard.
   */
  public synchronized VideoStreamInfo getStreamInfo() {
    return streamInfo;
  }

  public synchronized void setStreamInfo(VideoStreamInfo streamInfo) {
    this.streamInfo = streamInfo;
  }

  /**
   * Get the GUID of the video. 
   * 
   * @return guid
   */
  public String getGUID() {
    // Getters fall back to "", false or an empty array when metadata is null; the setters below
    // instead recreate an empty metadata first.
    return (metadata != null) ? metadata.getGUID() : "";
  }

  public void setGUID(String guid) {
    if (metadata == null) {
      metadata = new VideoMetadata();
    }
    metadata.setGUID(guid);
  }

  public boolean isLive() {
    return (metadata != null) ? metadata.isLive() : false;
  }

  public void setLive(boolean isLive) {
    if (metadata == null) {
      metadata = new VideoMetadata();
    }
    metadata.setLive(isLive);
  }

  public String getTitle() {
    return (metadata != null) ? metadata.getTitle() : "";
  }

  public String getSubTitle() {
    return (metadata != null) ? metadata.getSubtitle() : "";
  }

  public String getImageURL() {
    return (metadata != null) ? metadata.getImageURL() : "";
  }

  public void setCuePointsInSeconds(List<Long> cuePoints) {
    if (metadata == null) {
      metadata = new VideoMetadata();
    }
    metadata.setCuePointsInSeconds(cuePoints);
  }

  public void setCuePointsInMilliseconds(List<Long> cuePoints) {
    if (metadata == null) {
      metadata = new VideoMetadata();
    }
    metadata.setCuePointsInMilliseconds(cuePoints);
  }

  public JSONArray getCuePointsJSONArray() {
    return (metadata != null) ? metadata.getCuePointsJSONArray() : new JSONArray();
  }
  
  /**
   * Fetches AppVideo and subsequently metadata for the GUID.
   * 
   * @param callback Callback to execute when information is fetched
   */
  public void fetchVideoInfoForGUID(String guid, final ICommandCallback<VideoInfo> callback) {
    // fetchMetadata runs only after fetchAppVideo has stored the app object in this instance,
    // since it reads that field. The result is a new VideoInfo, but this instance also keeps the
    // fetched object and metadata.
    fetchAppVideo(guid, new ICommandCallback<Object>() {
      
      @Override
      public void onSuccess(final Object appVideoObject) {
        fetchMetadata(new ICommandCallback<VideoMetadata>() {
          
          @Override
          public void onSuccess(VideoMetadata metadata) {
            VideoInfo info = new VideoInfo();
            info.setAppVideoObject(appVideoObject);
            info.setMetadata(metadata);
            
            callback.onSuccess(info);
          }
          
          @Override
          public void onFailure(BelsarioError error) {
            callback.onFailure(error);
          }
        });
      }
      
      @Override
      public void onFailure(BelsarioError error) {
        callback.onFailure(error);
      }
    });
  }

  
  /**
   * Fetch the app video object for this video info.
   * 
   * @param callback Callback to execute when info is returned
   */
  public void fetchAppVideo(String videoGUID, final ICommandCallback<Object> callback) {
    Logger.d(LOG_TAG, "Fetching AppVideo for GUID=" + videoGUID);
    new FetchAppVideoCommand(videoGUID).setRetries(RETRIES).setTimeout(TIMEOUT).execute(new ICommandCallback<Object>() {

      @Override
      public void onFailure(BelsarioError error) {
        Logger.d(LOG_TAG, "Failed to fetch AppVideo: " + error.getMessage());
        callback.onFailure(error);
      }

      @Override
      public void onSuccess(Object info) {
        Logger.d(LOG_TAG, "Fetched AppVideo!");
        // Stored before calling back so a fetchMetadata started from the callback sees the new
        // object.
        appVideoObject = info;
        callback.onSuccess(info);
      }
      
    });
  }

  /**
   * Fetch the metadata for the AppVideo object. 
   * 
   * @param callback Callback to execute when info is returned
   */
  public void fetchMetadata(final ICommandCallback<VideoMetadata> callback) {
    // Uses appVideoObject as it stands now; if none was fetched or set, the adapter receives null.
    Logger.d(LOG_TAG, "Fetching Metadata");
    new FetchAppMetadataCommand(appVideoObject).setRetries(RETRIES).setTimeout(TIMEOUT).execute(new ICommandCallback<VideoMetadata>() {
      
      @Override
      public void onSuccess(VideoMetadata metadata) {
        Logger.d(LOG_TAG, "Fetched Metadata!");
        // Replaces the whole metadata object rather than merging into it.
        VideoInfo.this.metadata = metadata;
        callback.onSuccess(metadata);
      }
      
      @Override
      public void onFailure(BelsarioError error) {
        Logger.d(LOG_TAG, "Failed to fetch metadata: " + error.getMessage());
        callback.onFailure(error);
      }
    });
  }
  
  /**
   * Fetch the stream info for the AppVideo object. 
   * 
   * @param callback Callback to execute when info is returned
   */
  public void fetchStreamInfo(ScreenType screenType, final ICommandCallback<VideoStreamInfo> callback) {
	Logger.d(LOG_TAG, "Fetching StreamInfo");
	new FetchStreamingInfoCommand(appVideoObject, screenType).setRetries(RETRIES).setTimeout(TIMEOUT).execute(new ICommandCallback<VideoStreamInfo>() {
      @Override
      public void onSuccess(VideoStreamInfo streamInfo) {
        Logger.d(LOG_TAG, "Fetched stream info!");
        // Goes through the synchronized setter so readers of getStreamInfo see the new value.
        setStreamInfo(streamInfo);
        callback.onSuccess(streamInfo);
      }
      
      @Override
      public void onFailure(BelsarioError error) {
        Logger.d(LOG_TAG, "Failed to fetch stream info: " + error.getMessage());
        callback.onFailure(error);
      }
    });
  }

  /**
   * Checks to see if the video info contains all the information needed for playing the video.
   * 
   * @return true if the videoInfo is complete
   */
  public boolean isComplete() {
    // Needs an app video object plus a non-empty title and image URL; GUID, subtitle and stream
    // info are not checked.
    return (appVideoObject != null && metadata != null && !metadata.getTitle().isEmpty() && !metadata.getImageURL().isEmpty());
  }

  /**
   * The app video object is shared, not copied. Throws NullPointerException if metadata or
   * streamInfo was set to null.
   */
  public VideoInfo copy() {
    VideoInfo info = new VideoInfo();
    info.appVideoObject = appVideoObject;
    info.metadata = metadata.copy();
    info.streamInfo = streamInfo.copy();
    
    return info;
  }
  
  /**
   * Updates Metadata information with that from the input VideoInfo object. If there
   * is some metadata information which is not present in the current object (but
   * present in the input object) then it is copied into the current object.
   * 
   * @param videoInfo Video Info object (need for same video - to be determined by GUID).
   */
  public void updateMetaData(VideoInfo videoInfo) {
    
    // Check for same video GUIDs
    if (videoInfo == null || !this.getGUID().equals(videoInfo.getGUID())) {
      return;
    }
    
    // Only fills fields that are empty here from the input; existing values are never overwritten.
    VideoMetadata inMetadata = videoInfo.metadata;
    // With no metadata of its own, this adopts the input's object itself. Both instances then
    // share it, and the checks below compare it with itself and change nothing.
    if (metadata == null) {
      this.metadata = inMetadata;
    }

    if (TextUtils.isEmpty(metadata.getGUID()) && !TextUtils.isEmpty(inMetadata.getGUID())) {
      metadata.setGUID(inMetadata.getGUID());
    }
    if (TextUtils.isEmpty(metadata.getTitle()) && !TextUtils.isEmpty(inMetadata.getTitle())) {
      metadata.setTitle(inMetadata.getTitle());
    }
    if (TextUtils.isEmpty(metadata.getSubtitle()) && !TextUtils.isEmpty(inMetadata.getSubtitle())) {
      metadata.setSubtitle(inMetadata.getSubtitle());
    }
    if (TextUtils.isEmpty(metadata.getImageURL()) && !TextUtils.isEmpty(inMetadata.getImageURL())) {
      metadata.setImageURL(inMetadata.getImageURL());
    }
    if (TextUtils.isEmpty(metadata.getDescription()) && !TextUtils.isEmpty(inMetadata.getDescription())) {
      metadata.setDescription(inMetadata.getDescription());
    }

    // Custom metadata counts as empty at length 0 and is taken over as a whole, not merged entry
    // by entry.
    if (metadata.getCustomMetadata().length() == 0 && inMetadata.getCustomMetadata().length() > 0) {
      metadata.setCustomMetadata(inMetadata.getCustomMetadata());
    }
  }
  
  /**
   * Prints the video info object.
   */
  @Override
  public String toString() {
    // Without metadata this falls back to Object's default form.
    if (metadata != null) {
      return "[GUID: " + metadata.getGUID() + " TITLE: " + metadata.getTitle() + " IMAGE: " + metadata.getImageURL() + " LIVE: " + metadata.isLive() + "]";
    }
    
    return super.toString();
  }
  
  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dst, int flags) {
  }
  
  public VideoInfo(Parcel src) {
  }

  public static final Parcelable.Creator<VideoInfo> CREATOR = new Parcelable.Creator<VideoInfo>() {

    @Override
    public VideoInfo createFromParcel(Parcel in) {

      return new VideoInfo(in);
    }

    @Override
    public VideoInfo[] newArray(int size) {

      return new VideoInfo[size];
    }
  };
}
