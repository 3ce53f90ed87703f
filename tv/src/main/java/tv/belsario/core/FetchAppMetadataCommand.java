/*
 * A command that asks the context's smart-play adapter for the metadata of one app video object on
 * a background thread and relays the adapter's success or failure to the caller's callback
 * unchanged.
 */
package tv.belsario.core;

import tv.belsario.api.VideoMetadata;
import tv.belsario.api.BelsarioContext;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.BelsarioError;

/**
 * Command to fetch the metadata for the specified AppVideoObject. 
 */
public class FetchAppMetadataCommand extends Command<VideoMetadata> {

  public Object appVideoObject;
  
  /** 
   * Creates the command to fetch metadata for the AppVideoObject.
   */
  public FetchAppMetadataCommand(Object appVideoObject) {
    this.appVideoObject = appVideoObject;
  }
  
  @Override
  public void action(final ICommandCallback<VideoMetadata> callback) {
    
    AsyncManager.runInBackground(new Runnable() {
      
      @Override
      public void run() {
        
        // The adapter is looked up when the task runs, not at construction, and the callback fires
        // on whichever thread the adapter calls back on.
        BelsarioContext.getInstance().getSmartPlayAdapter().getMetadataFromVideo(appVideoObject, new ICommandCallback<VideoMetadata>() {
          
          @Override
          public void onSuccess(VideoMetadata metadata) {
            callback.onSuccess(metadata);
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
