/*
 * Runs a step-by-step card that installs an app on the user's selected TV, showing one screen at a
 * time inside a container. Each state change is posted as a Message whose what is an InstallEvent
 * step. AppInstallHandler applies a message only when it moves the flow forward: it updates
 * mCurrentState, shows the matching screen from AppInstallViewFactory and starts the next device
 * command. Device command callbacks report back through handleInstallEvent or handleInstallError,
 * giving the path prompt, launching the store, confirming, waiting, then success, with error
 * reachable from any earlier step. The current step is saved to instance state and redrawn in
 * onViewCreated, pending messages are cleared in onDestroy, and a shared Profiler times each stage
 * for metrics.
 */
package tv.belsario.ui.presentations.cards.implementations.appInstall;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.NoSuchElementException;

import tv.belsario.R;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.metrics.MetricsEvent;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.sdkutils.Profiler;
import tv.belsario.sdkutils.UiUtils;
import tv.belsario.ui.presentations.cards.base.BaseFragment;
import tv.belsario.ui.presentations.views.BelsarioTVBundle;
import tv.belsario.ui.presentations.views.BelsarioTelevisionView;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Card that walks the user through installing the app on the selected TV:
 * prompt, launching the app store, confirming the install, waiting for the
 * install to complete and success.
 */
public class ClassicAppInstallCardFragment extends BaseFragment<AppInstallCardContract.Controller>
        implements AppInstallCardContract.View {
    public static final String LOG_TAG = ClassicAppInstallCardFragment.class.getSimpleName();

    /**
     * Bundle key that carries the error string from handleInstallError to the ERROR branch of the
     * handler.
     */
    public static final String ERROR_KEY = "ERROR_MSG";

    /**
     * Bundle key for mCurrentState's step, written in onSaveInstanceState and read back in
     * onViewCreated.
     */
    public static final String CURRENT_STEP = "current_step";

    /**
     * Max timeout after confirming the install to start polling for the install
     * to complete
     */
    public static final int CONFIRM_TO_WAITING_TIMEOUT = 30 * 1000;

    /**
     * These define a set of events that cause a change of state
     */
    public enum InstallEvent {
        /**
         * Steps run consecutively from 0 to 5 and double as Message.what codes, so their order
         * decides which transitions the handler accepts; the first five also equal the
         * AppInstallView constant of the same screen.
         */
        PROMPT_APP_INSTALL(0, MetricsEvent.APP_INSTALL_CARD_SHOWN),
        LAUNCHING_APP_STORE(1, MetricsEvent.APP_INSTALL_APPSTORE_SCREEN_SHOWN),
        CONFIRMING_APP_INSTALL(2, MetricsEvent.APP_INSTALL_CONFIRMATION_SCREEN_SHOWN),
        WAITING_FOR_APP_INSTALL(3, MetricsEvent.APP_INSTALL_WAITING_SCREEN_SHOWN),
        INSTALL_SUCCESSFUL(4, MetricsEvent.APP_INSTALL_COMPLETED),
        /**
         * ERROR has the highest step, so it is accepted after any other state, including
         * INSTALL_SUCCESSFUL, and no event is accepted after it.
         */
        ERROR(5, MetricsEvent.APP_INSTALL_FAILURE);

        public int step;
        public MetricsEvent metricsEvent;

        InstallEvent(int step, MetricsEvent event) {
            this.step = step;
            this.metricsEvent = event;
        }

        /**
         * Linear search over the six values; a step outside 0 to 5 throws NoSuchElementException,
         * which neither the handler nor onViewCreated catches.
         */
        public static InstallEvent getEventAtStep(int step) {
            for (InstallEvent event : InstallEvent.values()) {
                if (event.step() == step) {
                    return event;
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
         * True when this event is the same as or earlier than the given one; for example
         * PROMPT_APP_INSTALL.isOrPrecedes(WAITING_FOR_APP_INSTALL) is 0 <= 3, true, while
         * ERROR.isOrPrecedes(INSTALL_SUCCESSFUL) is 5 <= 4, false.
         */
        public boolean isOrPrecedes(InstallEvent installEvent) {
            return step() <= installEvent.step();
        }

        @Override
        public String toString() {
            // Used in log lines, for example "InstallEvent: WAITING_FOR_APP_INSTALL, step: 3".
            return String.format("InstallEvent: %s, step: %d", this.name(), step);
        }
    }

    /**
     * Should be used to get the view that will be shown to the user at different
     * times during the installation process.
     */
    public class AppInstallViewFactory {
        /**
         * Each screen is inflated fresh on request, and the text and icons derived from the
         * selected device are cached in these fields, so they are looked up once per factory;
         * onCreateView builds a new factory each time.
         */
        public LayoutInflater mInflater;
        /**
         * Last view returned by getView; showInstallView keeps its own reference in mViewLayout.
         */
        public View mLayout;
        public String mAppName = null;
        public Drawable mAppIcon = null;
        public Drawable mMobileAppIcon = null;
        public String mDeviceName;

        /**
         * Needs a Context that can supply the inflater; onCreateView passes getActivity().
         */
        public AppInstallViewFactory(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Generates and returns the correct view (according to user selected device)
         * for the given AppInstallView.
         *
         * @param view one of the AppInstallView values
         * @return the view
         */
        @NonNull
        public View getView(@AppInstallView int view){
            // Each case builds a new view instead of reusing one, so a screen shown twice gets
            // fresh text and listeners; any int outside the five constants throws.
            switch(view) {
                case PROMPT_VIEW:
                    mLayout = createPromptView();
                    return mLayout;
                case LAUNCHING_VIEW:
                    mLayout = createLaunchingView();
                    return mLayout;
                case CONFIRMING_VIEW:
                    mLayout = createConfirmingView();
                    return mLayout;
                case WAITING_VIEW:
                    mLayout = createWaitingView();
                    return mLayout;
                case SUCCESS_VIEW:
                    mLayout = createSuccessView();
                    return mLayout;
                default:
                    throw new NoSuchElementException("Use an AppInstallView IntDef");
            }
        }

        @NonNull
        public final View createPromptView() {
            // Inflated against mViewContainer only for its layout params, with attachToRoot false,
            // because showInstallView adds it after clearing the container.
            final View newView = mInflater.inflate(R.layout.vzb_layout_app_install_prompt_install, mViewContainer, false);

            // update content text, launch logo image & install button behavior

            // header
            TextView headerTextView = newView.findViewById(R.id.vzb_appInstall_headerTextView);
            // This header format takes only the device name, while the footer below takes the app
            // name then the device name, so the argument order must match the string resources.
            headerTextView.setText(String.format(
                    getString(R.string.vzb_install_app_prompt_header),
                    getDeviceName()));
            // logos
            BelsarioTVBundle televisionView = newView.findViewById(R.id.vzb_appInstall_televisionView);
            // The TV slot shows the install target's icon and the phone slot shows the theme icon
            // from getMobileAppIcon.
            televisionView.setTelevisionIcon(getAppIcon());
            televisionView.setPhoneIcon(getMobileAppIcon());
            // footer
            TextView footerTextView = newView.findViewById(R.id.vzb_appInstallPrompt_footerTextView);
            footerTextView.setText(String.format(
                    getString(R.string.vzb_install_app_prompt_footer),
                    getAppName(),
                    getDeviceName()));

            // install button + logic
            Button installButton = newView.findViewById(R.id.vzb_appInstallPrompt_installButton);
            // A click only posts LAUNCHING_APP_STORE; the screen change and store launch happen
            // when the handler accepts it, and a second click is dropped because the state has by
            // then reached that step.
            installButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onInstallButtonClicked();
                }
            });
            return newView;
        }

        @NonNull
        public final View createLaunchingView() {
            final View newView = mInflater.inflate(R.layout.vzb_layout_app_install_launching_store, mViewContainer, false);

            // update content text & logos

            // header
            TextView headerTextView = newView.findViewById(R.id.vzb_appInstall_headerTextView);
            headerTextView.setText(String.format(
                    getString(R.string.vzb_install_app_launching),
                    getDeviceName()));

            // logos
            BelsarioTelevisionView televisionView = newView.findViewById(R.id.vzb_appInstall_televisionView);
            // The launching and waiting screens overlay the app icon on the store graphic; the
            // prompt and success screens set it as the plain TV icon.
            televisionView.showAppStoreOverlay(getAppIcon());

            return newView;
        }

        @NonNull
        public final View createConfirmingView() {
            final View newView = mInflater.inflate(R.layout.vzb_layout_app_install_confirming, mViewContainer, false);

            // header
            TextView headerTextView = newView.findViewById(R.id.vzb_appInstall_headerTextView);
            // This header format takes the device name then the app name.
            headerTextView.setText(String.format(
                    getString(R.string.vzb_install_app_confirm_install),
                    getDeviceName(),
                    getAppName()));

            // footer group
            switch (getSelectedDevice().getDeviceType()) {
                // Reveals the one footer group for the device type; the two listed smart-TV types
                // share a group, and any other type leaves both groups as the layout defines them.
                case FIRETV:
                    newView.findViewById(R.id.vzb_appInstallConfirming_fireTVGroup).setVisibility(View.VISIBLE);
                    break;
                case SAMSUNGTV_SMART:
                case SAMSUNGTV_TIZEN:
                    newView.findViewById(R.id.vzb_appInstallConfirming_samsungTVGroup).setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }

            // refresh button + logic
            Button refreshButton = newView.findViewById(R.id.vzb_appInstallConfirming_refreshButton);
            // Refresh relaunches the store screen on the TV without posting any event, so the
            // install state stays where it is.
            refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRefreshOnScreenAppPage();
                }
            });

            return newView;
        }

        @NonNull
        public final View createWaitingView() {
            final View newView = mInflater.inflate(R.layout.vzb_layout_app_install_waiting, mViewContainer, false);

            // update content text & logos

            // header
            TextView headerTextView = newView.findViewById(R.id.vzb_appInstall_headerTextView);
            headerTextView.setText(String.format(
                    getString(R.string.vzb_install_app_waiting),
                    getDeviceName()));

            // logos
            BelsarioTelevisionView televisionView = newView.findViewById(R.id.vzb_appInstall_televisionView);
            televisionView.showAppStoreOverlay(getAppIcon());

            // footer group
            switch (getSelectedDevice().getDeviceType()) {
                // Same device-type split as the confirming screen, using the waiting layout's own
                // group ids.
                case FIRETV:
                    newView.findViewById(R.id.vzb_appInstallWaiting_fireTVGroup)
                            .setVisibility(View.VISIBLE);
                    break;
                case SAMSUNGTV_SMART:
                case SAMSUNGTV_TIZEN:
                    newView.findViewById(R.id.vzb_appInstallWaiting_samsungTVGroup)
                            .setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }

            return newView;
        }

        @NonNull
        public final View createSuccessView() {
            final View newView = mInflater.inflate(R.layout.vzb_layout_app_install_success, mViewContainer, false);

            // update content text & logos

            // header
            TextView headerTextView = newView.findViewById(R.id.vzb_appInstall_headerTextView);
            headerTextView.setText(String.format(
                    getString(R.string.vzb_install_app_successful),
                    getAppName(),
                    getDeviceName()));

            // logos
            BelsarioTelevisionView televisionView = newView.findViewById(R.id.vzb_appInstall_televisionView);
            // No phone icon is set on this screen, unlike the prompt.
            televisionView.setTelevisionIcon(getAppIcon());

            return newView;
        }

        // Helpers

        public final String getAppName() {
            // The lookup is retried whenever the cached name is null or empty, so a failed lookup
            // that stored "" is attempted again on the next call instead of being kept.
            if (mAppName == null || mAppName.isEmpty()) {
                try {
                    // Reads the app name from the screen-device config under the device type's
                    // config name; any exception is logged and the name becomes empty.
                    mAppName = ConfigManager.getInstance().getScreenDeviceConfig(
                            getSelectedDevice().getDeviceType().mConfigName).mAppName;
                } catch (Exception e) {
                    Logger.w(LOG_TAG, e.getLocalizedMessage());
                    mAppName = "";
                }
            }
            return mAppName;
        }

        public final String getDeviceName() {
            // Cached after the first non-empty value; unlike getAppName there is no exception
            // handling here, so a selected device must exist.
            if (mDeviceName == null || mDeviceName.isEmpty()) {
                DeviceType deviceType = getSelectedDevice().getDeviceType();
                mDeviceName = deviceType.getDeviceName();
            }
            return mDeviceName;
        }

        public final Drawable getAppIcon() {
            // Resolved once per factory; if either source gives null, the field stays null and the
            // next call resolves again.
            if (mAppIcon == null) {
                String appName = getAppName();
                // Only a name equal to "Belsario", ignoring case, uses the bundled drawable. An
                // empty name from a failed lookup falls back to the theme attribute.
                if (appName.isEmpty() || !appName.equalsIgnoreCase("Belsario")) {
                    // for apps other than Belsario, use the app icon from the theme attribute
                    mAppIcon = UiUtils.resolveDrawableFromAttr(getActivity(), R.attr.vzb_appIcon);
                } else {
                    mAppIcon = ContextCompat.getDrawable(getActivity(), R.drawable.vzb_ic_vga);
                }
            }
            return mAppIcon;
        }

        public final Drawable getMobileAppIcon() {
            // Always the theme attribute icon, whatever the app name, cached after the first
            // non-null result.
            if (mMobileAppIcon == null) {
                mMobileAppIcon = UiUtils.resolveDrawableFromAttr(getActivity(), R.attr.vzb_appIcon);
            }
            return mMobileAppIcon;
        }
    }

    /**
     * Created in onCreate on the main thread and bound to its looper, so every posted transition
     * runs there, one at a time.
     */
    public AppInstallHandler mHandler;
    /**
     * Set in onCreateView; every install screen is swapped in and out of this container.
     */
    public ViewGroup mViewContainer;
    public View mViewLayout;
    public AppInstallViewFactory mViewFactory;
    /**
     * The furthest step applied so far; only the handler and onViewCreated assign it, and it
     * decides which later events are accepted.
     */
    public InstallEvent mCurrentState = InstallEvent.PROMPT_APP_INSTALL;

    /**
     * Static, so all instances share it and each onCreate replaces it; stage metrics pass its time
     * since the last mark and since start.
     */
    public static Profiler mProfiler;

    //==============================================
    // Handler
    //==============================================

    public static class AppInstallHandler extends Handler {

        /**
         * Held weakly so a queued or delayed message does not keep the fragment alive; get()
         * returns null once it is collected, which handleMessage checks.
         */
        public WeakReference<ClassicAppInstallCardFragment> mAppInstallFragment;

        public AppInstallHandler(ClassicAppInstallCardFragment fragment) {
            mAppInstallFragment = new WeakReference<ClassicAppInstallCardFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {

            // Runs before the detached check, so an unknown what code throws even when the
            // fragment is gone; every code this class posts comes from InstallEvent.step().
            InstallEvent event = InstallEvent.getEventAtStep(msg.what);
            Logger.i(LOG_TAG, "Handling event: " + event.toString());

            // A dropped event leaves mCurrentState unchanged; the selected device is required
            // because most branches send it commands.
            if (getFragment() == null
                    || getFragment().getActivity() == null
                    || getFragment().getSelectedDevice() == null) {
                Logger.i(LOG_TAG, "Ignoring event because view detached:");
                return;
            }

            // Only forward moves are applied. For example, once doConfirmAppInstall has moved the
            // state to WAITING_FOR_APP_INSTALL (3), or polling has reached INSTALL_SUCCESSFUL (4),
            // the delayed 30-second WAITING message (3) is dropped.
            if (event.isOrPrecedes(getFragment().mCurrentState)) {
                Logger.i(LOG_TAG, "Ignoring unnecessary event message: " + event.toString() +
                        " currentEvent = " + getFragment().mCurrentState.toString());
                return;
            }

            // Kept so the failure metric can report the stage the flow failed from.
            InstallEvent previousState = getFragment().mCurrentState;

            // We can handle the message
            getFragment().mCurrentState = event;

            // The state is updated before these branches run, so any event they trigger is checked
            // against the new step; screens are shown before each device command starts.
            switch (event) {
                case LAUNCHING_APP_STORE:
                    getFragment().showAppLaunchingOnScreenView();
                    // On a true result this posts CONFIRMING_APP_INSTALL after 2000 ms; a false
                    // result or failure posts ERROR with COMMAND_FAILED.
                    getFragment().doLaunchAppStore();

                    // track user progression
                    MetricsAdapter.logStage(MetricsEvent.APP_INSTALL_APPSTORE_SCREEN_SHOWN, mProfiler.getTimeSinceMark(), mProfiler.getTimeSinceStart());
                    // Marking starts the interval that the next stage's metric measures.
                    mProfiler.mark();
                    break;
                case CONFIRMING_APP_INSTALL:
                    // Chooses between confirmation on the device and the manual confirming screen,
                    // and starts polling in both cases.
                    getFragment().handleConfirmAppInstall();
                    // track user progression
                    // (this is done in a different method since it handles 2 cases: showing
                    // CONFIRMING_VIEW vs WAITING_VIEW)
                    break;
                case WAITING_FOR_APP_INSTALL:
                    // Only the screen changes here because polling already started in
                    // handleConfirmAppInstall; no mark is taken, so the completion metric's
                    // interval runs from the previous mark.
                    getFragment().showWaitingForAppToInstallView();

                    // track user progression
                    MetricsAdapter.logStage(MetricsEvent.APP_INSTALL_WAITING_SCREEN_SHOWN, mProfiler.getTimeSinceMark(), mProfiler.getTimeSinceStart());
                    break;
                case INSTALL_SUCCESSFUL:
                    getFragment().showAppInstallSuccessView();
                    // Reports completion to the card controller after the success screen is in
                    // place.
                    getFragment().doLaunchAppAndConnect();

                    // track user progression
                    MetricsAdapter.logStage(MetricsEvent.APP_INSTALL_COMPLETED, mProfiler.getTimeSinceMark(), mProfiler.getTimeSinceStart());
                    mProfiler.mark();
                    break;
                case ERROR:
                    // The error string comes from the Bundle built in handleInstallError; the user
                    // sees a fixed message while the code goes to the controller and to the
                    // failure metric.
                    String errorStr = msg.getData().getString(ERROR_KEY);
                    getFragment().showError("Error install app, try again.");
                    getFragment().doCancelAppInstallDueToError(errorStr);
                    // track user progression
                    MetricsAdapter.logStageFailure(MetricsEvent.APP_INSTALL_FAILURE, previousState.metricsEvent, mProfiler.getTimeSinceMark(), mProfiler.getTimeSinceStart(), BelsarioError.newError(errorStr, "Error installing app"));
                    break;
                case PROMPT_APP_INSTALL:
                default:
                    super.handleMessage(msg);
                    break;
            }
        }

        /**
         * Can return null after collection; handleMessage calls it again on every use rather than
         * holding a strong reference.
         */
        public final ClassicAppInstallCardFragment getFragment() {
            return mAppInstallFragment.get();
        }

    }

    //==============================================
    // States & logic
    //==============================================

    public final void handleInstallEvent(InstallEvent event) {
        // A detached fragment posts nothing, so no state change is queued.
        if (isDetached()) {
            Logger.i(LOG_TAG, "skipping handleInstallEvent(): event = " + event.name());
            return;
        }

        Logger.i(LOG_TAG, "handleInstallEvent(): event = " + event.toString());
        // Posting instead of acting directly means device callbacks, from whatever thread they
        // arrive on, are applied one at a time on the handler's thread and always pass the
        // ordering check.
        mHandler.sendEmptyMessage(event.step());
    }

    public final void handleInstallEvent(InstallEvent event, int msDelay) {
        if (isDetached()) {
            Logger.i(LOG_TAG, "skipping handleInstallEvent(): event = " + event.name());
            return;
        }

        Logger.i(LOG_TAG, "handleInstallEvent(): event = " + event.toString() + " delay: " + msDelay);
        // A delayed message can still be removed by handleClearMessages before it fires; the 2000
        // ms store-to-confirming gap and the 30000 ms confirming-to-waiting fallback use this.
        mHandler.sendEmptyMessageDelayed(event.step(), msDelay);
    }

    public final void handleInstallError(String errorMsg) {
        if (isDetached()) {
            Logger.i(LOG_TAG, "skipping handleInstallEvent(): event = " + InstallEvent.ERROR.name());
            return;
        }

        // The error code travels in the message Bundle under ERROR_KEY because an empty message
        // carries no data.
        Bundle data = new Bundle();
        data.putString(ERROR_KEY, errorMsg);
        Message errMsg = new Message();
        errMsg.what = InstallEvent.ERROR.step();
        errMsg.setData(data);

        // Sent with no delay, so it is queued behind any message already due.
        mHandler.sendMessage(errMsg);

    }

    public final void handleConfirmAppInstall() {
        // If device can confirm, confirm the install on the device
        // Else, wait x seconds and transition to WAITING state
        boolean shouldConfirmAppInstall;

        DeviceInstance deviceInstance = getSelectedDevice();
        // Each link is null-checked, so a missing device or controller falls back to the manual
        // confirming screen instead of throwing.
        shouldConfirmAppInstall = deviceInstance != null &&
                deviceInstance.mDeviceController != null &&
                deviceInstance.mDeviceController.canConfirmAppInstall();

        if (shouldConfirmAppInstall) {
            // On a true result this posts WAITING_FOR_APP_INSTALL at once; the confirmation-screen
            // metric is not logged on this path.
            doConfirmAppInstall();
        } else {
            showConfirmAppInstallView();

            // track user progression
            MetricsAdapter.logStage(MetricsEvent.APP_INSTALL_CONFIRMATION_SCREEN_SHOWN, mProfiler.getTimeSinceMark(), mProfiler.getTimeSinceStart());
            mProfiler.mark();

            // If confirmation or polling does not move the state first, the waiting screen appears
            // after 30000 ms.
            handleInstallEvent(InstallEvent.WAITING_FOR_APP_INSTALL, CONFIRM_TO_WAITING_TIMEOUT);
        }

        // Polling starts at once in both paths, so success can arrive before the waiting screen,
        // in which case the delayed WAITING message is dropped by the handler.
        doPollForAppInstall();
    }

    /**
     * Removes all the pending event messages from the queue
     */
    public final void handleClearMessages() {
        // Removes messages by what code for all six steps, which covers every message this class
        // posts, including delayed ones not yet due.
        for (InstallEvent event : InstallEvent.values()) {
            mHandler.removeMessages(event.step());
        }
    }

    //==============================================
    // Installation_viewfactory
    //==============================================

    @IntDef({PROMPT_VIEW, LAUNCHING_VIEW, CONFIRMING_VIEW, WAITING_VIEW, SUCCESS_VIEW})
    @Retention(RetentionPolicy.SOURCE)
    public @interface AppInstallView {}
    /**
     * Each value equals the InstallEvent step of the same screen; ERROR has no screen of its own.
     */
    public static final int PROMPT_VIEW = 0;
    public static final int LAUNCHING_VIEW = 1;
    public static final int CONFIRMING_VIEW = 2;
    public static final int WAITING_VIEW = 3;
    public static final int SUCCESS_VIEW = 4;

    public final void showInstallView(@AppInstallView int view) {
        // The container holds one screen at a time; onCreateView must already have set
        // mViewContainer and mViewFactory.
        mViewContainer.removeAllViews();
        mViewLayout = mViewFactory.getView(view);
        mViewContainer.addView(mViewLayout);
    }

    /**
     * This is the first screen to be shown to the user in the install flow. The user can
     * click the install button, going to the TV store.
     */
    public final void showAppInstallPromptView() {
        showInstallView(PROMPT_VIEW);
    }

    /**
     * Shown when the app store in being launched on the TV
     */
    public final void showAppLaunchingOnScreenView() {
        showInstallView(LAUNCHING_VIEW);
    }

    /**
     * Shown after the app store has been launched on the TV and provides instructions to finish
     * the app install.
     */
    public final void showConfirmAppInstallView() {
        showInstallView(CONFIRMING_VIEW);
    }

    /**
     * Waiting for the app to be installed
     */
    public final void showWaitingForAppToInstallView() {
        showInstallView(WAITING_VIEW);
    }

    /**
     * App install success!
     */
    public final void showAppInstallSuccessView() {
        showInstallView(SUCCESS_VIEW);
    }

    //==============================================
    // Actions
    //==============================================

    /**
     * Called when user clicks 'Install' button
     */
    public final void onInstallButtonClicked() {
        handleInstallEvent(InstallEvent.LAUNCHING_APP_STORE);
    }

    /**
     * Called to refresh on-screen app page when user clicks on refresh button.
     */
    public final void onRefreshOnScreenAppPage() {
        doRefreshOnScreenAppPage();
    }

    /**
     * Launch the app store for the device on the TV
     */
    public final void doLaunchAppStore() {
        DeviceInstance theDevice = getSelectedDevice();
        // The callback can fire after the fragment is detached; handleInstallEvent and
        // handleInstallError then post nothing.
        theDevice.mDeviceController.launchAppStore(new ICommandCallback<Boolean>() {

            @Override
            public void onSuccess(Boolean appLaunched) {
                if (appLaunched) {
                    Logger.v(LOG_TAG, "Launch app store onSuccess");
                    handleInstallEvent(InstallEvent.CONFIRMING_APP_INSTALL, 2000);
                } else {
                    Logger.w(LOG_TAG, "Launch app store onSuccess = false");
                    handleInstallError("COMMAND_FAILED");
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.w(LOG_TAG, "Launch app store onFailure");
                handleInstallError("COMMAND_FAILED");
            }
        });
    }

    /**
     * Confirm the device app install
     */
    public final void doConfirmAppInstall() {
        DeviceInstance theDevice = getSelectedDevice();
        // Reached only after canConfirmAppInstall returned true; success moves straight to
        // waiting, and a false result or failure ends the flow with COMMAND_FAILED.
        theDevice.mDeviceController.confirmAppInstall(new ICommandCallback<Boolean>() {

            @Override
            public void onSuccess(Boolean success) {
                if (success) {
                    handleInstallEvent(InstallEvent.WAITING_FOR_APP_INSTALL);
                } else {
                    Logger.w(LOG_TAG, "mAppConfirmInstallCallback onFailure");
                    handleInstallError("COMMAND_FAILED");
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.w(LOG_TAG, "mAppConfirmInstallCallback onFailure");
                handleInstallError("COMMAND_FAILED");
            }
        });
    }

    /**
     * Poll for the app to be installed
     */
    public final void doPollForAppInstall() {
        DeviceInstance theDevice = getSelectedDevice();
        // A single callback decides the outcome: true means installed, while false or failure both
        // end the flow with EXCEEDED_TIMEOUT.
        theDevice.mDeviceController.pollAppInstalled(new ICommandCallback<Boolean>() {

            @Override
            public void onSuccess(Boolean appInstalled) {
                if (appInstalled) {
                    Logger.v(LOG_TAG, "App install polling success!");
                    handleInstallEvent(InstallEvent.INSTALL_SUCCESSFUL);
                } else {
                    Logger.w(LOG_TAG, "mAppInstallPollingCallback onFailure");
                    handleInstallError("EXCEEDED_TIMEOUT");
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.w(LOG_TAG, "mAppInstallPollingCallback onFailure");
                handleInstallError("EXCEEDED_TIMEOUT");
            }
        });
    }

    /**
     * Notify the card controller that the installation completed so the connection flow can continue
     */
    public final void doLaunchAppAndConnect() {

        // With a null controller nobody is told of the completion and the success screen stays.
        AppInstallCardContract.Controller cardController = getCardController();
        if (cardController != null) {
            cardController.installationDidComplete(true, getSelectedDevice());
        }
    }

    /**
     * Refresh on-screen app page
     */
    public final void doRefreshOnScreenAppPage() {
        Logger.v(LOG_TAG, "Refreshing on screen app page...");
        DeviceInstance theDevice = getSelectedDevice();
        // Reuses the store launch command; the result changes no state, and a false result is only
        // logged, not shown as an error.
        theDevice.mDeviceController.launchAppStore(new ICommandCallback<Boolean>() {

            @Override
            public void onSuccess(Boolean refreshed) {
                Logger.v(LOG_TAG, "Refreshed on screen app page!");
            }

            @Override
            public void onFailure(BelsarioError e) {
                // show error
                Logger.v(LOG_TAG, "Failed to refresh on screen app page!");
                // Only this failure shows an error; the install state is untouched, so polling can
                // still complete the flow.
                showError("Failed to refresh app page. Please try again later");
            }

        });
    }

    /**
     * Signal to the card controller that the card flow failed and should be removed.
     *
     * @param error the error code
     */
    public final void doCancelAppInstallDueToError(String error)
    {
        Logger.w(LOG_TAG, "App install stopped due to error");
        // With a null controller the failure is only logged; the handler has already set the ERROR
        // state either way.
        AppInstallCardContract.Controller cardController = getCardController();
        if (cardController != null) {
            cardController.installationDidFailWithError(error);
        }
    }

    //==============================================
    // Android Lifecycle
    //==============================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here rather than with the view; with setRetainInstance(true), the same instance,
        // handler and state survive configuration changes while the view is rebuilt.
        mHandler = new AppInstallHandler(this);
        mProfiler = new Profiler();
        setRetainInstance(true);

        // track user progression
        MetricsAdapter.logStage(MetricsEvent.APP_INSTALL_CARD_SHOWN, 0L, 0L);
        // Reset and marked after logging the card-shown stage with zero durations, so later stage
        // times count from this point.
        mProfiler.reset();
        mProfiler.mark();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.vzb_fragment_app_install, container, false);

        // Every install screen is placed inside this child of the root, not the root itself.
        mViewContainer = rootView.findViewById(R.id.vzb_appInstall_rootView);
        // A new factory for each view means names and icons are resolved again after the view is
        // rebuilt.
        mViewFactory = new AppInstallViewFactory(getActivity());

        return rootView;
    }

    /**
     * This is called immediately after {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}
     *
     * @param view The View returned by {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}.
     * @param savedInstanceState May contain the current step of the install flow
     */
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without a saved bundle the flow starts at the prompt; a bundle lacking the key also
        // gives step 0.
        int currentStep = InstallEvent.PROMPT_APP_INSTALL.step();

        if (savedInstanceState != null) {
            currentStep = savedInstanceState.getInt(CURRENT_STEP, 0);
        }

        // Only the screen is restored; no device command or delayed event is issued again here.
        mCurrentState = InstallEvent.getEventAtStep(currentStep);

        switch (mCurrentState) {
            case PROMPT_APP_INSTALL:
                showAppInstallPromptView();
                break;
            case LAUNCHING_APP_STORE:
                showAppLaunchingOnScreenView();
                break;
            case CONFIRMING_APP_INSTALL:
                showConfirmAppInstallView();
                break;
            case WAITING_FOR_APP_INSTALL:
                showWaitingForAppToInstallView();
                break;
            // ERROR state should already be handled by the fragment, however in the event that
            // the view is restored in the error state, dismiss the card
            case ERROR:
                dismiss();
                break;
            case INSTALL_SUCCESSFUL:
                showAppInstallSuccessView();
                break;
            default:
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clearing first stops delayed transitions, such as the 30000 ms waiting fallback, from
        // running after destruction.
        handleClearMessages();

        // Steps 0 to 3 count as abandoned and log a cancel metric with the stage reached; for
        // example, destruction during CONFIRMING_APP_INSTALL logs it against the
        // confirmation-screen metric, while success or error logs nothing here.
        if (mCurrentState.isOrPrecedes(InstallEvent.WAITING_FOR_APP_INSTALL)) {
            Logger.v(LOG_TAG, "Clearing selected device, current state = " + mCurrentState.toString());
            // track user progression
            MetricsAdapter.logStageCancelled(MetricsEvent.APP_INSTALL_CANCELLED, mCurrentState.metricsEvent(), mProfiler.getTimeSinceMark(), mProfiler.getTimeSinceStart(), "DISMISS_BUTTON");
            mProfiler.mark();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved as the step int, the form onViewCreated turns back into an event with
        // getEventAtStep.
        outState.putInt(CURRENT_STEP, mCurrentState.step);
    }
}
