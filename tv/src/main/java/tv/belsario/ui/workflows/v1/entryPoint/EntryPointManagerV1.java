/*
 * Turns SDK entry calls into a tree of state managers. Each entry method records the activity,
 * clears the device pre-selection, then calls start() and starts one entry child; some also reset
 * the requested video. onChildFinished chains the steps: after an entry child, the child argument
 * picks device selection, automatic selection or post-selection; after device selection,
 * post-selection runs if a video is requested or playing, otherwise the flow finishes. Deep links
 * wait on two asynchronous results, config confirmation and the video-info fetch, which can arrive
 * in either order. didConfirmConfig and deepLinkedVideo record each result, and whichever arrives
 * second calls startDeepLink.
 */
package tv.belsario.ui.workflows.v1.entryPoint;

import android.app.Activity;

import tv.belsario.api.SmartPlayOptions;
import tv.belsario.api.BelsarioContext;
import tv.belsario.api.BelsarioRequest;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.ConfigMode;
import tv.belsario.core.VideoInfo;
import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.workflows.common.automaticDeviceSelection.AutomaticDeviceSelectionManager;
import tv.belsario.ui.workflows.common.deviceSelection.DeviceSelectionCardManager;
import tv.belsario.ui.workflows.common.entryPoint.EntryPointManager;
import tv.belsario.ui.workflows.common.entryPoint.castBar.CastBarManager;
import tv.belsario.ui.workflows.common.entryPoint.castIcon.CastIconManager;
import tv.belsario.ui.workflows.common.entryPoint.deepLink.DeepLinkManager;
import tv.belsario.ui.workflows.common.entryPoint.smartPlay.SmartPlayManager;
import tv.belsario.ui.workflows.common.postDeviceSelection.PostDeviceSelectionManager;
import tv.belsario.ui.workflows.states.types.BaseStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.ui.workflows.v2.DeviceCardManager;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class EntryPointManagerV1 extends EntryPointManager {

    // /////////////////////////////////////////////////
    //
    // Construction / Setup Methods
    //
    // /////////////////////////////////////////////////

    public EntryPointManagerV1() {
        super(null);
    }

    // /////////////////////////////////////////////////
    //
    // Public Refresh methods
    //
    // /////////////////////////////////////////////////

    public void castIcon(Activity activity) {
        super.castIcon(activity);

        // Metrics get a null video because this entry carries none.
        MetricsAdapter.sdkEntry(null, EntryPoint.CAST_ICON);

        BelsarioUi.getStackManager().setActivity(activity);

        // The requested video is cleared (position 0) along with the pre-selection, so nothing
        // from an earlier flow carries into this one.
        CurrentVideoModel.getInstance().setRequestedVideo(null, 0);
        CurrentDeviceModelFactory.getInstance().clearPreSelect();

        // Every entry method here calls start() before startChild.
        start();
        startChild(CastIconManager.class);
    }

    public void castBar(Activity activity) {
        super.castBar(activity);

        MetricsAdapter.sdkEntry(null, EntryPoint.CAST_BAR);

        BelsarioUi.getStackManager().setActivity(activity);

        CurrentVideoModel.getInstance().setRequestedVideo(null, 0);
        CurrentDeviceModelFactory.getInstance().clearPreSelect();

        start();
        startChild(CastBarManager.class);
    }

    public void smartPlay(Activity activity, BelsarioRequest request, SmartPlayOptions playOptions) {
        super.smartPlay(activity, request, playOptions);

        // Unlike the cast icon and cast bar entries, the requested video is not cleared. Metrics
        // report the one held after super.smartPlay runs.
        MetricsAdapter.sdkEntry(CurrentVideoModel.getInstance().getRequestedVideo(), EntryPoint.SMART_PLAY);

        BelsarioUi.getStackManager().setActivity(activity);

        CurrentDeviceModelFactory.getInstance().clearPreSelect();

        start();
        startChild(SmartPlayManager.class);
    }

    public void deeplink(String guid, Activity activity) {
        super.deeplink(guid, activity);

        BelsarioUi.getStackManager().setActivity(activity);

        CurrentDeviceModelFactory.getInstance().clearPreSelect();

        // Both flags are reset so that results from a previous deep link cannot trigger
        // startDeepLink. Because deepLinkedVideo is null, getVideoInfo always fetches again.
        didConfirmConfig = false;
        deepLinkedVideo = null;
        getVideoInfo(guid);
    }

    public void switchDevice(DeviceInstance deviceInstance) {
        super.switchDevice(deviceInstance);

        CurrentVideoModel vidModel = CurrentVideoModel.getInstance();
        // The current video is copied into the requested video before the device changes.
        vidModel.saveCurrentToRequestedVideo();

        CurrentDeviceModelFactory.getInstance().clearPreSelect();

        if (deviceInstance == null) {

            // No target device given: let the user pick one
            Logger.v(LOG_TAG, "\n");

            start();
            startChild(DeviceSelectionCardManager.class);

        } else {

            // With an explicit target, the requested video is marked not to auto-play. The old
            // device is deselected (with false) and the new one selected directly, bypassing the
            // selection card.
            vidModel.setRequestedVideoShouldNotAutoPlay(true);

            CurrentDeviceModelFactory.getInstance().deselect(false);
            CurrentDeviceModelFactory.getInstance().select(deviceInstance);

            Logger.v(LOG_TAG, "\n");

            start();
            startChild(PostDeviceSelectionManager.class);

        }

    }

    public void postAuth(Activity activity) {
        super.postAuth(activity);

        // Do nothing if the user is not logged in
        BelsarioUi.getStackManager().setActivity(activity);

        // A non-null authentication status counts as logged in.
        if (BelsarioContext.getInstance().getAuthenticationAdapter().getUserAuthenticationStatus() != null) {

            // Check if external application pre selected device

            if(CurrentDeviceModelFactory.getInstance().getPreSelectedDevice() != null) {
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

    // /////////////////////////////////////////////////
    //
    // State Events
    //
    // /////////////////////////////////////////////////

    @Override
    public boolean onFinish(final TreeStateManager child) {

        boolean okayToFinish = super.onFinish(child);

        Logger.d(BaseStateManager.BASE_LOG_TAG, "\n");

        return okayToFinish;
    }

    @Override
    public boolean onFailure() {

        boolean okayToFail = super.onFailure();

        Logger.d(BaseStateManager.BASE_LOG_TAG, "\n");

        return okayToFail;
    }

    @Override
    public boolean onChildFinished(final TreeStateManager child) {
        if (!super.onChildFinished(child))
            return false;

        // handle the child finished state
        if (childStateManager instanceof CastIconManager ||
            childStateManager instanceof CastBarManager ||
            childStateManager instanceof SmartPlayManager ||
            childStateManager instanceof DeepLinkManager ||
            childStateManager instanceof AutomaticDeviceSelectionManager) {

            // When an entry child (or the automatic device selection after it) finishes, the
            // child argument names the next step. Null or a DeviceSelectionCardManager means
            // device selection; PostDeviceSelectionManager, or the device card of a device already
            // selected, skips it.
            if (child == null || child instanceof DeviceSelectionCardManager) {
                // Example: a cast icon child finishing with a null argument leads to the selection
                // card.
                startChild(DeviceSelectionCardManager.class);
                return true;
            } else if (child instanceof PostDeviceSelectionManager || child instanceof DeviceCardManager) {
                startChild(PostDeviceSelectionManager.class);
                return true;
            } else if (child instanceof AutomaticDeviceSelectionManager) {
                startChild(AutomaticDeviceSelectionManager.class);
                return true;
            }
        }

        // After an entry child whose argument matched none of the cases above, neither branch
        // below matches, so the method returns true without starting a child.
        if (childStateManager instanceof DeviceSelectionCardManager) {
            if (CurrentVideoModel.getInstance().getRequestedVideo() != null ||
                CurrentVideoModel.getInstance().getCurrentVideo() != null) {
                // Example: a cast icon flow has no requested video but a current one. That video
                // moves to requested before post-selection starts; with neither video set, the
                // flow finishes.
                if (CurrentVideoModel.getInstance().getCurrentVideo() != null) {
                    // Move the cast icon's current video into the requested video
                    CurrentVideoModel.getInstance().switchCastIconVideoToRequestedVideo();
                }

                startChild(PostDeviceSelectionManager.class);
                return true;
            } else {
                onFinish();
                return true;
            }
        } else if (childStateManager instanceof PostDeviceSelectionManager) {
            // Post-selection is the last step, so this manager finishes.
            onFinish();
            return true;
        }

        return true;
    }

    // /////////////////////////////////////////////////
    //
    // Helpers
    //
    // /////////////////////////////////////////////////

    public final void getVideoInfo(final String guid) {
        // For deep linking, we need to confirm that the sdk is ready before we
        // proceed

        if ((ConfigManager.getInstance().getConfigMode() == ConfigMode.NO_CONFIG_MODE) && !didSetConfigFetchListener) {
            Logger.d(LOG_TAG, "Config not available, adding config fetch listener");
            // didSetConfigFetchListener keeps a second listener from being added while one is
            // pending.
            ICommandCallback<Boolean> configFetchListener = new ICommandCallback<Boolean>() {
                public void onSuccess(Boolean success) {
                    if (success) {
                        Logger.d(LOG_TAG, "On fetch config");
                        didConfirmConfig = true;
                        // Config arriving after the video starts the deep link here; if the video
                        // is still pending, its fetch callback starts it.
                        if (deepLinkedVideo != null)
                            startDeepLink();
                    } else {
                        Logger.d(LOG_TAG, "Failed to get config on Deeplink");
                        // A false result fails this manager but, unlike onFailure below, does not
                        // go to the launcher activity.
                        EntryPointManagerV1.this.onFailure();
                    }
                    // The listener removes itself and clears the flag, so a later deep link can
                    // register a new one.
                    BelsarioContext.getInstance().removeConfigFetchListener(this);
                    didSetConfigFetchListener = false;
                }

                public void onFailure(BelsarioError belsarioError) {
                    Logger.d(LOG_TAG, "Failed to get config on Deeplink: " + belsarioError.getMessage());
                    EntryPointManagerV1.this.onFailure();
                    BelsarioContext.getInstance().removeConfigFetchListener(this);
                    didSetConfigFetchListener = false;
                    goToLauncherActivity();
                }
            };
            BelsarioContext.getInstance().addConfigFetchListener(configFetchListener);
            didSetConfigFetchListener = true;
        } else {
            Logger.d(LOG_TAG, "Config is available");
            // With config already present, a video fetched later starts the deep link at once.
            didConfirmConfig = true;
        }

        if (deepLinkedVideo == null) {
            // if we do not already have the video info, get it now

            Logger.d(LOG_TAG, String.format("[%s] 1. get VideoInfo", guid));

            VideoInfo vi = new VideoInfo();

            vi.fetchVideoInfoForGUID(guid, new ICommandCallback<VideoInfo>() {
                public void onSuccess(VideoInfo videoInfo) {
                    Logger.d(LOG_TAG, String.format("%s 1. got info for %s", guid, videoInfo.getTitle()));

                    deepLinkedVideo = videoInfo;
                    // If config is not yet confirmed, the video is only stored; the config
                    // listener then starts the deep link.
                    if (didConfirmConfig) {
                        startDeepLink();
                    }
                }

                public void onFailure(BelsarioError belsarioError) {
                    Logger.d(LOG_TAG, String.format("[%s] 1. failed to fetch videoInfo: %s", guid, belsarioError.getMessage()));
                    // A failed fetch fails this manager and goes to the launcher activity.
                    EntryPointManagerV1.this.onFailure();
                    goToLauncherActivity();
                }
            });
        }
    }

    public final void startDeepLink() {
        // Posting to the UI thread makes start and startChild run there, whichever callback
        // triggers this.
        AsyncManager.runOnUI(new Runnable() {
            @Override
            public void run() {
                Logger.d(LOG_TAG, "Starting deeplink");

                MetricsAdapter.sdkEntry(deepLinkedVideo, EntryPoint.DEEP_LINK);

                // The fetched video becomes the requested video at position 0 before
                // DeepLinkManager starts.
                CurrentVideoModel.getInstance().setRequestedVideo(deepLinkedVideo, 0);

                start();
                startChild(DeepLinkManager.class);
            }
        });
    }

    /**
     * True while a config fetch listener is registered; the listener clears it on success or
     * failure.
     */
    public boolean didSetConfigFetchListener;
    /**
     * Set once config is known to be available, either at once or from the listener.
     */
    public boolean didConfirmConfig;
    /**
     * Set by the fetch callback; together with didConfirmConfig it decides when startDeepLink
     * runs.
     */
    public VideoInfo deepLinkedVideo;
}
