/*
 * Wraps a launch of the given webOS app id in a LaunchAppStoreWSCommand and queues it on the
 * WSProcessor. The caller's callback is passed straight through, so success or failure is reported
 * by the websocket command.
 */
package tv.belsario.model.controllers.services.webos.commands.nonws;

import tv.belsario.model.controllers.services.common.wsprocessor.WSProcessor;
import tv.belsario.model.controllers.services.webos.commands.LaunchAppStoreWSCommand;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;

public class LaunchAppStoreCommand extends Command {

    public WSProcessor mWSProcessor;
    public String mWebOSAppID;

    public LaunchAppStoreCommand(WSProcessor wsProcessor, String webOSAppID){
        mWSProcessor = wsProcessor;
        mWebOSAppID = webOSAppID;
    }

    @Override public void action(ICommandCallback commandCallback){
        LaunchAppStoreWSCommand wsCommand = new LaunchAppStoreWSCommand(mWebOSAppID, commandCallback);

        mWSProcessor.addCommand(wsCommand);
    }

}
