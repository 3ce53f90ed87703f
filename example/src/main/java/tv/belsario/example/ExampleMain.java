/*
 * Drives the example host app from a script of actions inside a single Robolectric test. main
 * passes the two file paths on as system properties and runs that test through JUnitCore. run
 * starts the config, metrics, sync and rendezvous services and the described TVs, then points the
 * library at them through system properties. For each action line it calls act, which ends in
 * idle, and then print. idle advances the main looper, swaps the card activity in and out and
 * answers mDNS discovery, so every action relies on it running afterwards. print uses since so
 * that each source's received items are reported only once.
 */
package tv.belsario.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadow.api.Shadow;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import tv.belsario.api.BelsarioContext;
import tv.belsario.api.RemoteActivity;
import tv.belsario.api.analytics.MetricsExternal;
import tv.belsario.api.session.BelsarioSession;
import tv.belsario.api.session.VideoStatus;
import tv.belsario.api.session.channel.BelsarioChannelSessionManager;
import tv.belsario.api.session.common.BelsarioMessagingClient;
import tv.belsario.environment.ServiceAddresses;
import tv.belsario.metrics.MetricsEvent;
import tv.belsario.metrics.MetricsProperties;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.stubs.config.ConfigService;
import tv.belsario.stubs.metrics.MetricsService;
import tv.belsario.stubs.rsvp.RsvpService;
import tv.belsario.stubs.smartcast.SmartCastTv;
import tv.belsario.stubs.sync.SyncRelay;
import tv.belsario.stubs.tv.StandInTv;
import tv.belsario.stubs.tv.StandIns;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.channel.factory.SyncChannelFactory;
import tv.belsario.sync.message.SenderTestGetVideoInfoMessage;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;

/**
 * Runs the example host app under Robolectric (its JUnit runner is the only way in, so main runs
 * this class through JUnitCore) against the stand-ins on this machine: the config, metrics, sync
 * and rendezvous services and the TVs of a description file. It reads the host's actions one a line
 * (README, "Example host app") and prints after each what the library shows and what the
 * stand-ins received. Arguments: the description file, and the action file ("-": standard input).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleMain {

    public static void main(String[] args) {
        // Without arguments, the default description file is used and actions are read from
        // standard input.
        System.setProperty("example.standins", args.length > 0 ? args[0] : "example/standins.json");
        System.setProperty("example.actions", args.length > 1 ? args[1] : "-");
        // The test reads both paths back from system properties, so they must be set before
        // runClasses.
        Result result = JUnitCore.runClasses(ExampleMain.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // The exit status is 0 only when the test passed; exceptions from single actions are
        // caught inside run and do not fail it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Built on the first action other than init or testmode, or by init itself.
     */
    private ActivityController<ExampleActivity> mHost;
    /**
     * Non-null only while the card activity is shown over the host screen.
     */
    private ActivityController<RemoteActivity> mRemote;
    private StandIns mTvs;
    private MetricsService mMetrics;
    /**
     * For each source passed to since, how many of its items have already been printed.
     */
    private final Map<Object, Integer> mPrinted = new HashMap<>();
    // The phone's mDNS service: the discovery and resolve listeners it answered, and what it found.
    private final Set<Object> mAnswered = new HashSet<>();
    /**
     * Maps each record handed to a discovery listener, which carries only a name and a type, to
     * the full record given to resolve listeners; resolve listeners are looked up by that key.
     */
    private final Map<NsdServiceInfo, NsdServiceInfo> mFound = new HashMap<>();

    @Test
    public void run() throws Exception {
        // Setting the example.log property sends the library's log output to standard output.
        if (System.getProperty("example.log") != null) {
            ShadowLog.stream = System.out;
        }
        ConfigService config = new ConfigService();
        mMetrics = new MetricsService();
        SyncRelay sync = new SyncRelay();
        RsvpService rsvp = new RsvpService();
        // Each service's start returns its address, which is published under the library's service
        // address key before anything starts the library.
        System.setProperty(ServiceAddresses.CONFIG_SERVICE, config.start());
        System.setProperty(ServiceAddresses.METRICS_SERVICE, mMetrics.start());
        System.setProperty(ServiceAddresses.SYNC_SERVICE, sync.start());
        System.setProperty(ServiceAddresses.RSVP_SERVICE, rsvp.start());
        System.setProperty(ServiceAddresses.WAKE_ON_LAN, "127.0.0.1");
        // Discovery searches the stand-ins' SSDP and MSF responders on 127.0.0.1.
        System.setProperty(ServiceAddresses.SSDP_ADDRESS, "127.0.0.1");
        System.setProperty(ServiceAddresses.MSF_ADDRESS, "127.0.0.1");
        // The phone is on Wi-Fi.
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Gives the active network Wi-Fi capabilities before the library is started, so any check
        // it makes on the network sees Wi-Fi.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        try (FileReader description = new FileReader(System.getProperty("example.standins"))) {
            // The config service tells the phone its own address (127.0.0.1) as its external one.
            mTvs = StandIns.start(description, System.getProperty(ServiceAddresses.SYNC_SERVICE), "127.0.0.1");
        }
        String actions = System.getProperty("example.actions");
        try (BufferedReader in = new BufferedReader("-".equals(actions)
                ? new InputStreamReader(System.in) : new FileReader(actions))) {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                // Blank lines and lines starting with # are skipped without being echoed; quit
                // ends the script before the end of the input.
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                } else if (line.equals("quit")) {
                    break;
                }
                System.out.println("> " + line);
                // Splits the line into the action and the rest: "smartplay 42 1.5" gives the
                // action smartplay and the argument "42 1.5".
                String[] words = line.split("\\s+", 2);
                try {
                    // Only the action is lowercased; the argument keeps its case, because tap and
                    // type use it as given.
                    act(words[0].toLowerCase(), words.length > 1 ? words[1] : "");
                } catch (Exception e) {
                    // A failing action prints its exception and first stack frame, then the state
                    // is still printed and the script goes on.
                    System.out.println("  ! " + e + (e.getStackTrace().length > 0 ? " at " + e.getStackTrace()[0] : ""));
                }
                print();
            }
        } finally {
            // Runs even when reading or an action fails, so the services and TVs are always shut
            // down.
            mTvs.stop();
            sync.stop();
            rsvp.stop();
            mMetrics.stop();
            config.stop();
        }
    }

    private void act(String action, String arg) throws Exception {
        // init and testmode have to act before the host screen exists; any other first action
        // builds the screen without init, which leaves the library unstarted.
        if (mHost == null && !action.equals("init") && !action.equals("testmode")) {
            mHost = Robolectric.buildActivity(ExampleActivity.class).setup();
        }
        // host is null only while init or testmode is acting before any screen has been built.
        ExampleActivity host = mHost == null ? null : mHost.get();
        // Most actions then run the main loop for 2 s so the library can react.
        long settleMs = 2000;
        switch (action) {
            case "init":
                // As a host's Application does: the library starts before the app's screen opens.
                ExampleActivity.init(RuntimeEnvironment.getApplication());
                mHost = Robolectric.buildActivity(ExampleActivity.class).setup();
                // Starting the library gets 4 s instead of 2 s to settle.
                settleMs = 4000;
                break;
            case "testmode": BelsarioContext.getInstance().setTestMode(true, false); break;
            case "devices": break;
            case "cast": host.castIcon(); break;
            case "tap": tap(arg); break;
            case "pin": pin(arg); break;
            // "42 1.5" plays video 42 from 1500 ms; with no second word it starts at 0.
            case "smartplay": host.smartPlay(arg.split(" ")[0], arg.contains(" ") ? seconds(arg.split(" ")[1]) : 0); break;
            case "smarthelp": host.smartHelp(arg); break;
            case "deeplink": host.deepLink(arg); break;
            case "signout": ExampleActivity.signedIn = false; break;
            case "postauth": host.postAuth(); break;
            case "layouts":
                host.layouts(arg);
                System.out.println("  layouts: workflow " + BelsarioUi.getLayoutsConfig().getWorkflowType());
                break;
            // The other member joins the same channel, ignoring its result, so the host's sends
            // have a member to answer them.
            case "channel": host.channel(arg); mOtherMember.connect(arg, new NoCallback<>()); break;
            // The reply receiver is set up before the host sends. "chat hello there" sends "hello
            // there" on namespace chat; an argument with no text fails on the missing second part.
            case "send": answer(arg.split(" ")[0]); host.send(arg.split(" ")[0], arg.split(" ", 2)[1]); break;
            case "plugin": host.plugin(arg); break;
            case "sendertest": senderTest(arg); break;
            // Fails with "no screen connected" when there is no current session.
            case "event": session().getBelsarioEventManager().sendEventWithName(arg, new JSONObject().put("from", "example")); break;
            // The argument must be a MetricsEvent constant's exact name, otherwise valueOf throws.
            case "metric": new MetricsExternal().sendEventWithName(MetricsEvent.valueOf(arg), new MetricsProperties()); break;
            case "home": host.home(); break;
            case "homecast": host.homeCast(arg); break;
            case "play":
                // A video id: the host plays that video (smart play, so on the TV when one is connected).
                if (arg.isEmpty()) {
                    // With no id, play resumes the connected session's video instead of starting a
                    // new one.
                    session().getVideoClient().play();
                } else {
                    host.smartPlay(arg, 0);
                }
                break;
            case "pause": session().getVideoClient().pause(); break;
            case "seek": session().getVideoClient().seek(seconds(arg)); break;
            case "stop": session().getVideoClient().stop(); break;
            case "disconnect": CurrentDeviceModelFactory.getInstance().deselect(true); break;
            case "back": top().onBackPressed(); break;
            // Every shown text field of the top activity gets the same text.
            case "type": for (EditText view : views(top().getWindow().getDecorView(), EditText.class)) view.setText(arg); break;
            case "tvroute": for (StandInTv tv : mTvs.devices()) tv.app().route(arg); break;
            // wait only changes how long the closing idle runs: "2.5" runs it for 2500 ms.
            case "wait": settleMs = seconds(arg); break;
            // A screenshot settles for 0 ms, which still runs one 20 ms step of the loop in idle.
            case "screenshot": screenshot(arg); settleMs = 0; break;
            default: throw new IllegalArgumentException("no such action: " + action);
        }
        idle(settleMs);
    }

    /** Another member of the host's channel (as another phone would be): it answers each message on the namespace. */
    private final BelsarioChannelSessionManager mOtherMember = new BelsarioChannelSessionManager();
    /**
     * Namespaces that already have a reply receiver, so each gets exactly one.
     */
    private final Set<String> mAnsweredNamespaces = new HashSet<>();

    private void answer(String namespace) {
        // Skips when the other member has not joined a channel or the namespace is already
        // answered; add returns false for a namespace it has seen.
        if (mOtherMember.getSession() == null || !mAnsweredNamespaces.add(namespace)) {
            return;
        }
        BelsarioMessagingClient other = mOtherMember.getSession().getMessagingClient();
        other.registerMessageReceiver(namespace, (payload, senderId, sender) -> {
            try {
                // A message with the text "hi" is answered with "got hi" on the same namespace.
                other.sendMessage(namespace, new JSONObject().put("text", "got " + payload.optString("text")), null);
            } catch (JSONException e) {
                // The receiver lambda cannot throw the checked JSONException, so it is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
            return Unit.INSTANCE;
        });
    }

    /** The TV-side sender tester: a plain member of the host's sender test channel, which prints what it gets. */
    private BaseChannel mTester;

    private void senderTest(String guid) throws Exception {
        if (mTester == null) {
            // The tester uses the host sender test client's sync channel config, so it joins the
            // same channel; senderTest starts the host's manager on first use.
            mTester = SyncChannelFactory.create(ExampleActivity.senderTest().mSenderTestClient.getSyncChannelConfig());
            mTester.addReceiver(message -> System.out.println("  tester got: " + message));
            mTester.connect(new IChannelProvider.IChannelStatusCallback() {
                public void onConnectionSuccess() { System.out.println("  tester joined channel " + mTester.getChannelID()); }
                public void onConnectionFailure(BelsarioError error) { System.out.println("  tester failed: " + error.getMessage()); }
                public void onDisconnection(BelsarioError error) { System.out.println("  tester left: " + error.getMessage()); }
            });
            // On first creation only, 1 s is allowed for the connection before the first request
            // is sent.
            idle(1000);
        }
        SenderTestGetVideoInfoMessage request = new SenderTestGetVideoInfoMessage();
        request.setType("req");
        request.setParam(guid);
        // A new "req" request carrying the GUID is sent on every call; replies show up through the
        // receiver added above.
        mTester.send(request, null);
    }

    /**
     * Discards both results, for calls whose outcome the script does not follow.
     */
    private static class NoCallback<T> implements ICommandCallback<T> {
        @Override
        public void onSuccess(T result) { }

        @Override
        public void onFailure(BelsarioError error) { }
    }

    private static long seconds(String text) {
        // "1.5" gives 1500 ms; fractions of a millisecond are truncated by the cast.
        return (long) (Double.parseDouble(text.trim()) * 1000);
    }

    private static BelsarioSession session() {
        BelsarioSession session = BelsarioContext.getInstance().getSessionManager().getCurrentSession();
        if (session == null) {
            throw new IllegalStateException("no screen connected");
        }
        return session;
    }

    /**
     * Runs the main looper in step with the clock for that long, and starts (or ends) the card
     * activity when the library asks for it.
     */
    private void idle(long ms) throws Exception {
        // Each pass advances the Robolectric looper by 20 ms and then sleeps 20 ms of real time,
        // so the looper's clock keeps pace with real network I/O. The end check comes after the
        // body, so even 0 ms runs one pass.
        for (long end = System.currentTimeMillis() + ms; ; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            answerMdns();
            // Taking the next started activity consumes it; intents for other activities are
            // dropped unhandled.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null && RemoteActivity.class.getName().equals(started.getComponent().getClassName())) {
                // Follows Android's order: the host pauses, the card activity is created and
                // resumed, then the host stops.
                mHost.pause();
                mRemote = Robolectric.buildActivity(RemoteActivity.class, started).setup();
                mHost.stop();
            }
            // When the card activity finishes, the order is reversed: it pauses, the host restarts
            // and resumes, then it stops and is destroyed.
            if (mRemote != null && mRemote.get().isFinishing()) {
                mRemote.pause();
                mHost.restart().resume();
                mRemote.stop().destroy();
                mRemote = null;
            }
            if (System.currentTimeMillis() >= end) {
                return;
            }
        }
    }

    /**
     * As the phone's mDNS service (Robolectric's NsdManager only keeps the listeners): each
     * discovery of a stand-in's service type finds its record, and each resolve of it resolves.
     */
    private void answerMdns() throws Exception {
        ShadowNsdManager nsd = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(NsdManager.class));
        for (StandInTv tv : mTvs.devices()) {
            NsdServiceInfo record = tv instanceof SmartCastTv ? ((SmartCastTv) tv).serviceRecord() : null;
            for (NsdManager.DiscoveryListener listener : record == null ? List.<NsdManager.DiscoveryListener>of()
                    : nsd.getDiscoveryListeners(record.getServiceType())) {
                // The key is the listener together with the TV, so each discovery listener is told
                // about each TV exactly once; List.of compares by its elements.
                if (mAnswered.add(List.of(listener, tv))) {
                    // Like a real discovery result, the found record carries only a name and a
                    // type; the host and port come with the resolve.
                    NsdServiceInfo found = new NsdServiceInfo();
                    found.setServiceName(record.getServiceName());
                    found.setServiceType(record.getServiceType());
                    mFound.put(found, record);
                    listener.onServiceFound(found);
                }
            }
        }
        for (Map.Entry<NsdServiceInfo, NsdServiceInfo> found : new ArrayList<>(mFound.entrySet())) {
            for (NsdManager.ResolveListener listener : nsd.getResolveListeners(found.getKey())) {
                // Each resolve listener is answered once, with the full record of the found
                // service it asked about.
                if (mAnswered.add(listener)) {
                    listener.onServiceResolved(found.getValue());
                }
            }
        }
    }

    private Activity top() {
        // Actions act on the card activity while it is shown, otherwise on the host screen.
        return mRemote != null ? mRemote.get() : mHost.get();
    }

    /**
     * Taps the shown view whose text is text (else the first that starts with it): its nearest clickable ancestor
     * or list item; where none shows it, a list's rows are selected in turn until one brings it into view; else
     * the shown control whose content description starts with it (a button that shows no text).
     */
    private void tap(String text) throws Exception {
        TextView view = shown(text);
        if (view == null) {
            for (AdapterView<?> list : views(top().getWindow().getDecorView(), AdapterView.class)) {
                // Lists are tried in tree order, each row is selected with 40 ms of looper time to
                // draw, and the search stops at the first row that brings the text into view.
                for (int position = 0; view == null && position < list.getCount(); position++) {
                    list.setSelection(position);
                    idle(40);
                    view = shown(text);
                }
            }
        }
        if (view != null) {
            View target = view;
            // Climbs to the nearest clickable ancestor; if an AdapterView is met first, the row is
            // clicked as a list item at its position instead.
            while (!target.isClickable() && target.getParent() instanceof View) {
                if (target.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) target.getParent();
                    int position = list.getPositionForView(target);
                    list.performItemClick(target, position, list.getItemIdAtPosition(position));
                    return;
                }
                target = (View) target.getParent();
            }
            (target.isClickable() ? target : view).performClick();
            return;
        }
        // Content descriptions are matched by case-insensitive prefix, for buttons that show no
        // text.
        View described = described(top().getWindow().getDecorView(), text.toLowerCase());
        if (described != null) {
            described.performClick();
            return;
        }
        throw new IllegalArgumentException("nothing shows \"" + text + "\"");
    }

    /** Enters the PIN on the top card: on its PIN pad, key by key (never its code cells), or else in its text field. */
    private void pin(String pin) {
        List<TextView> keys = new ArrayList<>();
        List<TextView> fields = new ArrayList<>();
        for (TextView view : texts(top().getWindow().getDecorView())) {
            // EditText is also a TextView, so fields are sorted out first and never counted as
            // keys.
            if (view instanceof EditText) {
                fields.add(view);
            } else if (view.isClickable() && view.getText().toString().matches("\\d")) {
                keys.add(view);
            }
        }
        // Without a pad, every shown field gets the whole PIN followed by the done action.
        if (keys.isEmpty()) {
            for (TextView field : fields) {
                field.setText(pin);
                field.onEditorAction(EditorInfo.IME_ACTION_DONE);
            }
            return;
        }
        // "1234" clicks keys 1, 2, 3 and 4 in order; a digit that has no key is skipped.
        for (char digit : pin.toCharArray()) {
            for (TextView key : keys) {
                if (key.getText().toString().equals(String.valueOf(digit))) {
                    key.performClick();
                    break;
                }
            }
        }
    }

    private static View described(View view, String text) {
        // A hidden view hides its whole subtree, so the search stops there.
        if (!view.isShown()) {
            return null;
        } else if (view.isClickable() && view.getContentDescription() != null
                && view.getContentDescription().toString().toLowerCase().startsWith(text)) {
            return view;
        }
        // In the card container the search starts at the top visible card, so cards underneath it
        // are not searched.
        for (int i = topCard(view); view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = described(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The shown view whose text is text, else the first whose text starts with it; null when none. */
    private TextView shown(String text) {
        TextView starting = null;
        for (TextView view : texts(top().getWindow().getDecorView())) {
            String shown = view.getText().toString().toLowerCase();
            // Matching ignores case, and an exact match anywhere wins: with "Playback" before
            // "play" in the tree, searching "Play" returns "play".
            if (shown.equals(text.toLowerCase())) {
                return view;
            } else if (starting == null && shown.startsWith(text.toLowerCase())) {
                starting = view;
            }
        }
        return starting;
    }

    /** The index of the card container's top shown card, which covers the cards under it (0 for other views). */
    private static int topCard(View view) {
        // With three cards where the last is gone, top starts at 2 and drops to 1; if none is
        // visible it ends at 0.
        int top = view.getId() == tv.belsario.R.id.vzb_fragment_container ? ((ViewGroup) view).getChildCount() - 1 : 0;
        while (top > 0 && ((ViewGroup) view).getChildAt(top).getVisibility() != View.VISIBLE) {
            top--;
        }
        return top;
    }

    private static List<TextView> texts(View view) {
        return views(view, TextView.class);
    }

    /** The shown views of that type in view's tree. */
    private static <T> List<T> views(View view, Class<T> type) {
        List<T> views = new ArrayList<>();
        // A view is collected only if it is shown and of the type; its children are still visited,
        // but a hidden parent makes them unshown as well.
        if (view.isShown() && type.isInstance(view)) {
            views.add(type.cast(view));
        }
        for (int i = topCard(view); view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            views.addAll(views(((ViewGroup) view).getChildAt(i), type));
        }
        return views;
    }

    /** The host screen with the cards' activity over it, as a PNG. */
    private void screenshot(String path) throws Exception {
        // Uses a fixed 480 by 800 canvas; each decor view is measured and laid out to exactly that
        // size, the host is drawn first and the card activity over it.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (Activity activity : mRemote != null ? List.of(mHost.get(), mRemote.get()) : List.of(mHost.get())) {
            View root = activity.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            root.draw(canvas);
        }
        try (OutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + path);
    }

    private void print() {
        if (ExampleActivity.heard.length() > 0) {
            // Prefixes every line of the buffer, then empties it so each line is printed once.
            System.out.print(ExampleActivity.heard.toString().replaceAll("(?m)^", "  host heard: "));
            ExampleActivity.heard.setLength(0);
        }
        Fragment card = BelsarioUi.getStackManager().getTopFragment();
        // A card is reported only while the card activity is up and the top fragment has a view;
        // only non-empty texts are listed.
        if (mRemote != null && card != null && card.getView() != null) {
            List<String> texts = new ArrayList<>();
            for (TextView view : texts(card.getView())) {
                if (view.getText().length() > 0) {
                    texts.add("\"" + view.getText() + "\"");
                }
            }
            System.out.println("  card: " + card.getClass().getSimpleName() + " " + texts);
        } else {
            System.out.println("  card: none");
        }
        for (DeviceInstance device : DeviceCache.getInstance().getAllowedDeviceList()) {
            System.out.println("  device: \"" + device.mFriendlyName + "\" " + device.getDeviceType()
                    + " at " + device.mInternalIP);
        }
        // The session manager can be null before the library starts, so it is checked before any
        // session is read.
        BelsarioSession session = BelsarioContext.getInstance().getSessionManager() == null ? null
                : BelsarioContext.getInstance().getSessionManager().getCurrentSession();
        System.out.println("  session: " + (session == null ? "not connected"
                : "connected to \"" + session.getBelsarioScreen().getScreenInfo().getFriendlyName() + "\"")
                + (BelsarioContext.getInstance().getApplicationContext() == null ? ", library not started"
                : ", selected device " + CurrentDeviceModelFactory.getInstance().getSelectedDeviceState()));
        if (ExampleActivity.channelSessionManager.getSessionState() != 1) {
            System.out.println("  channel session: state " + ExampleActivity.channelSessionManager.getSessionState()
                    + (ExampleActivity.channelSessionManager.getSession() == null ? ""
                    : " on channel " + ExampleActivity.channelSessionManager.getSession().getChannelInfo().getChannelId()));
        }
        if (session != null) {
            VideoStatus status = session.getVideoClient().getVideoStatus();
            // Positions are in milliseconds; integer division gives whole seconds, so 90500 ms
            // prints as 90 s.
            System.out.println("  video: " + status.getGuid() + " state " + status.getPlayerState()
                    + " at " + status.getStreamPosition() / 1000 + " s of " + status.getStreamDuration() / 1000 + " s");
        }
        for (StandInTv tv : mTvs.devices()) {
            System.out.println("  stand-in " + tv.describe());
            // since is keyed by each TV, its app and the metrics service, so each source's items
            // are printed only once.
            for (String line : since(tv, tv.received())) {
                System.out.println("    got " + line);
            }
            if (tv.app().captionTrack() != null) {
                System.out.println("    TV app shows caption track " + tv.app().captionTrack());
            }
            for (String event : since(tv.app(), tv.app().events())) {
                System.out.println("    TV app got event " + event);
            }
        }
        for (JSONObject event : since(mMetrics, mMetrics.events())) {
            System.out.println("  metrics got " + event.optString("name"));
        }
    }

    /** What of list was not printed before. */
    private <T> List<T> since(Object source, List<T> list) {
        // With 3 items printed before and 5 now, it returns items 3 and 4 and records 5; if the
        // list has shrunk, min makes the result empty.
        int printed = mPrinted.getOrDefault(source, 0);
        mPrinted.put(source, list.size());
        return list.subList(Math.min(printed, list.size()), list.size());
    }
}
