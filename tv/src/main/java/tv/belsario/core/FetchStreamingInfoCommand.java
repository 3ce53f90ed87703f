/*
 * A command that fetches stream info for one app video object and target screen type: it calls the
 * smart-play adapter off the caller's thread and forwards the adapter's success or failure,
 * unchanged, to the caller's callback.
 */
package tv.belsario.core;

import tv.belsario.api.ScreenType;
import tv.belsario.api.VideoStreamInfo;
import tv.belsario.api.BelsarioContext;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.BelsarioError;

/**
 * Command to fetch the stream info for the specified AppVideoObject.
 */
public class FetchStreamingInfoCommand extends Command<VideoStreamInfo> {

  /**
   * Both fields are public and read only when the background task runs, so changes made after
   * construction but before that point reach the adapter.
   */
  public Object mAppVideoObject;
  public ScreenType mScreenType;
  
  /**
   * Creates the command to fetch stream info for the AppVideoObject.
   */
  public FetchStreamingInfoCommand(Object appVideoObject, ScreenType screenType) {
    mAppVideoObject = appVideoObject;
    mScreenType = screenType;
  }
  
  @Override
  public void action(final ICommandCallback<VideoStreamInfo> callback) {
    
	  AsyncManager.runInBackground(new Runnable() {
      
      @Override
      public void run() {
        
        BelsarioContext.getInstance().getSmartPlayAdapter()
          .getStreamingInfoFromVideo(mAppVideoObject, mScreenType, new ICommandCallback<VideoStreamInfo>() {
          
            @Override
            public void onSuccess(VideoStreamInfo streamInfo) {
              callback.onSuccess(streamInfo);
            }
          
            @Override
            public void onFailure(BelsarioError error) {
              callback.onFailure(error);
            }
          });
	}
      
    });
  }
}
