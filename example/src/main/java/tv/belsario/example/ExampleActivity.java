/*
 * Acts as the host app in the library's example: the static init sets up the library and hands it
 * a plain instance of this class as its smart play, authentication and authorization adapter. It
 * also registers a play-on-phone handler and a handoff session listener, then starts the library
 * with APP_ID. The activity that is actually shown lays out a cast button above a cast bar
 * fragment and forwards the host's entry calls to the library. Events the library reports back are
 * appended as lines to the shared heard buffer, which the caller drains after each step. The
 * static signedIn flag feeds both the authentication and the authorization answers, so changing it
 * changes both at once.
 */
package tv.belsario.example;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.MutableSharedFlow;
import kotlinx.coroutines.flow.SharedFlow;
import kotlinx.coroutines.flow.SharedFlowKt;

import tv.belsario.R;
import tv.belsario.api.BelsarioContext;
import tv.belsario.api.BelsarioRequest;
import tv.belsario.api.session.BelsarioHandoffSessionManager;
import tv.belsario.api.session.BelsarioScreen;
import tv.belsario.api.session.HandoffSessionState;
import tv.belsario.api.BelsarioStatus;
import tv.belsario.api.IAuthorizationAdapter;
import tv.belsario.api.ISDKInitCallback;
import tv.belsario.api.ISmartPlayAdapter;
import tv.belsario.api.IUserAuthenticationAdapter;
import tv.belsario.api.LayoutsConfig;
import tv.belsario.api.MiniCastBarFragment;
import tv.belsario.api.ScreenType;
import tv.belsario.api.SmartHandoffContext;
import tv.belsario.api.SmartHelpOptions;
import tv.belsario.api.SmartPlayOptions;
import tv.belsario.api.VideoMetadata;
import tv.belsario.api.VideoStreamInfo;
import tv.belsario.api.VideoTrackInfo;
import tv.belsario.api.plugin.CardPlugin;
import tv.belsario.api.plugin.CardPluginEvent;
import tv.belsario.api.plugin.CardPluginPosition;
import tv.belsario.api.plugin.CardPluginViewType;
import tv.belsario.api.plugin.LayoutAction;
import tv.belsario.api.plugin.LayoutRule;
import tv.belsario.api.session.channel.BelsarioChannelInfo;
import tv.belsario.api.session.channel.BelsarioChannelSessionManager;
import tv.belsario.api.session.model.device.BelsarioDevice;
import tv.belsario.core.sendertester.SenderTestManager;
import tv.belsario.homeos.HomeDiscoveryAndroidImpl;
import tv.belsario.homeos.HomeFlowsAndroidImpl;
import tv.belsario.homeos.flows.HomeFlowOptions;
import tv.belsario.homeos.flows.HomeFlowState;
import tv.belsario.homeos.flows.HomeFlowType;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;

/**
 * The example host app's one screen: it starts the library with its app id, hands it the host's
 * adapters (its video catalogue, sign-in and authorization), shows the cast bar and a cast icon, and
 * makes the host's entry calls. A host video is its id; the catalogue makes up its title and stream.
 * The adapters keep no state of the activity, so init hands the library an instance of its own.
 */
public class ExampleActivity extends AppCompatActivity implements ISmartPlayAdapter,
        IUserAuthenticationAdapter, IAuthorizationAdapter, BelsarioRequest.Callback {

    /**
     * Identifies the host app to the library when init starts it.
     */
    public static final String APP_ID = "demo-app";

    /** What the host app saw of the library's calls, for the printout. */
    public static final StringBuilder heard = new StringBuilder();
    /**
     * Starts true, is cleared by the runner's signout action and is set again by postAuth;
     * getUserAuthenticationStatus and isUserAuthorizedToPlay both read it on every call.
     */
    public static boolean signedIn = true;
    /**
     * Assigned once by init; it is static so that the state listener can ask it for the current
     * session each time a change arrives.
     */
    public static BelsarioHandoffSessionManager handoff;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate because AppCompatActivity needs an AppCompat
        // theme by the time its decor is created.
        setTheme(R.style.Theme_AppCompat_Light_DarkActionBar);
        super.onCreate(savedInstanceState);
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        Button castIcon = new Button(this);
        castIcon.setText("Cast");
        castIcon.setOnClickListener(v -> castIcon());
        screen.addView(castIcon);
        LinearLayout castBar = new LinearLayout(this);
        // The fragment transaction below adds into a container by id, so the bare layout needs a
        // generated id before it is added.
        castBar.setId(View.generateViewId());
        screen.addView(castBar);
        setContentView(screen);
        // commitNow attaches the cast bar fragment synchronously, so it is in place when onCreate
        // returns rather than on a later main-loop pass.
        getSupportFragmentManager().beginTransaction().add(castBar.getId(), new MiniCastBarFragment()).commitNow();
    }

    /** The host app's start (its Application's, before its activities): starts the library. */
    public static void init(Application application) {
        // This instance is never created as an activity and only answers adapter calls; that works
        // because none of the adapter methods touches activity state.
        ExampleActivity adapters = new ExampleActivity();
        BelsarioContext context = BelsarioContext.getInstance();
        context.setSmartPlayAdapter(adapters);
        context.setAuthenticationAdapter(adapters);
        context.setAuthorizationAdapter(adapters);
        // Only the video and the start position are logged; the activity, autoPlay and status
        // arguments are ignored.
        context.setPlayOnPhoneHandler((activity, video, positionMs, autoPlay, status) ->
                heard.append("play on phone: ").append(video).append(" at ").append(positionMs).append('\n'));
        // The host follows its smart handoff sessions (smart help's handoff subflow).
        handoff = new BelsarioHandoffSessionManager(application);
        // The campaign id is read from the manager's current session at the moment the state
        // changes; when there is no session, only the state's display string is logged.
        handoff.addSessionStateListener(state -> heard.append("handoff session: ")
                .append(HandoffSessionState.toDisplayString(state))
                .append(handoff.getCurrentSession() == null ? ""
                        : ", campaign " + handoff.getCurrentSession().getCampaignInfo().getCampaignId()).append('\n'));
        // The adapters, the handler and the handoff listener are all set before init, so they are
        // already in place when the library starts.
        context.init(application, APP_ID, new ISDKInitCallback<Void>() {
            @Override
            public void onSuccess() {
                heard.append("init: SDK active\n");
            }

            @Override
            public void onFailure(BelsarioError error) {
                heard.append("init failed: ").append(error.getMessage()).append('\n');
            }
        });
    }

    // The host's entry calls

    public void castIcon() {
        BelsarioContext.getInstance().castIcon(this);
    }

    public void smartPlay(String videoId, long positionMs) {
        // A new request is built for each call with this activity as its callback, so the outcome
        // arrives at didPlayOnTV or doPlayOnPhone below; positionMs is the start offset.
        BelsarioContext.getInstance().smartPlay(this, new BelsarioRequest(videoId, positionMs, this), new SmartPlayOptions());
    }

    /** Smart help with the subflows named ("intro", "install", "handoff [APP]"); none named: the cast introduction. */
    public void smartHelp(String subflows) {
        SmartHelpOptions options = new SmartHelpOptions();
        // An empty argument trims to "" and splits into one empty word, which matches no name and
        // leaves the flags at 0.
        String[] words = subflows.trim().split("\\s+");
        for (int i = 0; i < words.length; i++) {
            if (words[i].equals("intro")) {
                options.enabledSubflows |= SmartHelpOptions.CAST_INTRODUCTION;
            } else if (words[i].equals("install")) {
                options.enabledSubflows |= SmartHelpOptions.SMART_INSTALL;
            } else if (words[i].equals("handoff")) {
                options.enabledSubflows |= SmartHelpOptions.SMART_HANDOFF;
                // The word after handoff is taken as the handoff's app unless it is itself a
                // subflow name. For "handoff tv intro", i is moved past "tv", so the loop's next
                // word is intro.
                if (i + 1 < words.length && !words[i + 1].matches("intro|install|handoff")) {
                    options.smartHandoffContext = new SmartHandoffContext(words[++i]);
                }
            }
        }
        // Unknown words set no flag, so input made up only of unknown words also falls back to the
        // cast introduction.
        if (options.enabledSubflows == 0) {
            options.enabledSubflows = SmartHelpOptions.CAST_INTRODUCTION;
        }
        BelsarioContext.getInstance().smartHelp(options, this);
    }

    public void deepLink(String videoId) {
        BelsarioContext.getInstance().deeplink(videoId, this);
    }

    public void postAuth() {
        // The flag is set before postAuth so that, if the library queries the adapters in
        // response, they already answer signed in.
        signedIn = true;
        BelsarioContext.getInstance().postAuth(this);
    }

    /**
     * The host lays the library's cards and flows out its own way: "classic" (the classic workflow
     * and cards), "unextended" (the default workflow, whose player card of a video opens
     * unextended) or "default".
     */
    public void layouts(String name) {
        // Each call starts again from the library's default config. An unknown name throws before
        // setLayoutsConfig, so the config set earlier stays in force.
        LayoutsConfig config = LayoutsConfig.getDefaultLayoutForBelsarioFutura();
        if (name.equals("classic")) {
            config.setWorkflowType(LayoutsConfig.WorkflowType.CLASSIC)
                    .setFirstTimeHelpCardType(LayoutsConfig.CardType.CLASSIC)
                    .setSwitchVideoCardType(LayoutsConfig.CardType.CLASSIC);
        } else if (name.equals("unextended")) {
            config.setPlayerCardConfiguration("firstPlayerCard", false, "unextended")
                    .setPlayerCardConfiguration("secondPlayerCard", false, "extended");
        } else if (!name.equals("default")) {
            throw new IllegalArgumentException("no such layouts: " + name);
        }
        BelsarioContext.getInstance().setLayoutsConfig(config);
    }

    /** The host's channel session (channel and send): its own manager, joined to one channel. */
    public static final BelsarioChannelSessionManager channelSessionManager = new BelsarioChannelSessionManager();
    /**
     * One shared receiver object, so send can remove and re-add the same instance on a namespace.
     * It logs the sender id and payload, and returns Unit as the Kotlin function type requires.
     */
    private static final Function3<JSONObject, String, BelsarioDevice, Unit> CHANNEL_RECEIVER = (payload, senderId, sender) -> {
        heard.append("channel message from ").append(senderId).append(": ").append(payload).append('\n');
        return Unit.INSTANCE;
    };

    public void channel(String channelId) {
        channelSessionManager.connect(channelId, new ICommandCallback<BelsarioChannelInfo>() {
            @Override
            public void onSuccess(BelsarioChannelInfo info) {
                heard.append("channel joined: ").append(info.getChannelId()).append('\n');
            }

            @Override
            public void onFailure(BelsarioError error) {
                // A null error is logged as "null" rather than dereferenced.
                heard.append("channel failed: ").append(error == null ? null : error.getMessage()).append('\n');
            }
        });
    }

    /** Sends {"text": TEXT} on the namespace, whose messages from the channel's others the host receives. */
    public void send(String namespace, String text) throws Exception {
        // Sending before a channel has been joined fails here, before any receiver is touched.
        if (channelSessionManager.getSession() == null) {
            throw new IllegalStateException("no channel joined");
        }
        // The receiver is removed before it is added, so repeated sends on one namespace do not
        // register it twice.
        channelSessionManager.getSession().getMessagingClient().unregisterMessageReceiver(namespace, CHANNEL_RECEIVER);
        channelSessionManager.getSession().getMessagingClient().registerMessageReceiver(namespace, CHANNEL_RECEIVER);
        channelSessionManager.getSession().getMessagingClient().sendMessage(namespace, new JSONObject().put("text", text), null);
    }

    /** The host's own card plugin: a text with its name, under the device card's own view once ready. */
    public void plugin(String name) {
        // Its last event replays to the plugin manager, whose collector starts after register returns.
        MutableSharedFlow<CardPluginEvent> events = SharedFlowKt.MutableSharedFlow(1, 0, BufferOverflow.SUSPEND);
        // The plugin's view exists only after onShow has created it; before that, both view
        // getters return null.
        BelsarioContext.getInstance().getPluginManager().register(new CardPlugin() {
            private TextView mView;
            public String getPluginId() { return name; }
            public boolean canShow() { return true; }
            public boolean hasIME() { return false; }
            public View getView(CardPluginViewType type) { return mView; }
            public View getAnimatableView(CardPluginViewType type) { return mView; }
            public void onShow(Context context) { mView = new TextView(context); mView.setText(name); }
            public void onHide() { }
            public SharedFlow<CardPluginEvent> getEventsObservable() { return events; }
        });
        // The single rule fires on this plugin's OnReadyToShow event, and its condition always
        // accepts. It puts the device card, shown mini, at the top and the plugin, shown full
        // minus mini, below it.
        BelsarioContext.getInstance().getPluginManager().configure(Collections.singletonList(new LayoutRule(name + " ready",
                new CardPluginEvent.OnReadyToShow(name), (event, views) -> true,
                Arrays.asList(new LayoutAction("core_device_card", CardPluginViewType.MINI, CardPluginPosition.TOP),
                        new LayoutAction(name, CardPluginViewType.FULL_MINUS_MINI, CardPluginPosition.BOTTOM)))));
        // With a replay of 1 and no subscriber yet, tryEmit stores the event in the replay cache
        // instead of suspending, and the plugin manager's collector receives it when it starts.
        events.tryEmit(new CardPluginEvent.OnReadyToShow(name));
    }

    /** The host's sender test manager, which it starts once (sendertest). */
    private static SenderTestManager senderTestManager;

    /**
     * Created and started on the first call only; later calls return the same started manager, so
     * repeated sendertest actions share one channel.
     */
    public static SenderTestManager senderTest() {
        if (senderTestManager == null) {
            senderTestManager = new SenderTestManager();
            senderTestManager.start();
        }
        return senderTestManager;
    }

    /** The devices that home discovery lists. */
    public List<BelsarioDevice> home() {
        // A fresh discovery object is used on each call, and every device it returns is logged
        // before the list is handed back.
        List<BelsarioDevice> devices = new HomeDiscoveryAndroidImpl(this).getDevices();
        for (BelsarioDevice device : devices) {
            heard.append("home device: ").append(device.getFriendlyName()).append(" (").append(device.getDeviceType())
                    .append(", ").append(device.getDeviceId()).append(")\n");
        }
        return devices;
    }

    /** The home cast flow, at selecting the listed device of that name. */
    public void homeCast(String name) {
        // Every listed device with a matching name starts its own cast flow; when none matches,
        // nothing starts and no error is raised.
        for (BelsarioDevice device : home()) {
            if (device.getFriendlyName().equals(name)) {
                new HomeFlowsAndroidImpl().startFlow(HomeFlowType.CAST, HomeFlowState.SELECT_DEVICE, new HomeFlowOptions(this, device));
            }
        }
    }

    // BelsarioRequest.Callback

    @Override
    public void didPlayOnTV(BelsarioScreen screen) {
        heard.append("smart play: plays on TV\n");
    }

    @Override
    public void doPlayOnPhone(BelsarioStatus status) {
        heard.append("smart play: play on the phone (").append(status).append(")\n");
    }

    // The host's adapters

    private static String title(String videoId) {
        // For video id 42 the title is "Example video 42".
        return "Example video " + videoId;
    }

    @Override
    public void getVideoInfoByGUID(String guid, ICommandCallback<Object> callback) {
        // The host's video object is the GUID string itself, which the metadata and streaming
        // adapters below cast back to String.
        callback.onSuccess(guid);
    }

    @Override
    public void getMetadataFromVideo(Object video, ICommandCallback<VideoMetadata> callback) {
        VideoMetadata metadata = new VideoMetadata();
        metadata.setGUID((String) video);
        metadata.setTitle(title((String) video));
        // Every video requires authentication, so the signedIn flag decides the authorization
        // answer for all of them.
        metadata.setAuthenticationRequired(true);
        callback.onSuccess(metadata);
    }

    @Override
    public void getStreamingInfoFromVideo(Object video, ScreenType screenType, ICommandCallback<VideoStreamInfo> callback) {
        VideoStreamInfo stream = new VideoStreamInfo();
        // The stream URL is the video id with an .m3u8 suffix under a fixed local videos path.
        stream.setVideoURL("http://127.0.0.1/videos/" + video + ".m3u8");
        // Each video has one caption track, in English.
        stream.setTracks(Collections.singletonList(new VideoTrackInfo.Builder(1, 1).setSubtype(2)
                .setLanguage("en").setName("English captions").build()));
        callback.onSuccess(stream);
    }

    @Override
    public Object getUserAuthenticationStatus() {
        // Returns a non-null marker while signed in and null while signed out.
        return signedIn ? "signed in" : null;
    }

    @Override
    public void startUserAuthentication(Activity activity) {
        // Only logs the request; signedIn stays unchanged until postAuth sets it.
        heard.append("sign-in asked\n");
    }

    @Override
    public boolean isUserAuthorizedToPlay(Object video) {
        // Authorization ignores which video is asked about; it only mirrors the sign-in flag.
        return signedIn;
    }
}
