package tv.belsario.example;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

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

    public static final String APP_ID = "demo-app";

    /** What the host app saw of the library's calls, for the printout. */
    public static final StringBuilder heard = new StringBuilder();
    public static boolean signedIn = true;
    public static BelsarioHandoffSessionManager handoff;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_AppCompat_Light_DarkActionBar);
        super.onCreate(savedInstanceState);
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        Button castIcon = new Button(this);
        castIcon.setText("Cast");
        castIcon.setOnClickListener(v -> castIcon());
        screen.addView(castIcon);
        LinearLayout castBar = new LinearLayout(this);
        castBar.setId(View.generateViewId());
        screen.addView(castBar);
        setContentView(screen);
        getSupportFragmentManager().beginTransaction().add(castBar.getId(), new MiniCastBarFragment()).commitNow();
    }

    /** The host app's start (its Application's, before its activities): starts the library. */
    public static void init(Application application) {
        ExampleActivity adapters = new ExampleActivity();
        BelsarioContext context = BelsarioContext.getInstance();
        context.setSmartPlayAdapter(adapters);
        context.setAuthenticationAdapter(adapters);
        context.setAuthorizationAdapter(adapters);
        context.setPlayOnPhoneHandler((activity, video, positionMs, autoPlay, status) ->
                heard.append("play on phone: ").append(video).append(" at ").append(positionMs).append('\n'));
        // The host follows its smart handoff sessions (smart help's handoff subflow).
        handoff = new BelsarioHandoffSessionManager(application);
        handoff.addSessionStateListener(state -> heard.append("handoff session: ")
                .append(HandoffSessionState.toDisplayString(state))
                .append(handoff.getCurrentSession() == null ? ""
                        : ", campaign " + handoff.getCurrentSession().getCampaignInfo().getCampaignId()).append('\n'));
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
        BelsarioContext.getInstance().smartPlay(this, new BelsarioRequest(videoId, positionMs, this), new SmartPlayOptions());
    }

    /** Smart help with the subflows named ("intro", "install", "handoff [APP]"); none named: the cast introduction. */
    public void smartHelp(String subflows) {
        SmartHelpOptions options = new SmartHelpOptions();
        String[] words = subflows.trim().split("\\s+");
        for (int i = 0; i < words.length; i++) {
            if (words[i].equals("intro")) {
                options.enabledSubflows |= SmartHelpOptions.CAST_INTRODUCTION;
            } else if (words[i].equals("install")) {
                options.enabledSubflows |= SmartHelpOptions.SMART_INSTALL;
            } else if (words[i].equals("handoff")) {
                options.enabledSubflows |= SmartHelpOptions.SMART_HANDOFF;
                if (i + 1 < words.length && !words[i + 1].matches("intro|install|handoff")) {
                    options.smartHandoffContext = new SmartHandoffContext(words[++i]);
                }
            }
        }
        if (options.enabledSubflows == 0) {
            options.enabledSubflows = SmartHelpOptions.CAST_INTRODUCTION;
        }
        BelsarioContext.getInstance().smartHelp(options, this);
    }

    public void deepLink(String videoId) {
        BelsarioContext.getInstance().deeplink(videoId, this);
    }

    public void postAuth() {
        signedIn = true;
        BelsarioContext.getInstance().postAuth(this);
    }

    /**
     * The host lays the library's cards and flows out its own way: "classic" (the classic workflow
     * and cards), "unextended" (the default workflow, whose player card of a video opens
     * unextended) or "default".
     */
    public void layouts(String name) {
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
        return "Example video " + videoId;
    }

    @Override
    public void getVideoInfoByGUID(String guid, ICommandCallback<Object> callback) {
        callback.onSuccess(guid);
    }

    @Override
    public void getMetadataFromVideo(Object video, ICommandCallback<VideoMetadata> callback) {
        VideoMetadata metadata = new VideoMetadata();
        metadata.setGUID((String) video);
        metadata.setTitle(title((String) video));
        metadata.setAuthenticationRequired(true);
        callback.onSuccess(metadata);
    }

    @Override
    public void getStreamingInfoFromVideo(Object video, ScreenType screenType, ICommandCallback<VideoStreamInfo> callback) {
        VideoStreamInfo stream = new VideoStreamInfo();
        stream.setVideoURL("http://127.0.0.1/videos/" + video + ".m3u8");
        callback.onSuccess(stream);
    }

    @Override
    public Object getUserAuthenticationStatus() {
        return signedIn ? "signed in" : null;
    }

    @Override
    public void startUserAuthentication(Activity activity) {
        heard.append("sign-in asked\n");
    }

    @Override
    public boolean isUserAuthorizedToPlay(Object video) {
        return signedIn;
    }
}
