package tv.belsario.sync.message;

/**
 * Hello, as a request ("req") that the other end answers with a response ("rsp"). The screen
 * app's hello tells whether a video is in progress there and carries its status.
 */
public class HelloMessage extends VideoStatusMessage implements ISyncVideoHello, ISyncVideoInfo, ISyncVideoStatus {

    public HelloMessage() {
        super("hello");
    }

    @Override
    public String getSenderType() {
        return getHeader().senderType;
    }

    @Override
    public String getSenderID() {
        return getHeader().senderID;
    }
}
