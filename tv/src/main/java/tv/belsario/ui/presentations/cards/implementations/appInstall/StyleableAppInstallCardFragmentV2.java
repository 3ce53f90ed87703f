/*
 * Drives a card that guides the user through installing the companion app on the selected screen
 * device, as a one-way state machine over InstallEvent steps. Button clicks and device command
 * callbacks never change the stage directly. Instead they post messages whose what is an event
 * step to AppInstallHandler. The handler drops any event that is not later than mCurrentState,
 * records the new stage, swaps in the matching view from AppInstallViewFactory, and then either
 * issues the next device command (launch store, confirm, poll) or reports completion or failure to
 * the card controller. Delayed messages, sent 2 s after the store launches and 30 s after
 * confirmation, race with poll results, and the forward-only rule discards whichever arrives late.
 * The handler and callbacks reach the fragment through weak references, onDestroy clears pending
 * messages, and the step survives recreation through the saved instance state.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringDef;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import tv.belsario.R;
import tv.belsario.api.BelsarioContext;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.metrics.MetricsEvent;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.sdkutils.Profiler;
import tv.belsario.sdkutils.UiUtils;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.config.source.UiConfigTextEnricher;
import tv.belsario.ui.presentations.cards.base.BaseFragment;
import tv.belsario.ui.presentations.views.StyleableBelsarioTVBundle;
import tv.belsario.ui.presentations.views.StyleableBelsarioTelevisionView;
import tv.belsario.ui.presentations.views.digitalRemotes.KeycodeSender;
import tv.belsario.ui.presentations.views.digitalRemotes.KeycodeSenderFactory;
import tv.belsario.ui.presentations.views.digitalRemotes.KeypadRemoteView;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class StyleableAppInstallCardFragmentV2 extends BaseFragment<AppInstallCardContract.Controller>
        implements AppInstallCardContract.View {
    public static final String LOG_TAG = "StyleableAppInstallCardFragmentV2";
    /**
     * Bundle key under which handleInstallError stores the error code. The ERROR branch of
     * AppInstallHandler reads it back and passes it to metrics and to the card controller.
     */
    public static final String ERROR_KEY = "ERROR_MSG";

    /**
     * Key for the saved step number. onSaveInstanceState writes mCurrentState.step here, and
     * onViewCreated reads it back, defaulting to 0 (PROMPT_APP_INSTALL) when nothing was saved.
     */
    public static final String CURRENT_STEP = "current_step";

    // Delay in milliseconds after which we switch from the "confirming app install"
    // state to the "waiting for app install" state.
    public static final int CONFIRM_TO_WAITING_TIMEOUT = 30000;

    /**
     * Parent that showInstallView fills with one stage view at a time. It is also passed as the
     * inflation parent so that layout params resolve, without attaching the view.
     */
    public ViewGroup mViewContainer;

    /**
     * Created in onCreate for the device selected at that time. It is handed to the keypad views
     * in the Roku confirmation and waiting stages.
     */
    public KeycodeSender mKeycodeSender;
    /**
     * Last stage view added to the container. It is left unchanged when the factory returns null.
     */
    public View mViewLayout;
    /**
     * Rebuilt in each onCreateView, so its cached device name, app name and icons start out empty
     * for every new view hierarchy.
     */
    public AppInstallViewFactory mViewFactory;
    /**
     * Static, so it is shared by all instances of this fragment, and each onCreate replaces it.
     * Its mark is reset after several logged stages, so getTimeSinceMark measures time since the
     * last mark while getTimeSinceStart keeps the total.
     */
    public static Profiler mProfiler;

    /**
     * Latest stage the handler accepted. Messages whose step is less than or equal to it are
     * ignored, so it only moves forward. onViewCreated overwrites it with the restored step.
     */
    public InstallEvent mCurrentState = InstallEvent.PROMPT_APP_INSTALL;
    /**
     * Created in onCreate. Because the fragment is retained, the same handler and its queued
     * messages carry over configuration changes until onDestroy clears them.
     */
    public AppInstallHandler mHandler;

    public static final String REQUEST_PERMISSION_VIEW_NAME = "RequestPermission";
    public static final String LAUNCH_APP_STORE_VIEW_NAME = "LaunchAppStore";
    public static final String CONFIRM_INSTALL_VIEW_NAME = "ConfirmInstall";
    public static final String WAIT_FOR_INSTALL_VIEW_NAME = "WaitForInstall";
    public static final String CONFIRM_INSTALL_WITH_DIGITAL_REMOTE_VIEW_NAME = "ConfirmInstallWithDigitalRemote";
    public static final String INSTALL_SUCCESSFUL_VIEW_NAME = "InstallSuccessful";

    /**
     * Restricts the String passed to showInstallView to these six names at lint time. Because
     * retention is SOURCE, nothing checks it at run time, which is why getView throws on any other
     * name.
     */
    @StringDef({REQUEST_PERMISSION_VIEW_NAME,
            LAUNCH_APP_STORE_VIEW_NAME,
            CONFIRM_INSTALL_VIEW_NAME,
            WAIT_FOR_INSTALL_VIEW_NAME,
            CONFIRM_INSTALL_WITH_DIGITAL_REMOTE_VIEW_NAME,
            INSTALL_SUCCESSFUL_VIEW_NAME
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface AppInstallView {
    }

    //region AppInstallHandler

    public static class AppInstallHandler extends Handler {

        /**
         * Weak so that queued or delayed messages do not keep a destroyed fragment alive. Every
         * use goes through getFragment, which returns null once the fragment is collected.
         */
        public WeakReference<StyleableAppInstallCardFragmentV2> mAppInstallFragment;

        public AppInstallHandler(StyleableAppInstallCardFragmentV2 fragment) {

            mAppInstallFragment = new WeakReference<>(fragment);
        }

        /**
         * Runs each stage transition. Example: with mCurrentState at WAITING_FOR_APP_INSTALL (3),
         * a late CONFIRMING_APP_INSTALL (2) message is dropped. INSTALL_SUCCESSFUL (4) instead
         * updates the state, shows the success view, notifies the controller and logs completion.
         * Once ERROR (5) is reached, every later message is dropped because no step exceeds 5.
         */
        @Override
        public void handleMessage(Message msg) {

            // Maps msg.what back to an event. A what outside steps 0 to 5 throws
            // NoSuchElementException here, before any of the checks below run.
            InstallEvent appInstallingEvent = InstallEvent.getEventAtStep(msg.what);

            Logger.i(LOG_TAG, "Handling event: " + appInstallingEvent.toString());

            // With no fragment, activity or selected device, the views and device commands below
            // cannot be used. The message is discarded without touching state.
            if ((getFragment() == null) ||
                    (getFragment().getActivity() == null) ||
                    (getFragment().getSelectedDevice() == null)){
                Logger.i(LOG_TAG, "Ignoring event because view detached:");
                return;
            }

            if (appInstallingEvent.isOrPrecedes(getFragment().mCurrentState)) {
                Logger.i(LOG_TAG, "Ignoring unnecessary event message: " + appInstallingEvent.toString()
                        + " currentEvent = " + getFragment().mCurrentState.toString());
                return;
            }

            // The state is recorded before the branch runs, so anything a branch triggers is
            // compared against the new stage. prevEvent is kept so that an error can be attributed
            // to the stage it interrupted.
            InstallEvent prevEvent = getFragment().mCurrentState;
            getFragment().mCurrentState = appInstallingEvent;
            Bundle data;
            String errMsg;
            switch (appInstallingEvent) {
                case LAUNCHING_APP_STORE:
                    // Shows the launching view first, then sends the launch command. Its callback
                    // posts CONFIRMING_APP_INSTALL two seconds after a true result.
                    getFragment().showAppLaunchingOnScreenView();
                    getFragment().doLaunchAppStore();
                    MetricsAdapter.logStage(MetricsEvent.APP_INSTALL_APPSTORE_SCREEN_SHOWN, mProfiler.getTimeSinceMark(), mProfiler.getTimeSinceStart());
                    // Restarts the stage timer so the next logged stage measures only its own
                    // duration.
                    mProfiler.mark();
                    break;
                case CONFIRMING_APP_INSTALL:
                    // handleConfirmAppInstall decides, per device type and controller ability,
                    // whether to confirm remotely or show instructions, and it starts polling.
                    getFragment().handleConfirmAppInstall();
                    break;
                case WAITING_FOR_APP_INSTALL:
                    // Reached either directly from a successful confirm command or from the 30 s
                    // delayed message. Only the view changes here, because polling is already
                    // running from handleConfirmAppInstall.
                    getFragment().showWaitingForAppToInstallView();
                    MetricsAdapter.logStage(MetricsEvent.APP_INSTALL_WAITING_SCREEN_SHOWN, mProfiler.getTimeSinceMark(), mProfiler.getTimeSinceStart());
                    break;
                case INSTALL_SUCCESSFUL:
                    getFragment().showAppInstallSuccessView();
                    // Hands the finished install, together with the selected device, to the card
                    // controller.
                    getFragment().doLaunchAppAndConnect();
                    MetricsAdapter.logStage(MetricsEvent.APP_INSTALL_COMPLETED, mProfiler.getTimeSinceMark(), mProfiler.getTimeSinceStart());
                    mProfiler.mark();
                    break;
                case ERROR:
                    // The user-facing text comes from UI config, with the device name substituted
                    // for <screen_device_type>. The raw error code from the message goes only to
                    // metrics and the controller.
                    DeviceInstance selectedDevice = getFragment().getSelectedDevice();
                    String deviceName = "";
                    if (selectedDevice != null) {
                        deviceName = selectedDevice.getDeviceType().getDeviceName();
                    }
                    UiConfigManager uiConfigManager = UiConfigManager.getInstance();
                    UiConfigTextEnricher textEnricher = new UiConfigTextEnricher(BelsarioContext.getInstance().getApplicationContext());
                    Map<String,String> replacements = new HashMap<>();
                    replacements.put("<screen_device_type>", deviceName);
                    String message = textEnricher.enrichText(uiConfigManager.getCardAppInstallFailureSubTitle(), replacements);
                    getFragment().showError(message);
                    // Only messages built by handleInstallError carry ERROR_KEY. Bundle.getString
                    // returns null when the key is absent.
                    data = msg.getData();
                    errMsg = data.getString(ERROR_KEY);
                    // The failure is logged against the metrics event of the stage that was active
                    // when the error arrived. For example, it is logged as
                    // APP_INSTALL_WAITING_SCREEN_SHOWN when polling fails during the waiting
                    // stage.
                    MetricsAdapter.logStageFailure(MetricsEvent.APP_INSTALL_FAILURE, prevEvent.metricsEvent, mProfiler.getTimeSinceMark(), mProfiler.getTimeSinceStart(), BelsarioError.newError(errMsg, "Error installing app"));
                    getFragment().doCancelAppInstallDueToError(errMsg);
                    break;
                // PROMPT_APP_INSTALL is the only event without a case. With step 0 it is always
                // dropped by the check above, since mCurrentState never has a lower step.
                default:
                    super.handleMessage(msg);
                    break;
            }
        }

        /**
         * Returns null once the fragment has been collected. handleMessage checks it before any
         * other use.
         */
        public final StyleableAppInstallCardFragmentV2 getFragment() {
            return mAppInstallFragment.get();
        }
    }

    //endregion

    //region AppInstallView

    public static class AppInstallViewFactory {
        public LayoutInflater mInflater;
        /**
         * These cached values start empty and are filled lazily by the getters below, so each
         * lookup happens once per factory after it first succeeds.
         */
        public String mDeviceName = "";
        public String mAppName = "";
        public Drawable mAppIcon = null;
        public Drawable mMobileAppIcon = null;
        /**
         * Most recent view built by getView.
         */
        public View mLayout;
        /**
         * Weak so the factory does not keep the fragment alive. Each create method returns null
         * when the fragment is gone.
         */
        public WeakReference<StyleableAppInstallCardFragmentV2> mFragmentWeakReference;

        public AppInstallViewFactory(Context context, StyleableAppInstallCardFragmentV2 fragment) {
            // The context is used only to obtain the LayoutInflater system service.
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mFragmentWeakReference = new WeakReference<>(fragment);
        }

        /**
         * Builds a fresh view on every call. Only the cached name and icon fields are reused
         * between stages. Names outside the AppInstallView set throw NoSuchElementException.
         */
        @Nullable
        public View getView(String viewStageName) {

            switch (viewStageName) {
                case REQUEST_PERMISSION_VIEW_NAME:
                    mLayout = createPromptView();
                    break;
                case LAUNCH_APP_STORE_VIEW_NAME:
                    mLayout = createLaunchingView();
                    break;
                case CONFIRM_INSTALL_VIEW_NAME:
                    mLayout = createConfirmingView();
                    break;
                case CONFIRM_INSTALL_WITH_DIGITAL_REMOTE_VIEW_NAME:
                    mLayout = createConfirmingViewWithDigitalRemote();
                    break;
                case WAIT_FOR_INSTALL_VIEW_NAME:
                    mLayout = createWaitingView();
                    break;
                case INSTALL_SUCCESSFUL_VIEW_NAME:
                    mLayout = createSuccessView();
                    break;
                default:
                    throw new NoSuchElementException("Use an AppInstallView IntDef");
            }

            return mLayout;
        }


        /*
         * Create prompt view.
         */
        @Nullable
        public final View createPromptView() {
            // Returns null when the fragment is gone. Otherwise it fills the header and footer
            // from UI config with the device name substituted, shows the app and mobile icons, and
            // labels and wires the install button.
            View view = null;
            StyleableAppInstallCardFragmentV2 fragment = mFragmentWeakReference.get();

            if (fragment != null) {
                // The container is passed only for layout params. showInstallView does the
                // attaching.
                view = mInflater.inflate(R.layout.vzb_layout_app_install_prompt_install_styleable, fragment.mViewContainer, false);
                UiConfigManager uiConfigManager = UiConfigManager.getInstance();
                TextView headerText = view.findViewById(R.id.vzb_appInstall_headerTextView);
                UiConfigTextEnricher textEnricher = new UiConfigTextEnricher(BelsarioContext.getInstance().getApplicationContext());
                Map<String,String> replacements = new HashMap<>();
                replacements.put("<screen_device_type>", getDeviceName(fragment));
                headerText.setText(textEnricher.enrichText(uiConfigManager.getCardAppInstallPromptTitle(), replacements));
                StyleableBelsarioTVBundle tvBundle = view.findViewById(R.id.vzb_appInstall_televisionView);
                tvBundle.setTelevisionIcon(getAppIcon(fragment));
                tvBundle.setPhoneIcon(getMobileAppIcon(fragment));
                TextView footerText = view.findViewById(R.id.vzb_appInstallPrompt_footerTextView);
                Map<String,String> footerReplacements = new HashMap<>();
                footerReplacements.put("<screen_device_type>", getDeviceName(fragment));
                footerText.setText(textEnricher.enrichText(uiConfigManager.getCardAppInstallPromptSubTitle(), footerReplacements));

                Button enableInstallButton = view.findViewById(R.id.vzb_appInstallPrompt_installButton);
                enableInstallButton.setText(uiConfigManager.getCardAppInstallPromptConfirmActionLabel());
                enableInstallButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Posts LAUNCHING_APP_STORE through the handler rather than acting
                        // directly. A repeated click is dropped once the state has moved past the
                        // prompt, because LAUNCHING_APP_STORE then is or precedes the current
                        // stage.
                        fragment.onInstallButtonClicked();
                    }
                });

            }
            return view;
        }

        /*
         * Create launching view.
         */
        @Nullable
        public final View createLaunchingView() {
            // Returns null when the fragment is gone. Otherwise the header uses the launch-store
            // title with the device name, and the television view receives the app icon through
            // showAppStoreOverlay.
            View view = null;
            StyleableAppInstallCardFragmentV2 fragment = mFragmentWeakReference.get();

            if (fragment != null) {
                view = mInflater.inflate(R.layout.vzb_layout_app_install_launching_store_styleable, fragment.mViewContainer, false);
                UiConfigManager uiConfigManager = UiConfigManager.getInstance();
                TextView headerText = view.findViewById(R.id.vzb_appInstall_headerTextView);
                UiConfigTextEnricher textEnricher = new UiConfigTextEnricher(BelsarioContext.getInstance().getApplicationContext());
                Map<String,String> replacements = new HashMap<>();
                replacements.put("<screen_device_type>", getDeviceName(fragment));
                headerText.setText(textEnricher.enrichText(uiConfigManager.getCardAppInstallLaunchAppStoreTitle(), replacements));
                StyleableBelsarioTelevisionView tvView = view.findViewById(R.id.vzb_appInstall_televisionView);
                tvView.showAppStoreOverlay(getAppIcon(fragment));
            }
            return view;
        }

        /*
         * Create confirming view.
         */
        @Nullable
        public final View createConfirmingView() {
            // Used by handleConfirmAppInstall when the controller cannot confirm remotely, and by
            // onViewCreated for a confirming stage. Only the Fire TV or Samsung instruction group
            // is made visible. Roku, LG webOS and other types keep both groups as the layout sets
            // them.
            View view = null;
            StyleableAppInstallCardFragmentV2 fragment = mFragmentWeakReference.get();

            if (fragment != null) {
                view = mInflater.inflate(R.layout.vzb_layout_app_install_confirming, fragment.mViewContainer, false);
                UiConfigManager uiConfigManager = UiConfigManager.getInstance();
                TextView headerText = view.findViewById(R.id.vzb_appInstall_headerTextView);
                UiConfigTextEnricher textEnricher = new UiConfigTextEnricher(BelsarioContext.getInstance().getApplicationContext());
                Map<String,String> replacements = new HashMap<>();
                replacements.put("<screen_device_type>", getDeviceName(fragment));
                headerText.setText(textEnricher.enrichText(uiConfigManager.getCardAppInstallConfirmationTitle(), replacements));
                DeviceInstance deviceInstance = fragment.getSelectedDevice();
                if (deviceInstance != null) {
                    switch (deviceInstance.getDeviceType()) {
                        case FIRETV:
                            view.findViewById(R.id.vzb_appInstallConfirming_fireTVGroup).setVisibility(View.VISIBLE);
                            break;
                        case SAMSUNGTV_SMART:
                        case SAMSUNGTV_TIZEN:
                            view.findViewById(R.id.vzb_appInstallConfirming_samsungTVGroup).setVisibility(View.VISIBLE);
                            break;
                        case ROKU:
                        case LG_WEBOS:
                        default:
                            break;
                    }
                }
                Button refresh = view.findViewById(R.id.vzb_appInstallConfirming_refreshButton);
                refresh.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Relaunches the app store on the device. Only a failed relaunch has a
                        // visible effect, which is an error message, and the stage does not
                        // change.
                        fragment.onRefreshOnScreenAppPage();
                    }
                });
            }
            return view;
        }

        @Nullable
        public final View createConfirmingViewWithDigitalRemote() {
            // Roku confirmation view. Its keypad sends key codes through the sender created in
            // onCreate for the selected device. Returns null when the fragment is gone.
            StyleableAppInstallCardFragmentV2 fragment = mFragmentWeakReference.get();
            if (fragment == null) {
                return null;
            }
            View view = mInflater.inflate(R.layout.vzb_layout_app_install_confirming_digital_remote_styleable, fragment.mViewContainer, false);
            UiConfigManager uiConfigManager = UiConfigManager.getInstance();
            TextView headerText = view.findViewById(R.id.vzb_appInstall_headerTextView);
            UiConfigTextEnricher textEnricher = new UiConfigTextEnricher(BelsarioContext.getInstance().getApplicationContext());
            Map<String,String> replacements = new HashMap<>();
            replacements.put("<screen_device_type>", getDeviceName(fragment));
            headerText.setText(textEnricher.enrichText(uiConfigManager.getCardAppInstallConfirmationKeypadTitle(), replacements));
            KeypadRemoteView keypad = view.findViewById(R.id.vzb_appInstallConfirming_keypadRemoteView);
            keypad.setKeycodeSender(fragment.mKeycodeSender);
            return view;
        }

        /*
         * Create waiting view.
         */
        @Nullable
        public final View createWaitingView() {

            // Builds one of three layouts of the same view. Roku gets only the keypad. LG webOS
            // gets the store overlay plus a footer with a retry button. Every other type gets the
            // store overlay with the Fire TV or Samsung instructions. A null device takes the last
            // branch and changes no instruction group.
            StyleableAppInstallCardFragmentV2 fragment = mFragmentWeakReference.get();
            if (fragment == null) {
                return null;
            }
            View view = mInflater.inflate(R.layout.vzb_layout_app_install_waiting_styleable, fragment.mViewContainer, false);

            KeypadRemoteView keypad = view.findViewById(R.id.vzb_appInstallWaiting_keypadRemoteView);
            View keypadContainer = view.findViewById(R.id.vzb_appInstallWaiting_keypadRemoteView_container);
            StyleableBelsarioTelevisionView tvView = view.findViewById(R.id.vzb_appInstall_televisionView);
            View fireTVGroup = view.findViewById(R.id.vzb_appInstallWaiting_fireTVGroup);
            View samsungTVGroup = view.findViewById(R.id.vzb_appInstallWaiting_samsungTVGroup);
            View footer = view.findViewById(R.id.vzb_appInstallWaiting_footer);
            UiConfigManager uiConfigManager = UiConfigManager.getInstance();
            UiConfigTextEnricher textEnricher = new UiConfigTextEnricher(BelsarioContext.getInstance().getApplicationContext());
            Map<String,String> replacements = new HashMap<>();
            replacements.put("<screen_device_type>", getDeviceName(fragment));
            String screenText = textEnricher.enrichText(uiConfigManager.getCardAppInstallWaitingTitle(), replacements);
            TextView headerText = view.findViewById(R.id.vzb_appInstall_headerTextView);
            headerText.setText(screenText);
            DeviceInstance deviceInstance = fragment.getSelectedDevice();
            // Roku hides the television view and both instruction groups, shows the keypad
            // container instead, and reuses mKeycodeSender.
            if ((deviceInstance != null) && (DeviceType.ROKU == deviceInstance.getDeviceType())) {
                tvView.setVisibility(View.GONE);
                fireTVGroup.setVisibility(View.GONE);
                samsungTVGroup.setVisibility(View.GONE);
                keypad.setKeycodeSender(fragment.mKeycodeSender);
                keypadContainer.setVisibility(View.VISIBLE);
                footer.setVisibility(View.GONE);
            } else if ((deviceInstance != null) && (DeviceType.LG_WEBOS == deviceInstance.getDeviceType())) {
                // The LG webOS footer shows the not-started text, and its retry button re-sends
                // the confirm command without changing the stage.
                tvView.setVisibility(View.VISIBLE);
                tvView.showAppStoreOverlay(getAppIcon(fragment));
                fireTVGroup.setVisibility(View.GONE);
                samsungTVGroup.setVisibility(View.GONE);
                TextView notStartedLabel = view.findViewById(R.id.vzb_appInstallWaiting_installNotStartedLabel);
                notStartedLabel.setText(textEnricher.enrichText(uiConfigManager.getCardAppInstallWaitingInstallNotStartedText(), replacements));
                Button retryButton = view.findViewById(R.id.vzb_appInstallWaiting_retryButton);
                retryButton.setText(textEnricher.enrichText(uiConfigManager.getCardAppInstallWaitingRetryActionLabel(), replacements));
                retryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Calls doReconfirmScreenAppInstall, whose result is only logged.
                        fragment.onReconfirmScreenAppInstall();
                    }
                });
                footer.setVisibility(View.VISIBLE);
            } else {
                // For other types the footer is hidden, and the keypad container is left as the
                // layout sets it.
                tvView.setVisibility(View.VISIBLE);
                tvView.showAppStoreOverlay(getAppIcon(fragment));
                if (deviceInstance != null) {
                    switch (deviceInstance.getDeviceType()) {
                        case FIRETV:
                            fireTVGroup.setVisibility(View.VISIBLE);
                            break;
                        case SAMSUNGTV_SMART:
                        case SAMSUNGTV_TIZEN:
                            samsungTVGroup.setVisibility(View.VISIBLE);
                            break;
                        case LG_WEBOS:
                        case ROKU:
                        default:
                            break;
                    }
                }
                footer.setVisibility(View.GONE);
            }
            return view;
        }

        /*
         * Create success view.
         */
        @Nullable
        public final View createSuccessView() {
            // Returns null when the fragment is gone. Otherwise it shows the success title and
            // puts the app icon on the television view.
            View view = null;
            StyleableAppInstallCardFragmentV2 fragment = mFragmentWeakReference.get();
            if (fragment != null) {
                view = mInflater.inflate(R.layout.vzb_layout_app_install_success_styleable, fragment.mViewContainer, false);
                UiConfigManager uiConfigManager = UiConfigManager.getInstance();
                TextView headerText = view.findViewById(R.id.vzb_appInstall_headerTextView);
                UiConfigTextEnricher textEnricher = new UiConfigTextEnricher(BelsarioContext.getInstance().getApplicationContext());
                Map<String,String> replacements = new HashMap<>();
                replacements.put("<screen_device_type>", getDeviceName(fragment));
                headerText.setText(textEnricher.enrichText(uiConfigManager.getCardAppInstallSuccessTitle(), replacements));
                StyleableBelsarioTelevisionView tvView = view.findViewById(R.id.vzb_appInstall_televisionView);
                tvView.setTelevisionIcon(getAppIcon(fragment));
            }
            return view;
        }


        /**
         * Looks up the app name in the screen device config, keyed by the device type's
         * mConfigName, and caches it on success. Any exception is logged and leaves the name
         * empty, so the lookup is tried again on the next call. With no selected device, the
         * current value is returned unchanged.
         */
        public final String getAppName(StyleableAppInstallCardFragmentV2 fragment) {

            DeviceInstance deviceInstance = fragment.getSelectedDevice();

            if (TextUtils.isEmpty(mAppName) && deviceInstance != null) {

                try {
                    ConfigManager configManager = ConfigManager.getInstance();
                    mAppName = configManager.getScreenDeviceConfig(deviceInstance.getDeviceType().mConfigName).mAppName;
                } catch (Exception e) {
                    Logger.e(LOG_TAG, "Exception while fetching app name from config", e);
                    mAppName = "";
                }
            }

            return mAppName;
        }

        /**
         * Cached after the first non-empty name. Returns an empty string while no device is
         * selected.
         */
        public final String getDeviceName(StyleableAppInstallCardFragmentV2 fragment) {
            DeviceInstance deviceInstance = fragment.getSelectedDevice();
            if (TextUtils.isEmpty(mDeviceName) && (deviceInstance != null)) {
                mDeviceName = deviceInstance.getDeviceType().getDeviceName();
            }
            return mDeviceName;
        }

        /**
         * Cached once resolved. While the fragment has no activity it returns null, and it tries
         * again on the next call.
         */
        public final Drawable getAppIcon(StyleableAppInstallCardFragmentV2 fragment) {

            if (mAppIcon == null) {
                FragmentActivity currActivity = fragment.getActivity();
                if (currActivity != null) {

                    String appName = getAppName(fragment);

                    // An app named Belsario, in any case, uses the bundled icon. Any other app uses
                    // the icon from the theme attribute.
                    if (!appName.isEmpty() && appName.equalsIgnoreCase("Belsario")) {
                        mAppIcon = ContextCompat.getDrawable(currActivity, R.drawable.vzb_ic_vga);
                    } else {
                        mAppIcon = UiUtils.resolveDrawableFromAttr(currActivity, R.attr.vzb_appIcon);
                    }
                }
            }
            return mAppIcon;
        }

        /**
         * Always resolves from the vzb_appIcon theme attribute, unlike getAppIcon, which may use
         * the bundled drawable. Cached after the first non-null result.
         */
        public final Drawable getMobileAppIcon(StyleableAppInstallCardFragmentV2 fragment) {

            if (mMobileAppIcon == null) {
                mMobileAppIcon = UiUtils.resolveDrawableFromAttr(fragment.getActivity(), R.attr.vzb_appIcon);
            }
            return mMobileAppIcon;
        }
    }

    //endregion

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps mCurrentState, mHandler and mKeycodeSender across
        // configuration changes, so this method does not run again. onCreateView still rebuilds
        // the container and the factory.
        setRetainInstance(true);

        mHandler = new AppInstallHandler(this);
        mKeycodeSender = KeycodeSenderFactory.getInstance(getSelectedDevice());

        // A fresh profiler per fragment creation. Calling reset and mark starts both the total
        // clock and the per-stage clock.
        mProfiler = new Profiler();
        mProfiler.reset();
        mProfiler.mark();
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root layout only hosts mViewContainer. Stage views are added to it later by
        // showInstallView.
        View view = inflater.inflate(R.layout.vzb_fragment_styleable_app_install, container, /* attachToRoot= */ false);
        mViewContainer = view.findViewById(R.id.vzb_appInstall_rootView);
        mViewFactory = new AppInstallViewFactory(getActivity(), this);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The restored step sets mCurrentState, which decides what the handler will accept next.
        // The controller's initial stage, when a controller exists, decides which view to show.
        // Without a controller, both come from the restored step.
        int restoredStep = 0;

        if (savedInstanceState != null) {
            restoredStep = savedInstanceState.getInt(CURRENT_STEP, 0);
        }

        mCurrentState = InstallEvent.getEventAtStep(restoredStep);

        AppInstallCardContract.Controller controller = getCardController();
        int initialInstallStage = restoredStep;
        if (controller != null) {
            initialInstallStage = controller.getInitialInstallStage();
        }
        InstallEvent initialEvent = InstallEvent.getEventAtStep(initialInstallStage);
        switch (initialEvent) {
            case PROMPT_APP_INSTALL:
                showAppInstallPromptView();
                MetricsAdapter.logStage(MetricsEvent.APP_INSTALL_CARD_SHOWN, 0, 0);
                break;
            case LAUNCHING_APP_STORE:
                // Goes through the handler, so it only runs if mCurrentState is still before
                // LAUNCHING_APP_STORE, for example on a fresh start with step 0. When it runs, it
                // both shows the view and sends the launch command.
                handleInstallEvent(InstallEvent.LAUNCHING_APP_STORE);
                break;
            case CONFIRMING_APP_INSTALL:
                // These stages only show their view. No command is sent and mCurrentState is not
                // changed here.
                showConfirmAppInstallView();
                break;
            case WAITING_FOR_APP_INSTALL:
                showWaitingForAppToInstallView();
                break;
            case INSTALL_SUCCESSFUL:
                showAppInstallSuccessView();
                break;
            case ERROR:
                // if the app install prompt notifies an error right
                // away, dismiss the card
                dismiss();
                break;
        }
    }

    @Override
    public void onStop() {

        super.onStop();
    }

    @Override
    public void onDestroy() {

        // Steps 0 to 3 mean the flow was left unfinished, so a cancellation is logged against that
        // stage's metrics event. After success or error, nothing is logged.
        if (mCurrentState.isOrPrecedes(InstallEvent.WAITING_FOR_APP_INSTALL)) {
            Logger.v(LOG_TAG, "Clearing selected device, current state = " + mCurrentState.toString());
            MetricsAdapter.logStageCancelled(MetricsEvent.APP_INSTALL_CANCELLED, mCurrentState.metricsEvent, mProfiler.getTimeSinceMark(), mProfiler.getTimeSinceStart(), "DISMISS_BUTTON");
            mProfiler.mark();
        }

        // Removes every pending stage message, including the 2 s and 30 s delayed ones, so none of
        // them reach the handler afterwards.
        handleClearMessages();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Persists the current install step.
     *
     * @param outState
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the step number is saved. onViewCreated rebuilds the views from it.
        outState.putInt(CURRENT_STEP, mCurrentState.step);
    }

    ////////////////////////////////////// App install handler

    public final void handleConfirmAppInstall() {
        // Called by the handler on CONFIRMING_APP_INSTALL. Without a device or controller it
        // returns and changes no view, polling or state.
        DeviceInstance selectedDevice = getSelectedDevice();

        if ((selectedDevice == null) || (selectedDevice.mDeviceController == null)) {
            Logger.w(LOG_TAG, "Confirming app install sanity failed with selectedDevice = " + selectedDevice);
            return;
        }

        Logger.v(LOG_TAG, "Confirming app install for the device with type = " + selectedDevice.getDeviceType());
        // On Roku the confirm command is sent first. Only a true result shows the keypad view,
        // schedules WAITING_FOR_APP_INSTALL after 30 s and starts polling. A false result or a
        // failure posts a COMMAND_FAILED error, so on this path polling starts only after
        // confirmation succeeds.
        if (selectedDevice.getDeviceType() == DeviceType.ROKU) {
            // Unlike the static callback classes below, this anonymous callback refers to the
            // fragment directly instead of through a weak reference.
            selectedDevice.mDeviceController.confirmAppInstall(new ICommandCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    if (result) {
                        Logger.v(LOG_TAG, "Confirming app install - sending 'select' command to Roku is successful - showing keypad for easy input");
                        showConfirmAppInstallWithDigitalRemoteView();
                        MetricsAdapter.logStage(MetricsEvent.APP_INSTALL_CONFIRMATION_SCREEN_SHOWN, mProfiler.getTimeSinceMark(), mProfiler.getTimeSinceStart());
                        mProfiler.mark();
                        handleInstallEvent(InstallEvent.WAITING_FOR_APP_INSTALL, CONFIRM_TO_WAITING_TIMEOUT);
                        doPollForAppInstall();
                    } else {
                        Logger.w(LOG_TAG, "mAppConfirmInstallCallback onFailure");
                        handleInstallError("COMMAND_FAILED");
                    }
                }

                @Override
                public void onFailure(BelsarioError error) {
                    Logger.w(LOG_TAG, "Confirming app install - failed sending 'select' command to Roku");
                    handleInstallError("COMMAND_FAILED");
                }
            });
            return;
        }

        // When the controller can confirm remotely, its callback moves straight to
        // WAITING_FOR_APP_INSTALL. Otherwise the confirming instructions are shown and
        // WAITING_FOR_APP_INSTALL follows after 30 s. Both branches start polling at once.
        if (selectedDevice.mDeviceController.canConfirmAppInstall()) {
            doConfirmAppInstall();
        } else {
            showConfirmAppInstallView();
            MetricsAdapter.logStage(MetricsEvent.APP_INSTALL_CONFIRMATION_SCREEN_SHOWN, mProfiler.getTimeSinceMark(), mProfiler.getTimeSinceStart());
            mProfiler.mark();
            handleInstallEvent(InstallEvent.WAITING_FOR_APP_INSTALL, CONFIRM_TO_WAITING_TIMEOUT);
        }
        doPollForAppInstall();
    }

    public final void handleInstallEvent(InstallEvent event) {
        // Skipped while isDetached() reports true. Otherwise the event's step is posted as the
        // message what, and handleMessage maps it back to the event.
        if (isDetached()) {
            Logger.i(LOG_TAG, "skipping handleInstallEvent(): event = " + event.name());
            return;
        }
        Logger.i(LOG_TAG, "handleInstallEvent(): event = " + event.toString());
        mHandler.sendEmptyMessage(event.step());
    }

    /**
     * Delayed variant of the method above. If a later stage is reached in the meantime, the
     * delayed message does nothing when it arrives.
     */
    public final void handleInstallEvent(InstallEvent event, int delay) {
        if (isDetached()) {
            Logger.i(LOG_TAG, "skipping handleInstallEvent(): event = " + event.name());
            return;
        }
        Logger.i(LOG_TAG, "handleInstallEvent(): event = " + event.toString() + " delay: " + delay);
        mHandler.sendEmptyMessageDelayed(event.step(), delay);
    }

    /**
     * Errors travel as ERROR (step 5) messages with the code in the bundle under ERROR_KEY. Codes
     * used here are COMMAND_FAILED and EXCEEDED_TIMEOUT.
     */
    public final void handleInstallError(String errMsg) {
        if (isDetached()) {
            Logger.i(LOG_TAG, "skipping handleInstallEvent(): event = " + InstallEvent.ERROR.name());
            return;
        }
        Bundle data = new Bundle();
        data.putString(ERROR_KEY, errMsg);
        Message m = new Message();
        m.what = InstallEvent.ERROR.step();
        m.setData(data);
        mHandler.sendMessage(m);
    }

    public final void handleClearMessages() {
        // Messages are identified only by step, so removing each event's what covers every message
        // this fragment posts.
        for (InstallEvent event : InstallEvent.values()) {
            mHandler.removeMessages(event.step());
        }
    }



    ///////////////// App install view state handler

    /**
     * This method performs the following operations.
     * 1. It removes all the views from the container
     * 2. It requests the view factory for the corresponding view
     * 3. It shows the view
     */
    public final void showInstallView(@AppInstallView String viewStateName) {
        // Clearing first leaves only the new view in the container. If the factory returns null,
        // the container stays empty.
        mViewContainer.removeAllViews();

        // Get the view that needs to be displayed from the view factory
        View view = mViewFactory.getView(viewStateName);

        if (view != null) {
            mViewLayout = view;
            mViewContainer.addView(view);
        }
    }

    public final void showAppInstallPromptView() {
        showInstallView(REQUEST_PERMISSION_VIEW_NAME);
    }

    public final void showAppLaunchingOnScreenView() {
        showInstallView(LAUNCH_APP_STORE_VIEW_NAME);
    }

    public final void showConfirmAppInstallView() {
        showInstallView(CONFIRM_INSTALL_VIEW_NAME);
    }

    public final void showConfirmAppInstallWithDigitalRemoteView() {
        showInstallView(CONFIRM_INSTALL_WITH_DIGITAL_REMOTE_VIEW_NAME);
    }

    public final void showWaitingForAppToInstallView() {
        showInstallView(WAIT_FOR_INSTALL_VIEW_NAME);
    }

    public final void showAppInstallSuccessView() {
        showInstallView(INSTALL_SUCCESSFUL_VIEW_NAME);
    }

    public final void onInstallButtonClicked() {
        handleInstallEvent(InstallEvent.LAUNCHING_APP_STORE);
    }

    /**
     * Click entry points for the factory's views, which delegate to the do* command methods.
     */
    public final void onRefreshOnScreenAppPage() {
        doRefreshOnScreenAppPage();
    }

    public final void onReconfirmScreenAppInstall()
    {
        doReconfirmScreenAppInstall();
    }



    /* ********************************************************** *
     * ************* Command callback implementations *********** *
     * ********************************************************** */

    /**
     * Launch App Store
     */

    public final void doLaunchAppStore() {

        // Without a device or controller no command is sent, and no further event follows, so the
        // flow stays on the launching view.
        DeviceInstance deviceInstance = getSelectedDevice();

        if ((deviceInstance != null) && (deviceInstance.mDeviceController != null)) {

            deviceInstance.mDeviceController.launchAppStore(new LaunchAppStoreCommandCallback(this));
        }
    }

    /**
     * Confirm App Installation
     */

    public final void doConfirmAppInstall() {

        // Its callback posts WAITING_FOR_APP_INSTALL immediately on a true result, skipping the 30
        // s wait used when the device cannot confirm.
        DeviceInstance deviceInstance = getSelectedDevice();

        if ((deviceInstance != null) && (deviceInstance.mDeviceController != null)) {

            deviceInstance.mDeviceController.confirmAppInstall(new ConfirmAppInstallCommandCallback(this));
        }
    }

    /**
     * Poll for App Installation Status
     */
    public final void doPollForAppInstall() {

        // A true poll result posts INSTALL_SUCCESSFUL. A false result or a failure posts an
        // EXCEEDED_TIMEOUT error.
        DeviceInstance deviceInstance = getSelectedDevice();

        if ((deviceInstance != null) && (deviceInstance.mDeviceController != null)) {

            deviceInstance.mDeviceController.pollAppInstalled(new PollAppInstallCommandCallback(this));
        }
    }

    /**
     * Notify the card controller that installation completed
     */
    public final void doLaunchAppAndConnect() {
        // Skipped when no card controller is available.
        AppInstallCardContract.Controller controller = getCardController();
        if (controller != null) {
            controller.installationDidComplete(true, getSelectedDevice());
        }
    }

    public final void doRefreshOnScreenAppPage() {

        // Reuses the launch-store command with a callback that never touches the stage.
        DeviceInstance selectedDevice = getSelectedDevice();
        if (selectedDevice != null && selectedDevice.mDeviceController != null) {
            Logger.v(LOG_TAG, "Refreshing on screen app page...");
            selectedDevice.mDeviceController.launchAppStore(new RefreshAppStoreCommandCallback(this));
        }
    }

    public final void doReconfirmScreenAppInstall()
    {
        // Sends the confirm command again with a callback that only logs, so a retry never
        // advances or fails the flow.
        DeviceInstance selectedDevice = getSelectedDevice();

        if (selectedDevice != null && selectedDevice.mDeviceController != null) {
            Logger.v(LOG_TAG, "Reconfirming screen app install ...");
            selectedDevice.mDeviceController.confirmAppInstall(new ICommandCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    Logger.v(LOG_TAG, "Reconfirm screen app install success");
                }

                @Override
                public void onFailure(BelsarioError error) {
                    Logger.v(LOG_TAG, "Reconfirm screen app install failure");
                }
            });
        }
    }

    public final void doCancelAppInstallDueToError(String errMsg) {
        Logger.w(LOG_TAG, "App install stopped due to error");

        // Called from the ERROR branch after the error view is shown. The controller receives the
        // raw error code.
        AppInstallCardContract.Controller controller = getCardController();
        if (controller != null) {
            controller.installationDidFailWithError(errMsg);
        }
    }


    /**
     * Base callback holding a weak reference to the fragment
     */
    public static class CommandCallback implements ICommandCallback<Boolean> {
        /**
         * Each subclass reads this reference and returns without action once the fragment is
         * collected, so late device replies for a destroyed card are ignored.
         */
        public final WeakReference<StyleableAppInstallCardFragmentV2> fragmentWeakReference;

        public CommandCallback(StyleableAppInstallCardFragmentV2 fragment) {
            fragmentWeakReference = new WeakReference<>(fragment);
        }
        /**
         * Default no-ops. Subclasses override only the outcomes they react to.
         */
        @Override
        public void onSuccess(Boolean result) {

        }

        @Override
        public void onFailure(BelsarioError error) {

        }
    }

    /*
     * ICommandCallback for LaunchAppStore
     */

    public static class LaunchAppStoreCommandCallback extends CommandCallback {
        public LaunchAppStoreCommandCallback(StyleableAppInstallCardFragmentV2 fragment) {
            super(fragment);
        }

        @Override
        public final void onSuccess(Boolean result) {
            StyleableAppInstallCardFragmentV2 fragment = fragmentWeakReference.get();
            if (fragment == null) {
                return;
            }
            if (result) {
                Logger.v(LOG_TAG, "Launch app store onSuccess");
                // Short delay before moving on to the confirmation step
                fragment.handleInstallEvent(InstallEvent.CONFIRMING_APP_INSTALL, 2000);
            } else {
                // A false result is handled the same way as onFailure.
                Logger.w(LOG_TAG, "Launch app store onSuccess = false");
                fragment.handleInstallError("COMMAND_FAILED");
            }
        }

        @Override
        public void onFailure(BelsarioError error) {
            StyleableAppInstallCardFragmentV2 fragment = fragmentWeakReference.get();
            if (fragment == null) {
                return;
            }
            Logger.w(LOG_TAG, "Launch app store onFailure");
            fragment.handleInstallError("COMMAND_FAILED");
        }
    }

    /**
     * Complete confirm app install
     */

    public static class ConfirmAppInstallCommandCallback extends CommandCallback {
        public ConfirmAppInstallCommandCallback(StyleableAppInstallCardFragmentV2 fragment) {
            super(fragment);
        }

        @Override
        public void onSuccess(Boolean result) {
            StyleableAppInstallCardFragmentV2 fragment = fragmentWeakReference.get();
            if (fragment == null) {
                return;
            }
            if (result) {
                // Posts immediately, without a delay.
                fragment.handleInstallEvent(InstallEvent.WAITING_FOR_APP_INSTALL);
            } else {
                Logger.w(LOG_TAG, "mAppConfirmInstallCallback onFailure");
                fragment.handleInstallError("COMMAND_FAILED");
            }
        }

        @Override
        public void onFailure(BelsarioError error) {
            StyleableAppInstallCardFragmentV2 fragment = fragmentWeakReference.get();
            if (fragment == null) {
                return;
            }
            Logger.w(LOG_TAG, "mAppConfirmInstallCallback onFailure");
            fragment.handleInstallError("COMMAND_FAILED");
        }
    }

    /**
     * ICommandCallback for Polling
     */

    public static class PollAppInstallCommandCallback extends CommandCallback {

        public PollAppInstallCommandCallback(StyleableAppInstallCardFragmentV2 fragment) {
            super(fragment);
        }

        @Override
        public void onSuccess(Boolean result) {
            StyleableAppInstallCardFragmentV2 fragment = fragmentWeakReference.get();
            if (fragment == null) {
                return;
            }
            // A false result is reported as EXCEEDED_TIMEOUT, the same as a failure.
            if (result) {
                Logger.v(LOG_TAG, "App install polling success!");
                fragment.handleInstallEvent(InstallEvent.INSTALL_SUCCESSFUL);
            } else {
                Logger.w(LOG_TAG, "mAppInstallPollingCallback onFailure");
                fragment.handleInstallError("EXCEEDED_TIMEOUT");
            }
        }

        @Override
        public void onFailure(BelsarioError error) {
            StyleableAppInstallCardFragmentV2 fragment = fragmentWeakReference.get();
            if (fragment == null) {
                return;
            }
            Logger.w(LOG_TAG, "mAppInstallPollingCallback onFailure");
            fragment.handleInstallError("EXCEEDED_TIMEOUT");
        }
    }

    /*
     * ICommandCallback for Refresh On Screen App Store
     */

    public static class RefreshAppStoreCommandCallback extends CommandCallback {

        public RefreshAppStoreCommandCallback(StyleableAppInstallCardFragmentV2 fragment) {
            super(fragment);
        }

        @Override
        public void onSuccess(Boolean result) {
            // Logs whatever the result value is. A false result is not treated as an error here.
            Logger.v(LOG_TAG, "Refreshed on screen app page!");
        }

        @Override
        public void onFailure(BelsarioError error) {

            StyleableAppInstallCardFragmentV2 fragment = fragmentWeakReference.get();
            if (fragment == null) {
                return;
            }
            Logger.v(LOG_TAG, "Failed to refresh on screen app page!");
            // Shows the error directly instead of posting ERROR, so the stage and metrics are
            // unchanged and the refresh button stays available.
            fragment.showError("Failed to refresh app page. Please try again later");
        }
    }

    /**
     * Steps run from 0 to 5 in declaration order, and isOrPrecedes compares only these numbers, so
     * the order defines which transitions handleMessage accepts. ERROR has the highest step, which
     * makes it final. Each event also carries the metrics event used when a flow fails or is
     * cancelled at that stage.
     */
    public enum InstallEvent {
        PROMPT_APP_INSTALL(0, MetricsEvent.APP_INSTALL_CARD_SHOWN),
        LAUNCHING_APP_STORE(1, MetricsEvent.APP_INSTALL_APPSTORE_SCREEN_SHOWN),
        CONFIRMING_APP_INSTALL(2, MetricsEvent.APP_INSTALL_CONFIRMATION_SCREEN_SHOWN),
        WAITING_FOR_APP_INSTALL(3, MetricsEvent.APP_INSTALL_WAITING_SCREEN_SHOWN),
        INSTALL_SUCCESSFUL(4, MetricsEvent.APP_INSTALL_COMPLETED),
        ERROR(5, MetricsEvent.APP_INSTALL_FAILURE);

        public int step;
        public MetricsEvent metricsEvent;

        InstallEvent(int step, MetricsEvent metricsEvent) {
            this.step = step;
            this.metricsEvent = metricsEvent;
        }

        /**
         * Linear search over the six values. An unknown step, such as an unexpected saved value,
         * throws NoSuchElementException rather than returning null.
         */
        public static InstallEvent getEventAtStep(int step) {
            for (InstallEvent event : values()) {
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
         * Inclusive: LAUNCHING_APP_STORE.isOrPrecedes(LAUNCHING_APP_STORE) is true, which is what
         * drops a duplicate message for the current stage.
         */
        public boolean isOrPrecedes(InstallEvent otherEvent) {
            return step() <= otherEvent.step();
        }

        @Override
        public String toString() {
            // Produces, for example, "InstallEvent: ERROR, step: 5", which appears in the log
            // lines.
            return String.format("InstallEvent: %s, step: %d", name(), step);
        }
    }
}
