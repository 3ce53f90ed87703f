/*
 * A command that resolves a GUID to the app's video object by calling the smart-play adapter's
 * GUID lookup on a background thread, passing its result or error straight to the caller's
 * callback.
 */
package tv.belsario.core;

import tv.belsario.api.BelsarioContext;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.BelsarioError;

/**
 * Command to fetch the AppVideoObject for the specified GUID. 
 */
public class FetchAppVideoCommand extends Command<Object> {

  public String guid;
  
  /** 
   * Creates the command to fetch an AppVideoObject for the GUID.
   */
  public FetchAppVideoCommand(String guid) {
    this.guid = guid;
  }
  
  /**
   * Adds nothing to the inherited execute, so the override changes no behavior.
   */
  @Override
  public void execute(ICommandCallback<Object> callback) {
    super.execute(callback);
  }
  
  @Override
  public void action(final ICommandCallback<Object> callback) {
    
    AsyncManager.runInBackground(new Runnable() {
      
      @Override
      public void run() {
        
        // guid is read only when the task runs, so changing the public field before then changes
        // the lookup.
        BelsarioContext.getInstance().getSmartPlayAdapter().getVideoInfoByGUID(guid, new ICommandCallback<Object>() {
          
          @Override
          public void onSuccess(Object info) {
            callback.onSuccess(info);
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
