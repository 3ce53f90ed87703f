package tv.belsario.utils;

/**
 * Runs another command as its action: each retry executes that command again (with the command's
 * own timeout per attempt), and this command's timeout bounds them all. Cancelling or timing out
 * this command cancels the command inside.
 */
public class MetaCommand<T> extends Command<T> {

    private final Command<T> mCommand;

    public MetaCommand(Command<T> command) {
        mCommand = command;
    }

    @Override
    protected void action(ICommandCallback<T> callback) {
        mCommand.execute(callback);
    }

    @Override
    void stopInside() {
        mCommand.cancel();
    }
}
