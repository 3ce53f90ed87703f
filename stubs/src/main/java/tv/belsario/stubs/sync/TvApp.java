// Stand-in for the host's TV ("screen") app running on a TV or streaming device. Once launched it
// joins its sync channels on the sync service stand-in (SyncRelay), says hello, and plays a
// simulated video from the phone's sync messages (start, play, pause, seek, stop, cc, exit,
// getVideoInfo), reporting its status as vstatus messages each second while playing or paused; it
// tells its route (player while a video is in progress) as an event, and keeps the UI state a phone
// sends.
package tv.belsario.stubs.sync;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TvApp {

    public static final long DEFAULT_DURATION_MS = 10 * 60 * 1000;
    public static final int CAPS = 23;

    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "TvApp-timer");
        thread.setDaemon(true);
        return thread;
    });

    private final String mSyncServiceUrl;
    private final String mOwnAddress;
    private final String mExternalIp;

    private boolean mRunning;
    // Channel id -> its relay connection (null until the app runs).
    private final Map<String, Link> mChannels = new LinkedHashMap<>();
    // The last other transport (e.g. a Cast custom channel) that handed a message in.
    private Consumer<String> mExternal;

    private JSONObject mVideoInfo;
    private JSONObject mVideoInfoExt;
    private String mStatus = "UNKNOWN";
    private long mDuration;
    private long mPosition;
    private long mPlayingSince;
    private String mCaptionTrack;
    // The caption tracks of the video, as its start message gave them ("cc" "available").
    private JSONArray mCaptionTracks;
    private int mVolume = 50;
    private ScheduledFuture<?> mTicker;
    // What the app shows: "player" while a video is in progress, else "content-browsing" (or
    // "search", where its user opened it); and the UI state (e.g. a search query) a phone sent.
    private String mRoute = "content-browsing";
    private JSONObject mUiState;
    // The names of the phone's events ("event" messages) received, in order.
    private final List<String> mEvents = new ArrayList<>();

    public TvApp(String syncServiceUrl, String ownAddress, String externalIp) {
        mSyncServiceUrl = syncServiceUrl;
        mOwnAddress = ownAddress;
        mExternalIp = externalIp;
    }

    /** Starts the app (or hands a running one new parameters): joins its channels and says hello. */
    public synchronized void launch(Map<String, String> launchParams) {
        mRunning = true;
        join(mExternalIp + ":" + mOwnAddress);
        String deviceId = launchParams == null ? null : launchParams.get("deviceid");
        if (deviceId != null && !deviceId.isEmpty()) {
            join(deviceId);
        }
        for (String channelId : new ArrayList<>(mChannels.keySet())) {
            join(channelId);
        }
    }

    public synchronized boolean isRunning() {
        return mRunning;
    }

    /** Says olleh on every channel and leaves them. */
    public synchronized void exit() {
        if (!mRunning) {
            return;
        }
        broadcast(message("olleh", null));
        mRunning = false;
        for (Link link : mChannels.values()) {
            if (link != null) {
                link.close();
            }
        }
        mChannels.clear();
        mExternal = null;
        stopTicker();
        mVideoInfo = mVideoInfoExt = null;
        mStatus = "UNKNOWN";
        mPosition = mDuration = 0;
        mCaptionTrack = null;
        mCaptionTracks = null;
        mRoute = "content-browsing";
        mUiState = null;
    }

    /** Its user moves the app to a route (e.g. opens its search): the phones are told. */
    public synchronized void route(String route) {
        if (!route.equals(mRoute)) {
            mRoute = route;
            broadcast(routeEvent());
        }
    }

    /**
     * Joins a channel too; before a launch it is only remembered until the app runs. With no sync
     * service URL (an app reached only through another transport) no relay connection is made.
     */
    public synchronized void join(String channelId) {
        Link link = mChannels.get(channelId);
        if (!mRunning || mSyncServiceUrl == null || (link != null && !link.isClosed())) {
            mChannels.putIfAbsent(channelId, null);
            return;
        }
        link = new Link(URI.create(mSyncServiceUrl + SyncRelay.CHANNEL_PATH
                + URLEncoder.encode(channelId, StandardCharsets.UTF_8)));
        mChannels.put(channelId, link);
        link.setDaemon(true);
        link.connect();
    }

    /** Handles one message from a transport other than the relay, answering through reply. */
    public synchronized void receive(String json, Consumer<String> reply) {
        mExternal = reply;
        handle(json, reply);
    }

    /** The caption track shown (its id), or null while captions are off. */
    public synchronized String captionTrack() {
        return mCaptionTrack;
    }

    public synchronized List<String> events() {
        return new ArrayList<>(mEvents);
    }

    public synchronized String describe() {
        return String.format("running=%s channels=%s video=%s status=%s position=%d route=%s uistate=%s", mRunning,
                mChannels.keySet(), mVideoInfo == null ? "none" : mVideoInfo.optString("id"), mStatus,
                position(), mRoute, mUiState);
    }

    private synchronized void handle(String json, Consumer<String> reply) {
        JSONObject msg;
        try {
            msg = new JSONObject(json);
        } catch (JSONException e) {
            return;
        }
        JSONObject header = msg.optJSONObject("header");
        if (!mRunning || (header != null && "screen".equals(header.optString("senderType")))) {
            return;
        }
        String param = msg.optString("param", "");
        settle();
        switch (msg.optString("name")) {
            case "hello":
                if ("req".equals(msg.optString("type"))) {
                    reply.accept(message("hello", "rsp").toString());
                    reply.accept(routeEvent().toString());
                }
                break;
            case "getVideoInfo":
                if ("req".equals(msg.optString("type"))) {
                    JSONObject rsp = message("getVideoInfo", "rsp");
                    put(rsp, "param", mVideoInfo == null ? null : mVideoInfo.optString("id"));
                    put(rsp, "vinfo", mVideoInfo);
                    put(rsp, "vinfoext", mVideoInfoExt);
                    reply.accept(rsp.toString());
                }
                break;
            case "start":
                mVideoInfo = msg.optJSONObject("vinfo");
                mVideoInfoExt = msg.optJSONObject("vinfoext");
                mDuration = DEFAULT_DURATION_MS;
                mPosition = Math.min(parseLong(param), mDuration);
                mCaptionTrack = null;
                mCaptionTracks = msg.optJSONObject("cc") == null ? null : msg.optJSONObject("cc").optJSONArray("available");
                setStatus("LOADING");
                setStatus("PLAYING");
                break;
            case "pause":
                if ("PLAYING".equals(mStatus)) {
                    setStatus("PAUSED_BY_USER");
                }
                break;
            case "play":
                if (mStatus.startsWith("PAUSED")) {
                    setStatus("PLAYING");
                }
                break;
            case "seek":
                if (mVideoInfo != null) {
                    mPosition = Math.max(0, Math.min(parseLong(param), mDuration));
                    setStatus(mStatus);
                }
                break;
            case "stop":
                if (mVideoInfo != null) {
                    setStatus("INTERRUPTED");
                }
                break;
            case "cc":
                mCaptionTrack = param.isEmpty() ? null : param;
                setStatus(mStatus);
                break;
            case "exit":
                exit();
                break;
            case "event":
                JSONObject event = msg.optJSONObject("event");
                if (event != null && "tv.belsario.uistate".equals(event.optString("name"))) {
                    mUiState = event.optJSONObject("data");
                }
                mEvents.add(event == null ? "" : event.optString("name"));
                break;
            default:
                break;
        }
    }

    // Position bookkeeping: while PLAYING, mPosition holds the position at mPlayingSince.
    private long position() {
        if (!"PLAYING".equals(mStatus)) {
            return mPosition;
        }
        return Math.min(mDuration, mPosition + System.currentTimeMillis() - mPlayingSince);
    }

    private void settle() {
        mPosition = position();
        mPlayingSince = System.currentTimeMillis();
    }

    private void setStatus(String status) {
        mStatus = status;
        // Its status each second is its heartbeat, paused too.
        if ("PLAYING".equals(status) || status.startsWith("PAUSED")) {
            if (mTicker == null) {
                mTicker = TIMER.scheduleAtFixedRate(this::tick, 1, 1, TimeUnit.SECONDS);
            }
        } else {
            stopTicker();
        }
        broadcast(message("vstatus", null));
        boolean inProgress = videoStatus().optBoolean("vip");
        if (inProgress != "player".equals(mRoute)) {
            route(inProgress ? "player" : "content-browsing");
        }
    }

    private synchronized void tick() {
        if (mTicker == null) {
            return;
        }
        settle();
        if (mPosition >= mDuration) {
            setStatus("FINISHED");
        } else {
            broadcast(message("vstatus", null));
        }
    }

    private void stopTicker() {
        if (mTicker != null) {
            mTicker.cancel(false);
            mTicker = null;
        }
    }

    private void broadcast(JSONObject msg) {
        String text = msg.toString();
        for (Link link : mChannels.values()) {
            if (link != null && link.isOpen()) {
                link.send(text);
            }
        }
        if (mExternal != null) {
            mExternal.accept(text);
        }
    }

    private JSONObject message(String name, String type) {
        JSONObject msg = new JSONObject();
        put(msg, "name", name);
        put(msg, "type", type);
        JSONObject header = new JSONObject();
        put(header, "senderID", mOwnAddress);
        put(header, "senderType", "screen");
        put(msg, "header", header);
        if ("olleh".equals(name)) {
            return msg;
        }
        put(msg, "vstatus", videoStatus());
        // The video's info goes with its status: the phone shows title, image and live from it.
        put(msg, "vinfo", mVideoInfo);
        put(msg, "vinfoext", mVideoInfoExt);
        if (mCaptionTrack != null || mCaptionTracks != null) {
            JSONObject cc = new JSONObject();
            if (mCaptionTrack != null) {
                JSONObject current = new JSONObject();
                put(current, "id", parseLong(mCaptionTrack));
                put(cc, "current", current);
            }
            put(cc, "available", mCaptionTracks);
            put(msg, "cc", cc);
        }
        return msg;
    }

    private JSONObject routeEvent() {
        JSONObject msg = message("event", null);
        JSONObject event = new JSONObject();
        put(event, "name", "tv.belsario.route");
        put(event, "data", new JSONObject(Map.of("route_name", mRoute)));
        put(msg, "event", event);
        return msg;
    }

    private JSONObject videoStatus() {
        JSONObject status = new JSONObject();
        put(status, "id", mVideoInfo == null ? null : mVideoInfo.optString("id", null));
        put(status, "st", mStatus);
        put(status, "du", mDuration);
        put(status, "po", position());
        put(status, "vol", mVolume);
        put(status, "caps", CAPS);
        put(status, "vip", mVideoInfo != null && List.of("LOADING", "PLAYING", "BUFFERING",
                "PAUSED_BY_USER", "PAUSED_BY_AD").contains(mStatus));
        return status;
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static long parseLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // One relay connection, to one channel.
    private final class Link extends WebSocketClient {
        Link(URI uri) {
            super(uri);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            synchronized (TvApp.this) {
                if (mRunning && mChannels.containsValue(this)) {
                    send(message("hello", "req").toString());
                }
            }
        }

        @Override
        public void onMessage(String message) {
            handle(message, text -> {
                if (isOpen()) {
                    send(text);
                }
            });
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }
    }
}
