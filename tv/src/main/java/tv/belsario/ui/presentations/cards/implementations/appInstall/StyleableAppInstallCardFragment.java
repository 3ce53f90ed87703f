/*
 * Drives a card that walks the user through installing an app on a selected screen device, as a
 * forward-only state machine whose steps are the InstallEvent values. Clicks and device-controller
 * callbacks never change the screen directly. They post a message whose what is an event's step to
 * AppInstallHandler, which drops stale events, records mCurrentState, swaps in a view built by
 * AppInstallViewFactory and sends the next device command. Each command's result comes back
 * through a CommandCallback subclass that holds the fragment weakly and posts the next event or an
 * ERROR message. onCreate must run before any event is posted, because it creates mHandler and the
 * shared static mProfiler.
 */
package tv.belsario.ui.presentations.cards.implementations.appInstall;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.NoSuchElementException;

import tv.belsario.R;
import tv.belsario.api.BelsarioContext;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.metrics.MetricsEvent;
import tv.belsario.model.controllers.devices.base.IInstallController;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.sdkutils.Profiler;
import tv.belsario.sdkutils.UiUtils;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.config.source.UiConfigTextEnricher;
import tv.belsario.ui.presentations.cards.base.BaseFragment;
import tv.belsario.ui.presentations.views.StyleableBelsarioTVBundle;
import tv.belsario.ui.presentations.views.StyleableBelsarioTelevisionView;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

import static tv.belsario.metrics.MetricsEvent.APP_INSTALL_APPSTORE_SCREEN_SHOWN;
import static tv.belsario.metrics.MetricsEvent.APP_INSTALL_CANCELLED;
import static tv.belsario.metrics.MetricsEvent.APP_INSTALL_CARD_SHOWN;
import static tv.belsario.metrics.MetricsEvent.APP_INSTALL_COMPLETED;
import static tv.belsario.metrics.MetricsEvent.APP_INSTALL_CONFIRMATION_SCREEN_SHOWN;
import static tv.belsario.metrics.MetricsEvent.APP_INSTALL_FAILURE;
import static tv.belsario.metrics.MetricsEvent.APP_INSTALL_WAITING_SCREEN_SHOWN;
import static tv.belsario.ui.presentations.cards.implementations.appInstall.StyleableAppInstallCardFragment.InstallEvent.CONFIRMING_APP_INSTALL;
import static tv.belsario.ui.presentations.cards.implementations.appInstall.StyleableAppInstallCardFragment.InstallEvent.ERROR;
import static tv.belsario.ui.presentations.cards.implementations.appInstall.StyleableAppInstallCardFragment.InstallEvent.INSTALL_SUCCESSFUL;
import static tv.belsario.ui.presentations.cards.implementations.appInstall.StyleableAppInstallCardFragment.InstallEvent.LAUNCHING_APP_STORE;
import static tv.belsario.ui.presentations.cards.implementations.appInstall.StyleableAppInstallCardFragment.InstallEvent.WAITING_FOR_APP_INSTALL;

/**
 * Implements the card's view contract; the card controller is reached through getCardController()
 * and is told the outcome through installationDidComplete or installationDidFailWithError.
 */
public class StyleableAppInstallCardFragment extends BaseFragment<AppInstallCardContract.Controller> implements AppInstallCardContract.View {
    public static final String LOG_TAG = "StyleableAppInstallCardFragment";
    /**
     * Bundle key under which handleInstallError stores the error text and from which the handler's
     * ERROR branch reads it back.
     */
    public static final String ERROR_KEY = "ERROR_MSG";
    /**
     * Saved-state key for mCurrentState's step; onSaveInstanceState writes it and onViewCreated
     * restores it, defaulting to the prompt step 0.
     */
    public static final String CURRENT_STEP = "current_step";
    /**
     * Delay before WAITING_FOR_APP_INSTALL is posted when the device cannot confirm the install
     * itself, so the confirmation screen stays up for 30 seconds; if the poll succeeds first, this
     * post becomes a no-op.
     */
    public static final int CONFIRM_TO_WAITING_TIMEOUT = 30_000; // ms

    /**
     * Emptied and refilled by showInstallView; it is set in onCreateView, so no show method may
     * run before then.
     */
    public ViewGroup mViewContainer;
    /**
     * Created in onCreate with the no-argument Handler constructor, so messages are handled on the
     * looper of the thread that ran onCreate.
     */
    public AppInstallHandler mHandler;
    /**
     * Rebuilt in each onCreateView, so its cached name and icons last only as long as the current
     * view hierarchy.
     */
    public AppInstallViewFactory mViewFactory;
    /**
     * Last view placed in the container; left unchanged when the factory returns null.
     */
    public View mViewLayout;
    /**
     * Static, so all instances share one profiler and each onCreate replaces and resets it; the
     * handler reads it directly for every stage metric.
     */
    public static Profiler mProfiler;

    /**
     * Highest step handled so far; the handler only moves it forward, and only onViewCreated sets
     * it from saved state.
     */
    public InstallEvent mCurrentState = InstallEvent.PROMPT_APP_INSTALL;

    // *****************
    // Install step view types
    // *****************
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            PROMPT_VIEW,
            LAUNCHING_VIEW,
            CONFIRMING_VIEW,
            WAITING_VIEW,
            SUCCESS_VIEW
    })
    public @interface AppInstallView {
    }

    /**
     * View types 0 to 4 equal the steps of the first five InstallEvent values, so an event's step
     * doubles as its view type; ERROR has step 5 and no view.
     */
    public static final int PROMPT_VIEW = 0;
    public static final int LAUNCHING_VIEW = 1;
    public static final int CONFIRMING_VIEW = 2;
    public static final int WAITING_VIEW = 3;
    public static final int SUCCESS_VIEW = 4;

    /**
     * Ordered steps of the install flow, each paired with the metric logged when its screen
     * appears; the step is also the Message.what used to post the event, and ordering by step is
     * what lets the handler drop stale messages.
     */
    public enum InstallEvent {
        PROMPT_APP_INSTALL(PROMPT_VIEW, APP_INSTALL_CARD_SHOWN),
        LAUNCHING_APP_STORE(LAUNCHING_VIEW, APP_INSTALL_APPSTORE_SCREEN_SHOWN),
        CONFIRMING_APP_INSTALL(CONFIRMING_VIEW, APP_INSTALL_CONFIRMATION_SCREEN_SHOWN),
        WAITING_FOR_APP_INSTALL(WAITING_VIEW, APP_INSTALL_WAITING_SCREEN_SHOWN),
        INSTALL_SUCCESSFUL(SUCCESS_VIEW, APP_INSTALL_COMPLETED),
        /**
         * Step 5 is the largest, so once ERROR is handled every later message, even
         * INSTALL_SUCCESSFUL, is rejected by isOrPrecedes.
         */
        ERROR(5, APP_INSTALL_FAILURE);


        public int step;
        public MetricsEvent metricsEvent;

        InstallEvent(int step, MetricsEvent metricsEvent) {
            this.step = step;
            this.metricsEvent = metricsEvent;
        }

        /**
         * Linear scan of all six values; a step outside 0 to 5 throws NoSuchElementException
         * rather than returning null.
         */
        public static InstallEvent getEventAtStep(int step) {
            for (InstallEvent installEvent : InstallEvent.values()) {
                if (installEvent.step() == step) {
                    return installEvent;
                }
            }
            throw new NoSuchElementException("Event does not exist with step: " + step);
        }

        public int step() {
            return step;
        }

        public MetricsEvent metricsEvent() {
            return metricsEvent;
        }

        /**
         * True when this step is the same as or earlier than the event's;
         * WAITING_FOR_APP_INSTALL.isOrPrecedes(INSTALL_SUCCESSFUL) is 3 <= 4, true, while
         * ERROR.isOrPrecedes(INSTALL_SUCCESSFUL) is 5 <= 4, false.
         */
        public boolean isOrPrecedes(InstallEvent event) {
            return this.step() <= event.step();
        }

        /**
         * Produces log text such as "InstallEvent: WAITING_FOR_APP_INSTALL, step: 3".
         */
        @NonNull
        @Override
        public String toString() {
            return String.format("InstallEvent: %s, step: %d", name(), step);
        }
    }

    /**
     * Puts every state change on one thread: events from clicks, delayed posts and device
     * callbacks all arrive here as messages whose what is an InstallEvent step.
     */
    public static class AppInstallHandler extends Handler {
        /**
         * Weak, so queued or delayed messages do not keep the fragment alive; once the reference
         * is cleared, handleMessage drops every message.
         */
        public WeakReference<StyleableAppInstallCardFragment> mAppInstallFragment;

        public AppInstallHandler(StyleableAppInstallCardFragment parentFragment) {
            mAppInstallFragment = new WeakReference<>(parentFragment);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            // Resolved before the attachment check, so an unknown what would throw here; every
            // message this class posts uses a step from 0 to 5.
            InstallEvent eventToHandle = InstallEvent.getEventAtStep(msg.what);

            Logger.i(LOG_TAG, "Handling event: " + eventToHandle.toString());

            // Drops the event if the fragment is gone, has no activity, or has no selected device;
            // a dropped event is not retried and mCurrentState stays unchanged.
            boolean shouldHandleMsg = getFragment() != null
                    && getFragment().getActivity() != null
                    && getFragment().getSelectedDevice() != null;

            if (!shouldHandleMsg) {
                Logger.i(LOG_TAG, "Ignoring event because view detached:");
                return;
            }

            // Forward-only rule: an event whose step is not above the current one is stale.
            // PROMPT_APP_INSTALL has step 0, so it is always dropped here, and a delayed
            // WAITING_FOR_APP_INSTALL (3) that arrives after INSTALL_SUCCESSFUL (4) is ignored.
            if (eventToHandle.isOrPrecedes(getFragment().mCurrentState)) {
                Logger.i(LOG_TAG, "Ignoring unnecessary event message: " + eventToHandle.toString() + " currentEvent = " + getFragment().mCurrentState.toString());
                return;
            }

            // Captured before the overwrite so the ERROR branch can report which stage failed.
            InstallEvent previousEvent = getFragment().mCurrentState;
            getFragment().mCurrentState = eventToHandle;

            // Every branch below sees mCurrentState already set to the new event, so a post made
            // from inside a branch is compared against it.
            switch (eventToHandle) {
                case LAUNCHING_APP_STORE:
                    getFragment().showAppLaunchingOnScreenView();
                    getFragment().doLaunchAppStore();
                    // Logs the time since the last mark and then marks, so the next stage's
                    // interval is measured from the store launch.
                    MetricsAdapter.logStage(APP_INSTALL_APPSTORE_SCREEN_SHOWN, mProfiler.getTimeSinceMark(), mProfiler.getTimeSinceStart());
                    mProfiler.mark();
                    break;
                // handleConfirmAppInstall decides whether to confirm on the device or show the
                // confirmation screen.
                case CONFIRMING_APP_INSTALL:
                    getFragment().handleConfirmAppInstall();
                    break;
                case WAITING_FOR_APP_INSTALL:
                    getFragment().showWaitingForAppToInstallView();
                    // Logged without a new mark, so the INSTALL_SUCCESSFUL interval runs from the
                    // same earlier mark and includes the waiting time.
                    MetricsAdapter.logStage(APP_INSTALL_WAITING_SCREEN_SHOWN, mProfiler.getTimeSinceMark(), mProfiler.getTimeSinceStart());
                    break;
                case INSTALL_SUCCESSFUL:
                    getFragment().showAppInstallSuccessView();
                    // Passes the selected device to the card controller as a completed install.
                    getFragment().doLaunchAppAndConnect();
                    MetricsAdapter.logStage(APP_INSTALL_COMPLETED, mProfiler.getTimeSinceMark(), mProfiler.getTimeSinceStart());
                    mProfiler.mark();
                    break;
                // Any earlier step can fail into ERROR; the card shows a configured subtitle and
                // the controller is told, after which every further event is rejected.
                case ERROR:
                    DeviceInstance deviceInstance = getFragment().getSelectedDevice();
                    String deviceName = "";
                    if (deviceInstance != null) {
                        deviceName = deviceInstance.getDeviceType().getDeviceName();
                    }

                    UiConfigManager configManager = UiConfigManager.getInstance();
                    UiConfigTextEnricher textEnricher = new UiConfigTextEnricher(BelsarioContext.getInstance().getApplicationContext());
                    HashMap<String, String> values = new HashMap<>();
                    // Fills the <screen_device_type> placeholder in the configured failure
                    // subtitle with the device type's display name.
                    values.put("<screen_device_type>", deviceName);
                    String failureSubTitle = textEnricher.enrichText(configManager.getCardAppInstallFailureSubTitle(), values);

                    getFragment().showError(failureSubTitle);
                    // Read from the bundle that handleInstallError builds, for example
                    // "COMMAND_FAILED" or "EXCEEDED_TIMEOUT".
                    String errorMessage = msg.getData().getString(ERROR_KEY);
                    // Reports the failure against the stage that was current before ERROR, for
                    // example the waiting-screen metric when a poll fails.
                    MetricsAdapter.logStageFailure(APP_INSTALL_FAILURE, previousEvent.metricsEvent, mProfiler.getTimeSinceMark(), mProfiler.getTimeSinceStart(),
                            BelsarioError.newError(errorMessage, "Error installing app"));
                    getFragment().doCancelAppInstallDueToError(errorMessage);
                    break;
                // Only PROMPT_APP_INSTALL could reach here, and the ordering check has already
                // dropped it.
                default:
                    super.handleMessage(msg);
            }
        }

        /**
         * Re-reads the weak reference on each call and returns null once the fragment has been
         * collected.
         */
        public final StyleableAppInstallCardFragment getFragment() {
            return mAppInstallFragment.get();
        }
    }

    /**
     * Runs inside the CONFIRMING_APP_INSTALL branch. If the device controller can confirm the
     * install itself, it is asked to, and its callback posts WAITING_FOR_APP_INSTALL. Otherwise
     * the user sees instructions and WAITING_FOR_APP_INSTALL is posted after 30 seconds. Polling
     * starts at once in both cases, so a success can overtake the waiting step.
     */
    public final void handleConfirmAppInstall() {
        DeviceInstance deviceInstance = getSelectedDevice();
        boolean canConfirmInstall = ((deviceInstance != null)
                && (deviceInstance.mDeviceController != null)
                && (deviceInstance.mDeviceController.canConfirmAppInstall()));

        // canConfirmInstall is false without a device or a controller, so that case takes the
        // manual path.
        if (canConfirmInstall) {
            doConfirmAppInstall();
        } else {
            showConfirmAppInstallView();
            // The confirmation-screen metric and mark happen only on the manual path; the
            // automatic path logs no confirmation stage.
            MetricsAdapter.logStage(APP_INSTALL_CONFIRMATION_SCREEN_SHOWN, mProfiler.getTimeSinceMark(), mProfiler.getTimeSinceStart());
            mProfiler.mark();
            handleInstallEvent(WAITING_FOR_APP_INSTALL, CONFIRM_TO_WAITING_TIMEOUT);
        }
        // Runs on both paths; the poll callback posts INSTALL_SUCCESSFUL or an EXCEEDED_TIMEOUT
        // error.
        doPollForAppInstall();
    }

    /**
     * Posts the event instead of acting on it, so the change happens on the handler's thread and
     * passes the ordering check.
     */
    public final void handleInstallEvent(InstallEvent eventToHandle) {
        if (isDetached()) {
            Logger.i(LOG_TAG, "skipping handleInstallEvent(): event = " + eventToHandle.name());
            return;
        }

        Logger.i(LOG_TAG, "handleInstallEvent(): event = " + eventToHandle.toString());
        // The event is carried only as what, and the handler maps it back with getEventAtStep.
        mHandler.sendEmptyMessage(eventToHandle.step());
    }

    /**
     * Same as the one-argument form but delivered after delay milliseconds; handleClearMessages in
     * onDestroy removes such pending posts.
     */
    public final void handleInstallEvent(InstallEvent eventToHandle, int delay) {
        if (isDetached()) {
            Logger.i(LOG_TAG, "skipping handleInstallEvent(): event = " + eventToHandle.name());
            return;
        }

        Logger.i(LOG_TAG, "handleInstallEvent(): event = " + eventToHandle.toString() + " delay: " + delay);

        mHandler.sendEmptyMessageDelayed(eventToHandle.step(), delay);

    }

    /**
     * ERROR carries a payload, so it is posted as a full Message with the text in a Bundle under
     * ERROR_KEY instead of as an empty message.
     */
    public final void handleInstallError(String errorMessage) {
        if (isDetached()) {
            Logger.i(LOG_TAG, "skipping handleInstallEvent(): event = " + ERROR.name());
            return;
        }

        Bundle errorBundle = new Bundle();
        errorBundle.putString(ERROR_KEY, errorMessage);

        Message msg = new Message();
        msg.what = ERROR.step();
        msg.setData(errorBundle);

        // Sent without delay; a second ERROR arriving while the state is already ERROR is dropped
        // by the ordering check.
        mHandler.sendMessage(msg);
    }

    /**
     * Removes all pending messages from the queue
     */
    public final void handleClearMessages() {
        // Covers all six steps, including delayed CONFIRMING_APP_INSTALL (2 s) and
        // WAITING_FOR_APP_INSTALL (30 s) posts.
        for (InstallEvent installEvent : InstallEvent.values()) {
            mHandler.removeMessages(installEvent.step());
        }
    }

    /**
     * Replaces the card body. The container is emptied first, so when the factory returns null
     * because the fragment reference is gone, the card is left blank and mViewLayout keeps the old
     * view. A viewType outside 0 to 4 makes the factory throw.
     */
    public final void showInstallView(@AppInstallView int viewType) {
        mViewContainer.removeAllViews();

        View view = mViewFactory.getView(viewType);
        if (view != null) {
            mViewLayout = view;
            mViewContainer.addView(view);
        }
    }

    public final void showAppInstallPromptView() {
        showInstallView(PROMPT_VIEW);
    }

    public final void showAppLaunchingOnScreenView() {
        showInstallView(LAUNCHING_VIEW);
    }

    public final void showConfirmAppInstallView() {
        showInstallView(CONFIRMING_VIEW);
    }

    public final void showWaitingForAppToInstallView() {
        showInstallView(WAITING_VIEW);
    }

    public final void showAppInstallSuccessView() {
        showInstallView(SUCCESS_VIEW);
    }

    // *************
    // View Action Handlers
    // *************
    public final void onInstallButtonClicked() {
        // Only posts LAUNCHING_APP_STORE; the handler then shows the launching view and sends the
        // store command.
        handleInstallEvent(LAUNCHING_APP_STORE);
    }

    /**
     * Neither this method nor onReconfirmScreenAppInstall posts an event, so both leave
     * mCurrentState unchanged.
     */
    public final void onRefreshOnScreenAppPage() {
        doRefreshOnScreenAppPage();
    }

    public final void onReconfirmScreenAppInstall() {
        doReconfirmScreenAppInstall();
    }

    // *************
    // Business Logic Request Handlers
    // *************

    /**
     * Make request to connected screen to launch the app store.
     */
    public final void doLaunchAppStore() {
        DeviceInstance deviceInstance = getSelectedDevice();

        // Returns without sending a command when there is no device or controller, so no callback
        // will post the next event.
        if (deviceInstance == null || deviceInstance.mDeviceController == null) {
            return;
        }

        IInstallController installController = deviceInstance.mDeviceController;
        // The callback posts CONFIRMING_APP_INSTALL two seconds after a true result; a false
        // result or a failure posts an error.
        installController.launchAppStore(new LaunchAppStoreCommandCallback(this));
    }

    /**
     * Make request to connected screen to confirm the app install on device.
     */
    public final void doConfirmAppInstall() {
        DeviceInstance deviceInstance = getSelectedDevice();

        if (deviceInstance == null || deviceInstance.mDeviceController == null) {
            return;
        }

        IInstallController installController = deviceInstance.mDeviceController;
        // A true result posts WAITING_FOR_APP_INSTALL; a false result or a failure posts a
        // COMMAND_FAILED error.
        installController.confirmAppInstall(new ConfirmAppInstallCommandCallback(this));
    }

    /**
     * Make request to connected screen to poll whether the app is installed on device.
     */
    public final void doPollForAppInstall() {
        DeviceInstance deviceInstance = getSelectedDevice();

        if (deviceInstance == null || deviceInstance.mDeviceController == null) {
            return;
        }

        IInstallController installController = deviceInstance.mDeviceController;
        // A true result posts INSTALL_SUCCESSFUL; a false result or a failure posts an
        // EXCEEDED_TIMEOUT error.
        installController.pollAppInstalled(new PollAppInstallCommandCallback(this));
    }

    /**
     * Notifies the card controller that app install was successful
     */
    public final void doLaunchAppAndConnect() {
        // Called from the INSTALL_SUCCESSFUL branch and skipped when no controller is attached.
        AppInstallCardContract.Controller controller = getCardController();
        if (controller != null) {
            controller.installationDidComplete(true, getSelectedDevice());
        }
    }

    /**
     * Make request to connected screen to refresh on screen app page on screen device.
     */
    public final void doRefreshOnScreenAppPage() {
        DeviceInstance deviceInstance = getSelectedDevice();

        if (deviceInstance == null || deviceInstance.mDeviceController == null) {
            return;
        }

        Logger.v(LOG_TAG, "Refreshing on screen app page...");

        // Reuses the store-launch command, but its callback posts no event, so the flow stays on
        // the confirmation screen; only a failure reaches the user, through showError.
        deviceInstance.mDeviceController.launchAppStore(new RefreshAppStoreCommandCallback(this));
    }

    /**
     * Make request to connected screen to reconfirm the app install on device.
     */
    public final void doReconfirmScreenAppInstall() {
        DeviceInstance deviceInstance = getSelectedDevice();

        if (deviceInstance == null || deviceInstance.mDeviceController == null) {
            return;
        }

        Logger.v(LOG_TAG, "Reconfirming screen app install ...");

        // Unlike ConfirmAppInstallCommandCallback, this anonymous callback only logs, so a retry
        // never changes state; INSTALL_SUCCESSFUL is posted only by the poll callback.
        deviceInstance.mDeviceController.confirmAppInstall(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean didInstall) {
                Logger.v(LOG_TAG, "Reconfirm screen app install success");
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.v(LOG_TAG, "Reconfirm screen app install failure");
            }
        });
    }

    /**
     * Notifies the card controller that app install stopped due to an error.
     *
     * @param reason the error message
     */
    public final void doCancelAppInstallDueToError(String reason) {
        Logger.w(LOG_TAG, "App install stopped due to error");

        // Called from the ERROR branch after the error view is shown; the controller receives the
        // raw reason, such as COMMAND_FAILED, not the displayed subtitle.
        AppInstallCardContract.Controller controller = getCardController();
        if (controller != null) {
            controller.installationDidFailWithError(reason);
        }
    }

    // Lifecycle methods

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The handler and profiler must exist before onViewCreated, which may post
        // LAUNCHING_APP_STORE at once.
        mHandler = new AppInstallHandler(this);
        mProfiler = new Profiler();
        // Keeps the fragment instance across activity re-creation, so mCurrentState and the
        // handler survive while the view is rebuilt.
        setRetainInstance(true);

        // Reset and then mark, so the start time and the mark time both begin at creation.
        mProfiler.reset();
        mProfiler.mark();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout supplies the container that each step view replaces.
        View view = inflater.inflate(R.layout.vzb_fragment_styleable_app_install, container, false);

        mViewContainer = view.findViewById(R.id.vzb_appInstall_rootView);
        // A new factory for each view hierarchy, using the current activity's inflater.
        mViewFactory = new AppInstallViewFactory(getActivity(), this);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Two sources feed this method: the saved step restores mCurrentState, and the step to
        // display comes from the card controller when there is one, falling back to the saved step
        // otherwise.
        int step = InstallEvent.PROMPT_APP_INSTALL.step();
        if (savedInstanceState != null) {
            step = savedInstanceState.getInt(CURRENT_STEP, InstallEvent.PROMPT_APP_INSTALL.step());
        }
        mCurrentState = InstallEvent.getEventAtStep(step);

        AppInstallCardContract.Controller controller = getCardController();
        if (controller != null) {
            // The controller's stage overrides the saved one only for choosing the view;
            // mCurrentState keeps the saved value.
            step = controller.getInitialInstallStage();
        }
        // Throws if the controller returns a step outside 0 to 5.
        InstallEvent initialEvent = InstallEvent.getEventAtStep(step);

        // Only LAUNCHING_APP_STORE goes through the handler, because it must also send the store
        // command; the other cases only show their view.
        switch (initialEvent) {
            case ERROR:
                // Auto-hide.
                dismiss();
                break;
            case PROMPT_APP_INSTALL:
                showAppInstallPromptView();
                // Logged with literal zero times as the first stage of the flow.
                MetricsAdapter.logStage(APP_INSTALL_CARD_SHOWN, 0, 0);
                break;
            case LAUNCHING_APP_STORE:
                handleInstallEvent(LAUNCHING_APP_STORE);
                break;
            case CONFIRMING_APP_INSTALL:
                showConfirmAppInstallView();
                break;
            case WAITING_FOR_APP_INSTALL:
                showWaitingForAppToInstallView();
                break;
            case INSTALL_SUCCESSFUL:
                showAppInstallSuccessView();
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Cancellation is logged only when leaving at WAITING_FOR_APP_INSTALL or earlier; after
        // INSTALL_SUCCESSFUL (4) or ERROR (5), the handler has already logged the outcome.
        if (mCurrentState.isOrPrecedes(WAITING_FOR_APP_INSTALL)) {
            Logger.v(LOG_TAG, "Clearing selected device, current state = " + mCurrentState.toString());
            // Reports the stage being left, for example APP_INSTALL_WAITING_SCREEN_SHOWN when the
            // fragment is destroyed on the waiting screen.
            MetricsAdapter.logStageCancelled(
                    APP_INSTALL_CANCELLED, mCurrentState.metricsEvent, mProfiler.getTimeSinceMark(), mProfiler.getTimeSinceStart(), "DISMISS_BUTTON");
            mProfiler.mark();
        }

        // Removes pending posts before super.onDestroy so delayed events do not arrive after
        // destruction.
        handleClearMessages();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores only the step number; onViewCreated maps it back with getEventAtStep.
        outState.putInt(CURRENT_STEP, mCurrentState.step);
    }

    /**
     * A factory class for managing the views used during the app install flow.
     */
    public static class AppInstallViewFactory {
        public LayoutInflater mInflater;
        public WeakReference<StyleableAppInstallCardFragment> mFragmentWeakReference;
        /**
         * Lazy caches: an empty name or a null icon means not yet resolved, so a lookup that
         * yields empty or null is retried on the next call.
         */
        public String mDeviceName = "";
        public String mAppName = "";
        public Drawable mAppIcon = null;
        @Nullable
        public Drawable mMobileAppIcon = null;
        /**
         * Last view returned by getView.
         */
        public View mLayout;

        public AppInstallViewFactory(Context context, StyleableAppInstallCardFragment fragment) {
            // The fragment is held weakly, and each create method returns null once it is gone.
            mInflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            mFragmentWeakReference = new WeakReference<>(fragment);
        }

        /**
         * Returns the appropriate view depending on the view type.
         * @param viewType the view type
         */
        @Nullable
        public View getView(@AppInstallView int viewType) {
            // Each call inflates a new view; only the cached name and icons are reused between
            // steps.
            switch (viewType) {
                case PROMPT_VIEW:
                    mLayout = createPromptView();
                    break;
                case LAUNCHING_VIEW:
                    mLayout = createLaunchingView();
                    break;
                case CONFIRMING_VIEW:
                    mLayout = createConfirmingView();
                    break;
                case WAITING_VIEW:
                    mLayout = createWaitingView();
                    break;
                case SUCCESS_VIEW:
                    mLayout = createSuccessView();
                    break;
                // ERROR's step 5 and any other value land here, so showInstallView must never
                // receive an event step above 4.
                default:
                    throw new NoSuchElementException("Use an AppInstallView IntDef");
            }

            return mLayout;
        }

        /**
         * Creates the view for the initial prompt of the app install flow which prompts the user
         * to open the on screen app store page.
         * @return appropriate view
         */
        @Nullable
        public final View createPromptView() {
            // Returns null when the fragment has been collected; otherwise the layout is inflated
            // against mViewContainer only for its layout parameters, and showInstallView attaches
            // it.
            StyleableAppInstallCardFragment fragment = mFragmentWeakReference.get();
            if (fragment == null) {
                return null;
            }

            // Prepare the layout for the prompt view.
            View view = mInflater.inflate(R.layout.vzb_layout_app_install_prompt_install_styleable, fragment.mViewContainer, false);
            UiConfigManager configManager = UiConfigManager.getInstance();

            TextView headerTextView = view.findViewById(R.id.vzb_appInstall_headerTextView);
            UiConfigTextEnricher textEnricher = new UiConfigTextEnricher(BelsarioContext.getInstance().getApplicationContext());
            HashMap<String, String> values = new HashMap<>();
            values.put("<screen_device_type>", getDeviceName(fragment));
            // enrichText replaces the <screen_device_type> key with the cached device name; the
            // header and footer each use their own map holding the same entry.
            String headerTitle = textEnricher.enrichText(configManager.getCardAppInstallPromptTitle(), values);
            headerTextView.setText(headerTitle);

            // Add an app icon
            StyleableBelsarioTVBundle bundleInfo = view.findViewById(R.id.vzb_appInstall_televisionView);
            // The screen icon depends on the configured app name, while the phone icon always
            // comes from the theme attribute.
            bundleInfo.setTelevisionIcon(getAppIcon(fragment));
            bundleInfo.setPhoneIcon(getMobileAppIcon(fragment));

            final TextView footerTextView = view.findViewById(R.id.vzb_appInstallPrompt_footerTextView);
            HashMap<String, String> subTitleValues = new HashMap<>();
            subTitleValues.put("<screen_device_type>", getDeviceName(fragment));
            String footerText = textEnricher.enrichText(configManager.getCardAppInstallPromptSubTitle(), subTitleValues);
            footerTextView.setText(footerText);

            // Set text and listener for install button
            final Button installAppButton = view.findViewById(R.id.vzb_appInstallPrompt_installButton);
            // The button label comes from UI config, and a click posts LAUNCHING_APP_STORE through
            // onInstallButtonClicked.
            installAppButton.setText(configManager.getCardAppInstallPromptConfirmActionLabel());
            installAppButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.onInstallButtonClicked();
                }
            });

            return view;
        }

        /**
         * Creates the view for the launch app store view in the app install flow. Nothing interactive
         * is done in this view.
         * @return appropriate view
         */
        @Nullable
        public final View createLaunchingView() {
            // Display only: nothing here posts an event, because the handler sends the store
            // command right after showing this view.
            StyleableAppInstallCardFragment fragment = mFragmentWeakReference.get();
            if (fragment == null) {
                return null;
            }

            // Prepare the layout for the launching view.
            View view = mInflater.inflate(R.layout.vzb_layout_app_install_launching_store_styleable, fragment.mViewContainer, false);
            UiConfigManager configManager = UiConfigManager.getInstance();
            TextView headerTextView = view.findViewById(R.id.vzb_appInstall_headerTextView);
            UiConfigTextEnricher textEnricher = new UiConfigTextEnricher(BelsarioContext.getInstance().getApplicationContext());
            HashMap<String, String> values = new HashMap<>();
            values.put("<screen_device_type>", getDeviceName(fragment));
            String headerText = textEnricher.enrichText(configManager.getCardAppInstallLaunchAppStoreTitle(), values);
            headerTextView.setText(headerText);

            // Show the app store overlay with the app icon
            StyleableBelsarioTelevisionView televisionView = view.findViewById(R.id.vzb_appInstall_televisionView);
            // Draws the store overlay with the same cached app icon that the prompt uses.
            televisionView.showAppStoreOverlay(getAppIcon(fragment));

            return view;
        }

        /**
         * Creates the view for the confirmation view in the app install flow. This view shows
         * instructions that depend on the target device.
         * @return appropriate view
         */
        @Nullable
        public final View createConfirmingView() {
            // Shown by the handler's manual confirmation path, or directly by onViewCreated when
            // resuming at the confirmation step.
            StyleableAppInstallCardFragment fragment = mFragmentWeakReference.get();
            if (fragment == null) {
                return null;
            }

            View view = mInflater.inflate(R.layout.vzb_layout_app_install_confirming, fragment.mViewContainer, false);
            UiConfigManager configManager = UiConfigManager.getInstance();

            TextView headerTextView = view.findViewById(R.id.vzb_appInstall_headerTextView);
            UiConfigTextEnricher textEnricher = new UiConfigTextEnricher(BelsarioContext.getInstance().getApplicationContext());
            HashMap<String, String> values = new HashMap<>();
            values.put("<screen_device_type>", getDeviceName(fragment));
            String headerTitle = textEnricher.enrichText(configManager.getCardAppInstallConfirmationTitle(), values);
            headerTextView.setText(headerTitle);

            // Show instruction group based on device type
            DeviceInstance deviceInstance = fragment.getSelectedDevice();
            if (deviceInstance != null) {
                // At most one instruction group becomes visible: FIRETV shows its own group, both
                // SAMSUNGTV constants share one group, and every other type keeps the layout's
                // defaults.
                switch (deviceInstance.getDeviceType()) {
                    case FIRETV:
                        View fireTvLayout = view.findViewById(R.id.vzb_appInstallConfirming_fireTVGroup);
                        fireTvLayout.setVisibility(View.VISIBLE);
                        break;
                    case SAMSUNGTV_SMART:
                    case SAMSUNGTV_TIZEN:
                        View samsungLayout = view.findViewById(R.id.vzb_appInstallConfirming_samsungTVGroup);
                        samsungLayout.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
            }

            // Refresh sends the store-launch command again without advancing the flow.
            Button refreshPageButton = view.findViewById(R.id.vzb_appInstallConfirming_refreshButton);
            refreshPageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.onRefreshOnScreenAppPage();
                }
            });

            return view;
        }

        /**
         * Creates the view for the waiting view in the app install flow, shown while waiting for
         * the app to be installed on the device.
         * @return appropriate view
         */
        @Nullable
        public final View createWaitingView() {
            // Builds the waiting screen with the same per-type instruction groups as the
            // confirmation view, plus a retry footer for one device type.
            StyleableAppInstallCardFragment fragment = mFragmentWeakReference.get();
            if (fragment == null) {
                return null;
            }

            View view = mInflater.inflate(R.layout.vzb_layout_app_install_waiting_styleable, fragment.mViewContainer, false);
            UiConfigManager configManager = UiConfigManager.getInstance();

            TextView headerTextView = view.findViewById(R.id.vzb_appInstall_headerTextView);
            UiConfigTextEnricher textEnricher = new UiConfigTextEnricher(BelsarioContext.getInstance().getApplicationContext());
            HashMap<String, String> values = new HashMap<>();
            values.put("<screen_device_type>", getDeviceName(fragment));
            String headerTitle = textEnricher.enrichText(configManager.getCardAppInstallWaitingTitle(), values);
            headerTextView.setText(headerTitle);

            // Show the app store overlay with the app icon
            StyleableBelsarioTelevisionView televisionView = view.findViewById(R.id.vzb_appInstall_televisionView);
            televisionView.showAppStoreOverlay(getAppIcon(fragment));

            // Show instruction group based on device type
            DeviceInstance deviceInstance = fragment.getSelectedDevice();

            if (deviceInstance != null) {
                switch (deviceInstance.getDeviceType()) {
                    case FIRETV:
                        View fireTVLayout = view.findViewById(R.id.vzb_appInstallWaiting_fireTVGroup);
                        fireTVLayout.setVisibility(View.VISIBLE);
                        break;
                    case SAMSUNGTV_SMART:
                    case SAMSUNGTV_TIZEN:
                        View samsungLayout = view.findViewById(R.id.vzb_appInstallWaiting_samsungTVGroup);
                        samsungLayout.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
            }

            // LG webOS devices get a retry option
            if ((deviceInstance != null)
                    && deviceInstance.getDeviceType().equals(DeviceType.LG_WEBOS)) {

                // The footer is filled and made visible only for the LG_WEBOS type; the same
                // placeholder map serves both its label and its button text.
                TextView notStartedLabel = view.findViewById(R.id.vzb_appInstallWaiting_installNotStartedLabel);
                notStartedLabel.setText(textEnricher.enrichText(configManager.getCardAppInstallWaitingInstallNotStartedText(), values));

                Button retryButton = view.findViewById(R.id.vzb_appInstallWaiting_retryButton);
                retryButton.setText(textEnricher.enrichText(configManager.getCardAppInstallWaitingRetryActionLabel(), values));

                // Retry sends the confirm command again through doReconfirmScreenAppInstall, whose
                // callback only logs.
                retryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragment.onReconfirmScreenAppInstall();
                    }
                });

                View footerLayout = view.findViewById(R.id.vzb_appInstallWaiting_footer);
                footerLayout.setVisibility(View.VISIBLE);
            }

            return view;
        }

        /**
         * Creates the view for the success view in the app install flow, shown once the app has
         * been installed on the device.
         * @return appropriate view
         */
        @Nullable
        public final View createSuccessView() {
            // Reached once the poll reports the app installed, or when onViewCreated resumes at
            // the success step; no buttons are wired.
            StyleableAppInstallCardFragment fragment = mFragmentWeakReference.get();
            if (fragment == null) {
                return null;
            }

            View view = mInflater.inflate(R.layout.vzb_layout_app_install_success_styleable, fragment.mViewContainer, false);
            UiConfigManager configManager = UiConfigManager.getInstance();

            TextView headerTextView = view.findViewById(R.id.vzb_appInstall_headerTextView);
            UiConfigTextEnricher textEnricher = new UiConfigTextEnricher(BelsarioContext.getInstance().getApplicationContext());
            HashMap<String, String> values = new HashMap<>();
            values.put("<screen_device_type>", getDeviceName(fragment));
            String headerTitle = textEnricher.enrichText(configManager.getCardAppInstallSuccessTitle(), values);
            headerTextView.setText(headerTitle);

            // Show the app icon on the television
            StyleableBelsarioTelevisionView televisionView = view.findViewById(R.id.vzb_appInstall_televisionView);
            televisionView.setTelevisionIcon(getAppIcon(fragment));

            return view;
        }

        /**
         * Looks up the app name in the screen-device config, keyed by the device type's config
         * name, and caches it in mAppName. Any exception is logged and leaves the name empty, so
         * the next call tries again; with no selected device the name also stays empty.
         */
        public final String getAppName(StyleableAppInstallCardFragment fragment) {
            if (TextUtils.isEmpty(mAppName)) {
                DeviceInstance deviceInstance = fragment.getSelectedDevice();
                if (deviceInstance != null) {
                    try {
                        mAppName = ConfigManager.getInstance().getScreenDeviceConfig(deviceInstance.getDeviceType().mConfigName).mAppName;
                    } catch (Exception exception) {
                        Logger.w(LOG_TAG, exception.getLocalizedMessage());
                        mAppName = "";
                    }
                }
            }
            return mAppName;
        }

        /**
         * Caches the device type's display name; while no device is selected it returns an empty
         * string, and that string fills the <screen_device_type> placeholder.
         */
        public final String getDeviceName(StyleableAppInstallCardFragment fragment) {
            if (TextUtils.isEmpty(mDeviceName)) {
                DeviceInstance deviceInstance = fragment.getSelectedDevice();
                if (deviceInstance != null) {
                    mDeviceName = deviceInstance.getDeviceType().getDeviceName();
                }
            }

            return mDeviceName;
        }

        public final Drawable getAppIcon(StyleableAppInstallCardFragment fragment) {
            if (mAppIcon == null) {
                FragmentActivity activity = fragment.getActivity();
                // Returns null without caching when the activity is gone, so a later call can
                // still resolve the icon.
                if (activity == null) {
                    return null;
                }
                String appName = getAppName(fragment);
                // An app configured with the name "Belsario" (any case) uses the bundled icon; every
                // other app uses the theme's vzb_appIcon attribute.
                if (!appName.isEmpty() && appName.equalsIgnoreCase("Belsario")) {
                    mAppIcon = ContextCompat.getDrawable(activity, R.drawable.vzb_ic_vga);
                } else {
                    mAppIcon = UiUtils.resolveDrawableFromAttr(activity, R.attr.vzb_appIcon);
                }
            }
            return mAppIcon;
        }

        /**
         * Always resolves the theme attribute, whatever the app name, and caches the result once
         * it is non-null.
         */
        @Nullable
        public final Drawable getMobileAppIcon(StyleableAppInstallCardFragment fragment) {
            if (mMobileAppIcon == null) {
                mMobileAppIcon = UiUtils.resolveDrawableFromAttr(fragment.getActivity(), R.attr.vzb_appIcon);
            }

            return mMobileAppIcon;
        }
    }


    /**
     * Base for device-command callbacks: it holds the fragment weakly and makes both results
     * no-ops by default. A subclass overrides only the outcomes it acts on and ignores results
     * once the fragment is gone.
     */
    public static class CommandCallback implements ICommandCallback<Boolean> {
        public final WeakReference<StyleableAppInstallCardFragment> fragmentWeakReference;

        public CommandCallback(StyleableAppInstallCardFragment appInstallFragment) {
            fragmentWeakReference = new WeakReference<>(appInstallFragment);
        }

        @Override
        public void onSuccess(Boolean obj) {

        }

        @Override
        public void onFailure(BelsarioError error) {

        }
    }

    /**
     * Receives the result of the store launch started from the LAUNCHING_APP_STORE branch.
     */
    public static class LaunchAppStoreCommandCallback extends CommandCallback {

        public LaunchAppStoreCommandCallback(StyleableAppInstallCardFragment appInstallFragment) {
            super(appInstallFragment);
        }

        @Override
        public final void onSuccess(Boolean didLaunchAppStore) {
            StyleableAppInstallCardFragment fragment = fragmentWeakReference.get();
            if (fragment != null) {
                if (didLaunchAppStore) {
                    Logger.v(LOG_TAG, "Launch app store onSuccess");
                    // Waits 2 seconds before the confirmation step; if an error is handled
                    // meanwhile, the delayed CONFIRMING_APP_INSTALL (2) is dropped against ERROR
                    // (5).
                    fragment.handleInstallEvent(CONFIRMING_APP_INSTALL, 2_000);
                } else {
                    Logger.w(LOG_TAG, "Launch app store onSuccess = false");
                    // A false result is treated the same as a command failure.
                    fragment.handleInstallError("COMMAND_FAILED");
                }
            }
        }

        @Override
        public void onFailure(BelsarioError error) {
            StyleableAppInstallCardFragment fragment = fragmentWeakReference.get();
            if (fragment != null) {
                Logger.w(LOG_TAG, "Launch app store onFailure");
                fragment.handleInstallError("COMMAND_FAILED");
            }
        }
    }

    /**
     * Receives the result of the device-side confirmation on handleConfirmAppInstall's automatic
     * path; the retry button uses its own logging-only callback instead.
     */
    public static class ConfirmAppInstallCommandCallback extends CommandCallback {
        public ConfirmAppInstallCommandCallback(StyleableAppInstallCardFragment appInstallFragment) {
            super(appInstallFragment);
        }

        @Override
        public void onSuccess(Boolean didInstall) {
            StyleableAppInstallCardFragment fragment = fragmentWeakReference.get();
            if (fragment != null) {
                // Posted with no delay, so on this path the waiting screen appears as soon as the
                // device confirms, and the 30-second fallback post is never scheduled.
                if (didInstall) {
                    fragment.handleInstallEvent(WAITING_FOR_APP_INSTALL);
                } else {
                    Logger.w(LOG_TAG, "mAppConfirmInstallCallback onFailure");
                    fragment.handleInstallError("COMMAND_FAILED");
                }
            }
        }

        @Override
        public void onFailure(BelsarioError error) {
            StyleableAppInstallCardFragment fragment = fragmentWeakReference.get();
            if (fragment != null) {

                Logger.w(LOG_TAG, "mAppConfirmInstallCallback onFailure");
                fragment.handleInstallError("COMMAND_FAILED");
            }
        }
    }

    /**
     * Receives the install poll result; a false result is reported as EXCEEDED_TIMEOUT, the same
     * as a failed poll.
     */
    public static class PollAppInstallCommandCallback extends CommandCallback {
        public PollAppInstallCommandCallback(StyleableAppInstallCardFragment appInstallFragment) {
            super(appInstallFragment);
        }

        @Override
        public void onSuccess(Boolean didInstall) {
            StyleableAppInstallCardFragment fragment = fragmentWeakReference.get();
            if (fragment != null) {
                // INSTALL_SUCCESSFUL (4) is accepted from CONFIRMING_APP_INSTALL or
                // WAITING_FOR_APP_INSTALL alike, because only a current step of 4 or more blocks
                // it.
                if (didInstall) {
                    Logger.v(LOG_TAG, "App install polling success!");
                    fragment.handleInstallEvent(INSTALL_SUCCESSFUL);
                } else {
                    Logger.w(LOG_TAG, "mAppInstallPollingCallback onFailure");
                    fragment.handleInstallError("EXCEEDED_TIMEOUT");
                }
            }
        }

        @Override
        public void onFailure(BelsarioError error) {
            StyleableAppInstallCardFragment fragment = fragmentWeakReference.get();
            if (fragment != null) {
                Logger.w(LOG_TAG, "mAppInstallPollingCallback onFailure");
                fragment.handleInstallError("EXCEEDED_TIMEOUT");
            }
        }
    }

    /**
     * Receives the result of the refresh button's store re-launch; success only logs, and failure
     * shows an error text without posting ERROR, so the flow carries on.
     */
    public static class RefreshAppStoreCommandCallback extends CommandCallback {
        public RefreshAppStoreCommandCallback(StyleableAppInstallCardFragment appInstallFragment) {
            super(appInstallFragment);
        }

        @Override
        public void onSuccess(Boolean refreshed) {
            Logger.v(LOG_TAG, "Refreshed on screen app page!");
        }

        @Override
        public void onFailure(BelsarioError error) {
            StyleableAppInstallCardFragment fragment = fragmentWeakReference.get();
            if (fragment != null) {
                Logger.v(LOG_TAG, "Failed to refresh on screen app page!");
                fragment.showError("Failed to refresh app page. Please try again later");
            }
        }
    }
}
