/*
 * Declares the calls a device controller answers for playback, text tracks and volume; each
 * playback call names the VideoInfo it acts on, and volume changes reach listeners added through
 * addVolumeStatusListener.
 */
package tv.belsario.model.controllers.devices.base;

import java.util.List;

import tv.belsario.api.VideoTrackInfo;
import tv.belsario.api.session.VideoTrackStatus;
import tv.belsario.core.VideoInfo;

/**
 * Playing video on the device, its text tracks and its volume.
 */
public interface IVideoController {

    void start(VideoInfo videoInfo);

    void start(VideoInfo videoInfo, long positionMillis);

    void stop(VideoInfo videoInfo, String reason);

    void play(VideoInfo videoInfo);

    void pause(VideoInfo videoInfo);

    void seek(VideoInfo videoInfo, long positionMillis);

    boolean isVideoPlaying();

    /**
     * DeviceControllerType sets this capability for every type with a sync connection extension,
     * and only CHROMECAST also sets volume control.
     */
    boolean supportsClosedCaptions();

    void setActiveTracks(VideoInfo videoInfo, List<VideoTrackInfo> trackInfoList);

    VideoTrackStatus getTrackStatus();

    boolean supportsVolumeControl();

    float getVolume();

    boolean isMute();

    void setVolume(float volume);

    void setMute(boolean mute);

    void addVolumeStatusListener(IVolumeStatusListener volumeStatusListener);

    void removeVolumeStatusListener(IVolumeStatusListener volumeStatusListener);
}
