/*
 * Tracks three video slots for a connected screen device: the video the device reports as playing
 * (current), the video waiting to be cast (requested), and the cast-icon video that can be moved
 * into the requested slot. onConnectedDeviceStateChange remembers the newly connected device,
 * registers this model as a receiver of that device's sync video client, seeds the current video
 * from the client's stored state and starts any pending requested video through start. Incoming
 * sync messages reach onReceive, which updates or clears the current video and re-emits status
 * messages to this emitter's own receivers. Playback commands go to the connected device's
 * controller, most accessors lock on this instance, and asynchronous metadata fetches are applied
 * only when the GUID still matches.
 */
package tv.belsario.model.session.video;

import android.content.Intent;
import android.util.Log;

import androidx.annotation.VisibleForTesting;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;

import tv.belsario.api.ScreenType;
import tv.belsario.api.VideoStreamInfo;
import tv.belsario.api.VideoTrackInfo;
import tv.belsario.api.BelsarioContext;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.controllers.devices.base.AbstractDeviceController;
import tv.belsario.model.controllers.services.sync.extensions.stateful.SyncMessageState;
import tv.belsario.model.controllers.services.sync.extensions.stateful.SyncStatefulExtension;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.sync.channel.base.SyncMessageEmitter;
import tv.belsario.sync.message.HelloMessage;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * 1. The active or current video detected on the device screen
 *   Updated from sync messages received from the connected device
 * 2. Media to be cast to a device screen
 *   Set through setRequestedVideo
 */
public class CurrentVideoModel extends SyncMessageEmitter implements SyncMessageEmitter.SyncMessageReceiver {

    ////////////////////////
    // Singleton Approach //
    ////////////////////////

    public final String LOG_TAG = this.getClass().getSimpleName();

    /**
     * Shared instance created by getInstance; the constructor is public, so further independent
     * instances can also exist.
     */
    public static CurrentVideoModel currentVideoModel;
    /**
     * Runs the actual device start for start(); test_setStartVideoTransaction can swap it out.
     */
    public StartVideoTransaction startVideoTransaction;

    // Need to synchronize these member variables from multiple threads
    public DeviceInstance connectedDevice;
    /**
     * Held apart from the requested video until switchCastIconVideoToRequestedVideo moves it over
     * and empties this slot.
     */
    public VideoInfo requestedCastIconVideoInfo;
    public VideoInfo requestedVideoInfo;
    /**
     * Reset to false by setRequestedVideo, switchRequestedToCurrentVideo,
     * saveCurrentToRequestedVideo and clearRequestedAndCurrentVideo; only
     * setRequestedVideoShouldNotAutoPlay sets it true.
     */
    public boolean requestedVideoShouldNotAutoPlay;

    public long requestedCastIconPosition;
    public long requestedVideoPosition;

    /**
     * Filled from sync messages, from the device's stored state on connect, or by
     * switchRequestedToCurrentVideo; clearCurrentVideo sets it to null and its position to 0.
     */
    public VideoInfo currentVideoInfo;
    public long currentVideoPosition;

    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static CurrentVideoModel getInstance() {
        if (currentVideoModel == null)
            currentVideoModel = new CurrentVideoModel();
        return currentVideoModel;
    }

    public CurrentVideoModel() {
        // The transaction is given this model when it is built.
        startVideoTransaction = new StartVideoTransaction(this);
    }

    //////////////////////
    // Lifecycle Events //
    //////////////////////

    public void onConnectedDeviceStateChange() {
        // Only pay attention to disconnects and new screen connections
        CurrentDeviceModel.DeviceState deviceState = CurrentDeviceModelFactory.getInstance().getSelectedDeviceState();
        // Both the state and the connected screen device come from the factory's shared device
        // model; all other states leave this model untouched.
        DeviceInstance selectedDevice = CurrentDeviceModelFactory.getInstance().getConnectedScreenDevice();

        if (deviceState == CurrentDeviceModel.DeviceState.DISCONNECTED || deviceState == CurrentDeviceModel.DeviceState.SCREEN_CONNECTED) {

            Logger.d(LOG_TAG, "onConnectedDeviceStateChange");
            // The remembered device is compared with the selected one so that repeated
            // notifications for the same device do nothing.
            DeviceInstance currentConnectedDevice = getCurrentDevice();

            // Eat up all calls from device state change for same device
            if (currentConnectedDevice == null || !currentConnectedDevice.equals(selectedDevice)) {

                // If something else is connected, disconnect from that device first,
                // then remember the newly connected device
                if (selectedDevice != null) {
                    // Tearing down the old device first removes this receiver from its sync client
                    // and emits STOPPED_ON_DISCONNECT for its video before the reference is
                    // replaced.
                    if (currentConnectedDevice != null) {
                        onDeviceDisconnected();
                    }
                    setCurrentDevice(selectedDevice);

                    // listen to sync messages from the connected device
                    DeviceInstance currentDevice = getCurrentDevice();
                    // From here on onReceive gets this device's sync messages;
                    // onDeviceDisconnected removes the registration.
                    currentDevice.mDeviceController.getSyncVideoClient().addReceiver(this);

                    if (currentDevice.mDeviceController.isVideoPlaying()) {
                        Logger.d(LOG_TAG, String.format("[%s] VIP on device", currentDevice.mFriendlyName));
                        // The cast requires the device's sync client to be a
                        // SyncStatefulExtension; its stored state supplies the GUID, title, image,
                        // live flag and position of the video already playing.
                        SyncMessageState messageState = ((SyncStatefulExtension)currentDevice.mDeviceController.getSyncVideoClient()).getState();

                        // Seeding the current video here lets the check below see what the device
                        // is already playing.
                        updateCurrentVideo(messageState.mGUID,  messageState.mTitle, messageState.mImageURL, messageState.mIsLive, messageState.mVideoPosition);
                    } else {
                        Logger.d(LOG_TAG, String.format("[%s] NO VIP on device", currentDevice.mFriendlyName));
                    }

                    // If there's a pending start, start it
                    VideoInfo requestedVideo = getRequestedVideo();
                    VideoInfo currentVideo = getCurrentVideo();

                    // Example: requested GUID "A" while the device already plays "A" starts
                    // nothing; if it plays "B" or nothing, start runs with fromUI false.
                    if (requestedVideo != null && (currentVideo == null || !currentVideo.getGUID().equals(requestedVideo.getGUID()))) {
                        Logger.v(LOG_TAG, String.format("Starting video from model: [\"%s\" %s on %s",
                                requestedVideo.getTitle(), String.valueOf(getRequestedVideoPosition()), selectedDevice.mFriendlyName));

                        // start reads the requested and current videos again and repeats this
                        // check itself, so the outcome rests on the state at that moment.
                        start(new ICommandCallback<Boolean>() {
                            @Override
                            public void onSuccess(Boolean aBoolean) {
                                Logger.v(LOG_TAG, "Start video from model success");
                            }

                            @Override
                            public void onFailure(BelsarioError belsarioError) {
                                Logger.e(LOG_TAG, "Start video from model failure");
                            }
                        }, false);
                    }

                } else {
                    // With no screen device selected, the remembered device is torn down; if none
                    // was remembered, onDeviceDisconnected returns without doing anything.
                    onDeviceDisconnected();
                }

            }
        }
    }

    /**
     * Order: unregister from the sync client, emit STOPPED_ON_DISCONNECT for the current video,
     * clear it, then forget the device. The requested video is kept, so a later connection can
     * still start it.
     */
    public void onDeviceDisconnected() {
        DeviceInstance currentDevice = getCurrentDevice();

        if (currentDevice != null) {
            if (currentDevice.mDeviceController != null) {
                // Unregistering is skipped when the device has no controller, but the rest of the
                // teardown still runs.
                currentDevice.mDeviceController.getSyncVideoClient().removeReceiver(this);
            }

            VideoInfo currentVideo = getCurrentVideo();
            if (currentVideo != null) {
                VideoStatusMessage videoStatusMessage = new VideoStatusMessage();
                videoStatusMessage.setGUID(currentVideo.getGUID());
                videoStatusMessage.setVideoStatus("STOPPED_ON_DISCONNECT");
                // The status goes to this model's own receivers through the inherited emit, not to
                // the device.
                emit(videoStatusMessage);
            }

            clearCurrentVideo();
            setCurrentDevice(null);
        }
    }

    ///////////////////////
    // Playback commands //
    ///////////////////////

    public void start(ICommandCallback<Boolean> callback) {
        // The one-argument form marks the start as coming from the UI.
        start(callback, true);
    }

    /**
     * Flow: require a device, require a requested video that differs from the current one, fetch
     * stream info for the device's screen type, run the start transaction, then emit STARTED and
     * report success. Each failure path reports to the callback, and a null callback is allowed
     * everywhere.
     */
    public final void start(final ICommandCallback<Boolean> callback, boolean fromUI) {

        // If the video has already started, don't try to start the video again
        DeviceInstance currentDevice = getCurrentDevice();
        if (currentDevice != null) {
            // The screen type of the connected device decides which stream info is fetched for the
            // requested video.
            ScreenType screenType = currentDevice.getDeviceType().getScreenType();

            final VideoInfo requestedVideo = getRequestedVideo();
            final VideoInfo currentVideo = getCurrentVideo();

            // GUIDs are compared ignoring case here, so "abc" and "ABC" count as the same video
            // and no start happens.
            if (requestedVideo != null && (currentVideo == null || !currentVideo.getGUID().equalsIgnoreCase(requestedVideo.getGUID()))) {

                String requestedTitle = requestedVideo.getTitle();
                String currentTitle = currentVideo != null ? currentVideo.getTitle() : "N/A";
                String startInvoked = fromUI ? "FROM UI" : "FROM MODEL";
                Logger.v(LOG_TAG, String.format("Transaction [*]: %s - fetching stream info \n\tRequestedVideo = %s\n\tCurrentVideo = %s", startInvoked, requestedTitle, currentTitle));

                requestedVideo.fetchStreamInfo(screenType, new ICommandCallback<VideoStreamInfo>() {
                    @Override
                    public void onSuccess(VideoStreamInfo videoStreamInfo) {
                        // The fetched stream info is not passed on; only the callback and the
                        // fromUI flag reach the transaction.
                        startVideoTransaction.execute(new ICommandCallback<Boolean>() {
                            @Override
                            public void onSuccess(Boolean aBoolean) {
                                // STARTED is emitted only if a current video exists once the
                                // transaction reports success, using that video's GUID and live
                                // flag.
                                VideoInfo startedVid = getCurrentVideo();
                                if (startedVid != null) {
                                    VideoStatusMessage videoStatusMessage = new VideoStatusMessage();
                                    videoStatusMessage.setGUID(startedVid.getGUID());
                                    videoStatusMessage.setIsLive(startedVid.isLive());
                                    videoStatusMessage.setVideoStatus("STARTED");
                                    emit(videoStatusMessage);
                                }
                                if (callback != null)
                                    callback.onSuccess(aBoolean);
                            }

                            @Override
                            public void onFailure(BelsarioError belsarioError) {
                                if (callback != null)
                                    callback.onFailure(belsarioError);
                            }
                        }, fromUI);
                    }

                    @Override
                    public void onFailure(BelsarioError belsarioError) {
                        Log.w("VZBSDK", "WARNING - Could not fetch streaminfo for %@. Will try to play on phone by default." + requestedVideo);
                        Logger.w("VZBSDK", "WARNING - Could not fetch streaminfo for %@. Will try to play on phone by default." + requestedVideo);
                        // A failed stream-info fetch is not retried; the caller gets the fetch
                        // error.
                        if (callback != null)
                            callback.onFailure(belsarioError);
                    }
                });
            } else {
                // Reached when nothing is requested or the requested GUID already matches the
                // current one; the callback gets an error with an empty message.
                Logger.e(LOG_TAG, "start: Error - Requesting video\n" + requestedVideo + "\nCurrentVideo " + currentVideo + "\n");

                if (callback != null)
                    callback.onFailure(BelsarioError.newError(""));
            }
        } else {
            // Without a connected device nothing is fetched and the callback fails at once.
            Logger.e(LOG_TAG, "start: Error - connectedDevice is null");
            if (callback != null)
                callback.onFailure(BelsarioError.newError(""));
        }
    }

    public boolean stop() {
        // Uses "stop_implicit" as the interrupt type.
        return stop("stop_implicit");
    }

    /**
     * Returns true only when a current video existed; the requested video is never touched.
     */
    public boolean stop(String interruptType) {
        final VideoInfo videoInfo = getCurrentVideo();

        if (videoInfo != null) {
            Logger.d(LOG_TAG, "Calling stop on " + videoInfo);

            // Direct call to DC to stop the video
            DeviceInstance currentDevice = getCurrentDevice();
            if (currentDevice != null) {
                AbstractDeviceController dc = currentDevice.mDeviceController;
                if (dc != null) {
                    // The controller call is skipped without a device or controller, but
                    // INTERRUPTED is still emitted and the current video cleared.
                    dc.stop(videoInfo, interruptType);
                }
            }
            VideoStatusMessage videoStatusMessage = new VideoStatusMessage();
            videoStatusMessage.setGUID(videoInfo.getGUID());
            videoStatusMessage.setVideoStatus("INTERRUPTED");
            emit(videoStatusMessage);
            // Local state is cleared without waiting for the device, so a later INTERRUPTED sync
            // message for the same GUID finds no current video and is not emitted again.
            clearCurrentVideo();

            // video has stopped
            return true;
        } else {
            // no video was in progress
            return false;
        }
    }

    /**
     * Like pause, seek and setActiveTracks, does nothing without a current video, a device or a
     * controller, emits no status and leaves the model unchanged.
     */
    public void play() {
        final VideoInfo videoInfo = getCurrentVideo();

        if (videoInfo != null) {
            DeviceInstance currentDevice = getCurrentDevice();
            if (currentDevice != null && currentDevice.mDeviceController != null) {
                Logger.d(LOG_TAG, "Calling play on " + videoInfo);
                currentDevice.mDeviceController.play(videoInfo);
            }
        }
    }

    public void pause() {
        final VideoInfo videoInfo = getCurrentVideo();

        if (videoInfo != null) {
            DeviceInstance currentDevice = getCurrentDevice();
            if (currentDevice != null && currentDevice.mDeviceController != null) {
                Logger.d(LOG_TAG, "Calling pause on " + videoInfo);
                currentDevice.mDeviceController.pause(videoInfo);
            }
        }
    }

    /**
     * The position is handed to the controller as given; this model does not update
     * currentVideoPosition, which changes when the device reports back.
     */
    public void seek(long position) {
        final VideoInfo videoInfo = getCurrentVideo();

        if (videoInfo != null) {
            DeviceInstance currentDevice = getCurrentDevice();
            if (currentDevice != null && currentDevice.mDeviceController != null) {
                Logger.d(LOG_TAG, "Calling seek on " + videoInfo + " to " + position);
                currentDevice.mDeviceController.seek(videoInfo, position);
            }
        }
    }

    /**
     * The track list goes to the controller unchanged, together with the current video.
     */
    public void setActiveTracks(List<VideoTrackInfo> trackInfoList) {
        final VideoInfo videoInfo = getCurrentVideo();

        if (videoInfo != null) {
            DeviceInstance currentDevice = getCurrentDevice();
            if (currentDevice != null && currentDevice.mDeviceController != null) {
                Logger.d(LOG_TAG, "Calling setActiveTracks on " + videoInfo);
                currentDevice.mDeviceController.setActiveTracks(videoInfo, trackInfoList);
            }
        }
    }

    //////////////////////////////////////
    // React to incoming messages
    //////////////////////////////////////

    @Override
    public void onReceive(SyncMessage syncMessage) {
        // Runs for each message from the registered device's sync video client; messages that are
        // not VideoStatusMessage are only logged.
        Logger.v(LOG_TAG, "Sync message update: " + syncMessage.toString());

        if (syncMessage instanceof VideoStatusMessage) {
            VideoStatusMessage videoStatusMessage = (VideoStatusMessage)syncMessage;

            // If the current video has finished or been interrupted, clear it out
            if ("FINISHED".equals(videoStatusMessage.getVideoStatus()) ||
                "INTERRUPTED".equals(videoStatusMessage.getVideoStatus()) ||
                "INTERRUPTED".equals(videoStatusMessage.getAdStatus()) ||
                "STOPPED_ON_DISCONNECT".equals(videoStatusMessage.getVideoStatus()) ||
                "FAILED".equals(videoStatusMessage.getVideoStatus())) {

                // Terminal statuses (FINISHED, INTERRUPTED, STOPPED_ON_DISCONNECT, FAILED, or an
                // ad status of INTERRUPTED) clear the current video only when the GUID matches it;
                // otherwise the message is dropped without being re-emitted.
                VideoInfo currentVideo = getCurrentVideo();
                if (currentVideo != null && videoStatusMessage.getGUID().equals(currentVideo.getGUID())) {
                    Logger.d(LOG_TAG, "Current video finished/interrupted/failed");

                    //Notify video status change, and clear the current video
                    emit(videoStatusMessage);
                    clearCurrentVideo();
                }

                // video is no longer in progress, ignore rest of the video status events
                return;
            }

            // A hello reporting no video in progress leaves the model unchanged and is not
            // emitted.
            if ((syncMessage instanceof HelloMessage) && (((HelloMessage)syncMessage).isVideoInProgress() == false)) {
                // videoInProgress is false, do nothing
                return;
            }

            //Updating current state with latest info
            updateCurrentVideo(videoStatusMessage.getGUID(),  videoStatusMessage.getTitle(), videoStatusMessage.getImageURL(), videoStatusMessage.isLive(), videoStatusMessage.getVideoPosition());

            // Emitted after the update, so receivers that read the model already see the new GUID
            // and position.
            emit(videoStatusMessage);
        }
    }

    // currentVideoInfo updates regardless of whether or not the current video exists
    public void updateCurrentVideo(String GUID, String title, String imageURL, boolean isLive, long videoPosition) {
        // Example: current GUID "A" at 1000 and an update for "A" at 2000 only moves the position
        // to 2000; an update for "B" replaces the info and fetches or copies its metadata.
        VideoInfo oldVideoInfo = getCurrentVideo();
        // If no current video, or current video has changed,
        // new fully populated info needs to be fetched

        if (oldVideoInfo == null || (!oldVideoInfo.getGUID().equals(GUID))) {
            // The placeholder makes the new GUID current at once, so the asynchronous fetch
            // callback can match its result against it.
            setCurrentVideoInfo(new VideoInfo(GUID, title, imageURL, isLive), videoPosition);

            VideoInfo requestedVideo = getRequestedVideo();
            if (requestedVideo != null && GUID.equals(requestedVideo.getGUID())) {
                // When the device plays the requested video, the requested info is copied in and
                // no fetch is made.
                setCurrentVideoInfo(requestedVideo.copy(), videoPosition);
            } else {
                fetchVideoInfo(GUID);
            }
            Logger.d(LOG_TAG, "Updated with new video\n " + debugDescription());
        }
        // Runs on every call, so the position follows the device even when the GUID is unchanged.
        setCurrentVideoInfoPosition(videoPosition);
    }

    ////// Requested Video Model //////
    /**
     * Specifies the video to cast to a screen device
     *
     */
    public void setRequestedVideo(VideoInfo videoInfo, long videoPosition) {
        // Each new request also resets the no-autoplay flag; a null videoInfo clears the request.
        synchronized (this) {
            this.requestedVideoInfo = videoInfo;
            this.requestedVideoPosition = videoPosition;
            this.requestedVideoShouldNotAutoPlay = false;
        }

        VideoInfo requestedVideo = getRequestedVideo();
        // Incomplete info triggers an asynchronous fetch whose result replaces the requested info
        // if its GUID still matches.
        if (requestedVideo != null && !requestedVideo.isComplete()) {
            fetchVideoInfo(requestedVideo.getMetadata().getGUID());
        }

        Logger.d(LOG_TAG, "After setRequestedVideo\n" + debugDescription());
    }

    public synchronized VideoInfo getRequestedVideo() {
        return requestedVideoInfo;
    }

    public synchronized long getRequestedVideoPosition() {
        return requestedVideoPosition;
    }

    /**
     * Unlike the other setters, this write is not done under the instance lock.
     */
    public void setRequestedVideoShouldNotAutoPlay(boolean shouldNotAutoPlay) {
        requestedVideoShouldNotAutoPlay = shouldNotAutoPlay;
    }

    public boolean shouldRequestedVideoNotAutoPlay() {
        return requestedVideoShouldNotAutoPlay;
    }

    /**
     * Specifies the video in the Cast icon model
     *
     */

    public void setRequestedCastIconVideo(VideoInfo videoInfo, long videoPosition) {
        // Only the cast-icon slot changes; the requested and current videos are untouched.
        synchronized (this) {
            requestedCastIconVideoInfo = videoInfo;
            requestedCastIconPosition = videoPosition;
        }
        Logger.d(LOG_TAG, "After setRequestedCastIconVideo\n" + debugDescription());
    }

    public synchronized VideoInfo getRequestedCastIconVideo() {
        return requestedCastIconVideoInfo;
    }

    /**
     * Specifies the current video model
     *
     */
    public void setCurrentVideoInfo(VideoInfo videoInfo, long videoPosition) {
        // videoInfo must be non-null because it is copied. A position of -1 keeps the stored one:
        // a fetch result applied with -1 leaves a position of 4500 at 4500.
        synchronized (this) {
            currentVideoInfo = videoInfo.copy();
            // -1 keeps the existing position
            if (videoPosition != -1) {
                currentVideoPosition = videoPosition;
            }
        }
    }

    public synchronized VideoInfo getCurrentVideo() {
        return currentVideoInfo;
    }

    /**
     * Changes only the position; the stored video info stays as it is.
     */
    public void setCurrentVideoInfoPosition(long videoPosition) {
        synchronized (this) {
            currentVideoPosition = videoPosition;
        }
    }

    public synchronized long getCurrentVideoPosition() {
        return currentVideoPosition;
    }

    /**
     * The position goes back to 0 along with the info, so a later video never inherits an old
     * position.
     */
    public void clearCurrentVideo() {
        synchronized (this) {
            currentVideoInfo = null;
            currentVideoPosition = 0;
        }
        Logger.d(LOG_TAG, "After clearCurrentVideo\n" + debugDescription());
    }

    //////////////////////////////////
    // Management of the video info //
    //////////////////////////////////

    public void switchCastIconVideoToRequestedVideo() {
        // Requires a cast-icon video, since it is copied; the no-autoplay flag is not reset here.
        synchronized (this) {
            requestedVideoInfo = requestedCastIconVideoInfo.copy();
            requestedVideoPosition = requestedCastIconPosition;
            requestedCastIconVideoInfo = null;
            requestedCastIconPosition = 0;
        }

        Logger.d(LOG_TAG, "After switchCastIconVideoToRequestedVideo\n" + debugDescription());
    }

    /**
     * Requires a requested video; it becomes current and the requested slot is emptied, flag
     * included.
     */
    public void switchRequestedToCurrentVideo() {
        synchronized (this) {
            currentVideoInfo = requestedVideoInfo.copy();
            currentVideoPosition = requestedVideoPosition;
            requestedVideoInfo = null;
            requestedVideoPosition = 0;
            requestedVideoShouldNotAutoPlay = false;
        }
        Logger.d(LOG_TAG, "After switchRequestedToCurrentVideo\n" + debugDescription());
    }

    /**
     * Requires a current video; it stays current while a copy becomes the requested video.
     */
    public void saveCurrentToRequestedVideo() {
        synchronized (this) {
            requestedVideoInfo = currentVideoInfo.copy();
            requestedVideoPosition = currentVideoPosition;
            requestedVideoShouldNotAutoPlay = false;
        }
        Logger.d(LOG_TAG, "After saveCurrentToRequestedVideo\n" + debugDescription());
    }

    /**
     * The cast-icon slot is left as it is.
     */
    public void clearRequestedAndCurrentVideo() {
        clearCurrentVideo();
        synchronized (this) {
            requestedVideoInfo = null;
            requestedVideoPosition = 0;
            requestedVideoShouldNotAutoPlay = false;
        }
        Logger.d(LOG_TAG, "After clearRequestedAndCurrentVideo\n" + debugDescription());
    }

    /**
     * Only replaces the reference; it neither registers nor removes this model as a sync receiver.
     */
    @VisibleForTesting
    public void setCurrentDevice(DeviceInstance currentDevice) {
        synchronized (this) {
            connectedDevice = currentDevice;
        }
    }

    ///////////////////////////////
    // Utility and debug methods //
    ///////////////////////////////
    public final DeviceInstance getCurrentDevice() {

        // The reference is read under the lock, and callers then use it outside the lock.
        DeviceInstance deviceInstance;
        synchronized (this) {
            deviceInstance = connectedDevice;
        }

        return deviceInstance;
    }

    /**
     * The fetched result goes to the current video and to the requested video, each only if its
     * GUID still matches when the callback runs. The current entry keeps its position, since -1 is
     * passed.
     */
    public void fetchVideoInfo(final String videoGUID) {
        VideoInfo videoInfo = new VideoInfo();
        videoInfo.fetchVideoInfoForGUID(videoGUID, new ICommandCallback<VideoInfo>() {
            @Override
            public void onSuccess(VideoInfo fetchedVideoInfo) {
                VideoInfo currentVideoInfo = getCurrentVideo();
                if (currentVideoInfo != null && currentVideoInfo.getGUID().equals(fetchedVideoInfo.getGUID())) {
                    // The fetched object is updated from the current entry before being stored as
                    // a copy.
                    fetchedVideoInfo.updateMetaData(currentVideoInfo);
                    setCurrentVideoInfo(fetchedVideoInfo, -1);
                    Logger.d(LOG_TAG, "Fetched current video info\n" + debugDescription());
                    // Tells listeners that fuller info for the playing video is available.
                    notifyCurrentVideoInfoUpdated();
                }

                // Also update requested info if there is one
                VideoInfo requestedVideoInfo = getRequestedVideo();
                if (requestedVideoInfo != null && requestedVideoInfo.getGUID().equals(fetchedVideoInfo.getGUID())) {
                    // Stores the fetched object itself rather than a copy; the requested position
                    // and flag stay the same.
                    setRequestedVideoInfo(fetchedVideoInfo);
                    Logger.d(LOG_TAG, "Fetched requested video info\n" + debugDescription());

                }
            }

            @Override
            public void onFailure(BelsarioError belsarioError) {
                Logger.d(LOG_TAG, String.format("[%s] Failed to fetch videoInfo  %s", videoGUID, belsarioError.getMessage()));
                // Send notification if we failed to get a full video info for the current video
                VideoInfo currentVideoInfo = getCurrentVideo();
                if (currentVideoInfo != null && currentVideoInfo.getGUID().equals(videoGUID)) {
                    // The broadcast is also sent on failure, so listeners hear back even when only
                    // placeholder info is available.
                    notifyCurrentVideoInfoUpdated();
                }
            }
        });
    }

    public final void notifyCurrentVideoInfoUpdated() {

        // The intent has no extras; receivers read getCurrentVideo for the data.
        Intent intent = new Intent("tv.belsario.action.CURRENT_VIDEO_INFO_UPDATED");

        // send local broadcast
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(BelsarioContext.getInstance().getApplicationContext());
        // Local broadcasts are delivered only inside this application's process.
        manager.sendBroadcast(intent);

    }

    public final void setRequestedVideoInfo(VideoInfo videoInfo) {
        synchronized(this) {
            this.requestedVideoInfo = videoInfo;
        }
    }

    /**
     * Logged after each state change to show all slots, positions and the autoplay flag together.
     */
    public final String debugDescription() {
        StringBuilder sb = new StringBuilder();
        sb.append("\n------------------------------------\n");
        sb.append("Current Video Model\n");
        sb.append("------------------------------------\n");
        sb.append("CurrentVideoInfo               = " + getCurrentVideo()).append("\n");
        sb.append("CurrentVideoPosition           = " + getCurrentVideoPosition()).append("\n");
        sb.append("RequestedCastIconVideoInfo     = " + getRequestedCastIconVideo()).append("\n");
        sb.append("RequestedCastIconVideoPosition = " + requestedCastIconPosition).append("\n");
        sb.append("RequestedVideoInfo             = " + getRequestedVideo()).append("\n");
        sb.append("RequestedVideoPosition         = " + getRequestedVideoPosition()).append("\n");
        sb.append("RequestedVideoAutoPlay         = " + !requestedVideoShouldNotAutoPlay).append("\n");
        sb.append("------------------------------------\n");
        return sb.toString();
    }

    // Unit Testing

    public void test_setStartVideoTransaction(StartVideoTransaction _startVideoTransaction) {
        // Replaces the transaction that later start calls run.
        startVideoTransaction = _startVideoTransaction;
    }

    /**
     * Sets a placeholder current video with the GUID, then loads it by GUID. The fetch callback only applies info whose
     * GUID matches the current video.
     */
    public void test_setCurrentVideoByGUID(String guid) {
        synchronized (this) {
            // The placeholder has only the GUID (no title or image, not live), and its position
            // starts at 0.
            currentVideoInfo = new VideoInfo(guid, null, null, false);
            currentVideoPosition = 0;
        }
        fetchVideoInfo(guid);
    }
}
