/*
 * Starts the casting workflow from each SDK entry point (smart help, cast icon, cast bar, smart
 * play, deep link, device switch, post-auth) and then chains child workflows until one ends it.
 * Each entry method calls the superclass, binds the stack manager to the given activity, usually
 * clears the preselected device, then calls start() and startChild with the first child.
 * onChildFinished is the router: from the child that just finished and the state it proposes next,
 * it starts the following child or finishes. A deep link waits on two async results, config and
 * video info, which share didConfirmConfig and deepLinkedVideo; whichever completes second calls
 * startDeepLink.
 */
package tv.belsario.ui.workflows.v2;

import android.app.Activity;

import androidx.annotation.NonNull;

import tv.belsario.api.SmartHelpOptions;
import tv.belsario.api.SmartPlayCardVisibility;
import tv.belsario.api.SmartPlayOptions;
import tv.belsario.api.BelsarioContext;
import tv.belsario.api.BelsarioRequest;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.ConfigMode;
import tv.belsario.core.VideoInfo;
import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.repackaged.DelayedFinishState;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.workflows.common.automaticDeviceSelection.AutomaticDeviceSelectionManager;
import tv.belsario.ui.workflows.common.automaticDeviceSelection.AutomaticDeviceSelectionState;
import tv.belsario.ui.workflows.common.deviceSelection.DeviceSelectionCardManager;
import tv.belsario.ui.workflows.common.entryPoint.EntryPointManager;
import tv.belsario.ui.workflows.common.entryPoint.castBar.CastBarManager;
import tv.belsario.ui.workflows.common.entryPoint.castIcon.CastIconManager;
import tv.belsario.ui.workflows.common.entryPoint.deepLink.DeepLinkManager;
import tv.belsario.ui.workflows.common.entryPoint.smartHelp.SmartHelpManager;
import tv.belsario.ui.workflows.common.entryPoint.smartPlay.SmartPlayManager;
import tv.belsario.ui.workflows.common.postDeviceSelection.PostDeviceSelectionManager;
import tv.belsario.ui.workflows.states.types.BaseStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class EntryPointManagerV2 extends EntryPointManager {

    /**
     * True once config is known to be present, set either directly in getVideoInfo or by the
     * config fetch listener; the deep link starts only when this and deepLinkedVideo are both set.
     * deeplink resets it to false.
     */
    public boolean didConfirmConfig;
    /**
     * Keeps getVideoInfo from registering a second config fetch listener while one is pending; the
     * listener clears it after it fires, on success or failure.
     */
    public boolean didSetConfigFetchListener;
    /**
     * Video resolved from the deep link GUID; null means it has not been fetched, and getVideoInfo
     * only fetches while it is null. deeplink resets it so each new link fetches again.
     */
    public VideoInfo deepLinkedVideo;

    public EntryPointManagerV2() {
        super(null);
    }

    @Override
    public void smartHelp(@NonNull final SmartHelpOptions options, final Activity activity) {
        super.smartHelp(options, activity);
        BelsarioUi.getStackManager().setActivity(activity);
        start();
        startChild(SmartHelpManager.class);
    }

    @Override
    public void castIcon(final Activity activity) {
        super.castIcon(activity);
        MetricsAdapter.sdkEntry(null, EntryPoint.CAST_ICON);
        BelsarioUi.getStackManager().setActivity(activity);
        // Clears any requested video so a cast icon entry does not carry one over from an earlier
        // flow.
        CurrentVideoModel.getInstance().setRequestedVideo(null, 0);
        // Clear the preselect device
        CurrentDeviceModelFactory.getInstance().clearPreSelect();
        start();
        startChild(CastIconManager.class);
    }

    @Override
    public void castBar(final Activity activity) {
        super.castBar(activity);
        MetricsAdapter.sdkEntry(null, EntryPoint.CAST_BAR);
        BelsarioUi.getStackManager().setActivity(activity);
        CurrentVideoModel.getInstance().setRequestedVideo(null, 0);
        // Clear the preselect device
        CurrentDeviceModelFactory.getInstance().clearPreSelect();
        start();
        startChild(CastBarManager.class);
    }

    @Override
    public void smartPlay(final Activity activity, final BelsarioRequest request, final SmartPlayOptions options) {
        super.smartPlay(activity, request, options);
        MetricsAdapter.sdkEntry(CurrentVideoModel.getInstance().getRequestedVideo(), EntryPoint.SMART_PLAY);
        BelsarioUi.getStackManager().setActivity(activity);
        // Clear the preselect device
        CurrentDeviceModelFactory.getInstance().clearPreSelect();
        // When the card is forced to show, automatic device selection's policy is set to None
        // before the workflow starts.
        if (options.smartPlayCardVisibility == SmartPlayCardVisibility.SmartPlayCardVisibilityForceShow) {
            BelsarioUi.getWorkflowManager().getWorkflowState(this).getAutomaticDeviceSelectionState().setPolicy(
                    AutomaticDeviceSelectionState.AutomaticDeviceSelectionPolicy.None, true);
        }
        start();
        startChild(SmartPlayManager.class);
    }

    @Override
    public void deeplink(String guid, Activity activity) {
        super.deeplink(guid, activity);
        BelsarioUi.getStackManager().setActivity(activity);
        // Clear the preselect device
        CurrentDeviceModelFactory.getInstance().clearPreSelect();
        this.didConfirmConfig = false;
        this.deepLinkedVideo = null;
        getVideoInfo(guid);
    }

    @Override
    public void switchDevice(final DeviceInstance deviceInstance) {
        super.switchDevice(deviceInstance);
        // Copies the current video into the requested one before the device changes, so the flow
        // still has it afterwards.
        CurrentVideoModel.getInstance().saveCurrentToRequestedVideo();
        // Clear the preselect device
        CurrentDeviceModelFactory.getInstance().clearPreSelect();

        // A null device means no target was given, so the device selection card is shown;
        // otherwise the old device is deselected, the new one selected directly, and the flow
        // skips to post-selection without auto-playing.
        if (deviceInstance == null) {
            Logger.v(LOG_TAG, "\n");
            start();
            startChild(DeviceSelectionCardManager.class);
        } else {
            // Do not auto play the requested video on the newly selected device
            CurrentVideoModel.getInstance().setRequestedVideoShouldNotAutoPlay(true);
            CurrentDeviceModelFactory.getInstance().deselect(false);
            CurrentDeviceModelFactory.getInstance().select(deviceInstance);
            Logger.v(LOG_TAG, "\n");
            start();
            startChild(PostDeviceSelectionManager.class);
        }
    }

    @Override
    public void postAuth(final Activity activity) {
        super.postAuth(activity);
        BelsarioUi.getStackManager().setActivity(activity);
        // Only a non-null authentication status counts as logged in; with a preselected device the
        // user returns to the device selection card, otherwise the flow goes straight to
        // post-selection.
        if(BelsarioContext.getInstance().getAuthenticationAdapter().getUserAuthenticationStatus() != null) {
            if(null != CurrentDeviceModelFactory.getInstance().getPreSelectedDevice()) {
                start();
                startChild(DeviceSelectionCardManager.class);
            } else {
                start();
                startChild(PostDeviceSelectionManager.class);
            }
        } else {
            Logger.d(LOG_TAG, "Not starting post auth workflow because user is not logged in");
        }
    }

    @Override
    public boolean onFinish(TreeStateManager nextStateManager) {
        // Returns the superclass result unchanged and only adds a log line; onFailure below does
        // the same.
        boolean result = super.onFinish(nextStateManager);
        Logger.d(BaseStateManager.BASE_LOG_TAG, "\n");
        return result;
    }

    @Override
    public boolean onFailure() {
        boolean result = super.onFailure();
        Logger.d(BaseStateManager.BASE_LOG_TAG, "\n");
        return result;
    }

    // Routes to the next child workflow depending on which child just finished
    @Override
    public boolean onChildFinished(TreeStateManager nextStateManager) {
        // Returns false as soon as the superclass rejects. Below, childStateManager still names
        // the child that just finished, and each matching branch returns true after starting the
        // next child or finishing.
        if (!super.onChildFinished(nextStateManager)) {
            return false;
        }

        // Smart help goes to automatic selection or the device card when one of those is proposed;
        // any other proposal, null included, ends the workflow.
        if (childStateManager instanceof SmartHelpManager) {
            if (nextStateManager instanceof AutomaticDeviceSelectionManager) {
                startChild(AutomaticDeviceSelectionManager.class);
                return true;
            } else if (nextStateManager instanceof DeviceCardManager) {
                // Smart handoff has selected its device.
                startChild(DeviceCardManager.class);
                return true;
            } else {
                onFinish();
                return true;
            }
        }

        // For the four entry children a null proposal defaults to automatic device selection; a
        // proposal other than the three checked falls through to the final return.
        if (childStateManager instanceof CastIconManager
                || childStateManager instanceof CastBarManager
                || childStateManager instanceof SmartPlayManager
                || childStateManager instanceof DeepLinkManager
                ) {
            if (nextStateManager == null || nextStateManager instanceof AutomaticDeviceSelectionManager) {
                startChild(AutomaticDeviceSelectionManager.class);
                return true;
            }
            if (nextStateManager instanceof DeviceCardManager) {
                startChild(DeviceCardManager.class);
                return true;
            }
            if (nextStateManager instanceof PostDeviceSelectionManager) {
                startChild(PostDeviceSelectionManager.class);
                return true;
            }
        }

        // After automatic selection, a null proposal defaults to the device selection card.
        if (childStateManager instanceof AutomaticDeviceSelectionManager) {
            if (nextStateManager == null || nextStateManager instanceof DeviceSelectionCardManager) {
                startChild(DeviceSelectionCardManager.class);
                return true;
            }
            if (nextStateManager instanceof PostDeviceSelectionManager) {
                startChild(PostDeviceSelectionManager.class);
                return true;
            }
        }

        if (childStateManager instanceof DeviceSelectionCardManager) {
            // Checked in order: a PHONE_CONNECTED state skips the device card and goes to
            // post-selection; otherwise a selected device first has any cast icon video moved into
            // the requested video, then shows its device card; with no device selected the
            // workflow finishes.
            if(CurrentDeviceModelFactory.getInstance().getSelectedDeviceState() ==
                    CurrentDeviceModel.DeviceState.PHONE_CONNECTED){
                startChild(PostDeviceSelectionManager.class);
                return true;
            }
            if (CurrentDeviceModelFactory.getInstance().getSelectedDevice() != null) {
                if (CurrentVideoModel.getInstance().getRequestedCastIconVideo()!=null)
                    CurrentVideoModel.getInstance().switchCastIconVideoToRequestedVideo();
                startChild(DeviceCardManager.class);
                return true;
            }
            onFinish();
            return true;
        }

        if (childStateManager instanceof DeviceCardManager) {
            // A smart handoff device that is not launched shows its handoff card instead.
            if (nextStateManager instanceof DelayedFinishState) {
                startChild(DelayedFinishState.class);
                return true;
            }
            // Post-selection only runs when there is a video to act on, requested or current; with
            // neither the workflow finishes.
            if (CurrentVideoModel.getInstance().getRequestedVideo() != null || CurrentVideoModel.getInstance().getCurrentVideo() != null) {
                startChild(PostDeviceSelectionManager.class);
                return true;
            } else {
                onFinish();
                return true;
            }
        }

        // These two children are terminal and always end the workflow.
        if (childStateManager instanceof PostDeviceSelectionManager || childStateManager instanceof DelayedFinishState) {
            onFinish();
            return true;
        }

        // Any other child still reports true without starting a new child.
        return true;
    }

    /**
     * Starts the config wait and the video fetch side by side; either may finish first because
     * each callback checks the other's result. Example: the video arrives first, so
     * deepLinkedVideo is set but didConfirmConfig is false and nothing starts; the later config
     * success sees the video and calls startDeepLink. If config is already present,
     * didConfirmConfig is set before the fetch, so the video callback starts the link itself.
     */
    public final void getVideoInfo(final String guid) {
        // In NO_CONFIG_MODE with a listener already registered, neither branch runs and the
        // pending listener is left to confirm config.
        if (ConfigManager.getInstance().getConfigMode() == ConfigMode.NO_CONFIG_MODE && !didSetConfigFetchListener) {
            Logger.d(LOG_TAG, "Config not available, adding config fetch listener");
            // Wait for the config before starting the deep link
            ICommandCallback<Boolean> configFetchListener = new ICommandCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean value) {
                    // A false result counts as failure, but unlike onFailure below it does not
                    // return to the launcher activity.
                    if (value) {
                        Logger.d(LOG_TAG, "On fetch config");
                        didConfirmConfig = true;
                        if (deepLinkedVideo != null) {
                            startDeepLink();
                        }
                    } else {
                        Logger.d(LOG_TAG, "Failed to get config on Deeplink");
                        EntryPointManagerV2.this.onFailure();
                    }
                    // The listener removes itself after either outcome, so it handles a single
                    // fetch result.
                    BelsarioContext.getInstance().removeConfigFetchListener(this);
                    didSetConfigFetchListener = false;
                }

                @Override
                public void onFailure(BelsarioError error) {
                    Logger.d(LOG_TAG, "Failed to get config on Deeplink: " + error.getMessage());
                    EntryPointManagerV2.this.onFailure();
                    BelsarioContext.getInstance().removeConfigFetchListener(this);
                    didSetConfigFetchListener = false;
                    goToLauncherActivity();
                }
            };
            BelsarioContext.getInstance().addConfigFetchListener(configFetchListener);
            didSetConfigFetchListener = true;
        } else if (ConfigManager.getInstance().getConfigMode() != ConfigMode.NO_CONFIG_MODE) {
            Logger.d(LOG_TAG, "Config is available");
            didConfirmConfig = true;
        }
        // Skipped when the video is already known; after deeplink the field is null, so the fetch
        // always runs there.
        if (deepLinkedVideo == null) {
            Logger.d(LOG_TAG, String.format("[%s] 1. get VideoInfo", guid));
            VideoInfo videoInfo = new VideoInfo();
            videoInfo.fetchVideoInfoForGUID(guid, new ICommandCallback<VideoInfo>() {
                @Override
                public void onSuccess(VideoInfo value) {
                    Logger.d(LOG_TAG, String.format("%s 1. got info for %s", guid, value.getTitle()));
                    deepLinkedVideo = value;
                    if (didConfirmConfig) {
                        startDeepLink();
                    }
                }

                @Override
                public void onFailure(BelsarioError error) {
                    Logger.d(LOG_TAG, String.format("[%s] 1. failed to fetch videoInfo: %s", guid, error.getMessage()));
                    // A failed fetch fails the workflow and returns to the launcher activity,
                    // whatever the config state.
                    EntryPointManagerV2.this.onFailure();
                    goToLauncherActivity();
                }
            });
        }
    }

    /**
     * Runs the start on the UI thread through AsyncManager, whichever callback calls it; the
     * requested video is set before start() so DeepLinkManager begins with it in place.
     */
    public final void startDeepLink() {
        AsyncManager.runOnUI(new Runnable() {
            @Override
            public void run() {
                Logger.d(LOG_TAG, "Starting deeplink");
                MetricsAdapter.sdkEntry(deepLinkedVideo, EntryPoint.DEEP_LINK);
                CurrentVideoModel.getInstance().setRequestedVideo(deepLinkedVideo, 0);
                start();
                startChild(DeepLinkManager.class);
            }
        });
    }
}
