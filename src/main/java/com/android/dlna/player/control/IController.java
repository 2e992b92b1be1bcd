/*
 * Declares the controls a caller uses on one DLNA renderer and the two callback types they answer
 * through: an IResult for the outcome of each call, and a single PlayerMonitor for events over the
 * course of playback.
 */
package com.android.dlna.player.control;

import org.cybergarage.upnp.Device;

/**
 * Playback control of a DLNA renderer. Each call reports through its IResult, and the player
 * events go to the PlayerMonitor.
 */
public interface IController {

    void setPlayMonitor(PlayerMonitor monitor);

    /**
     * Only play takes a Device; every later call takes none, so an implementation has to keep the
     * device chosen here for the calls that follow.
     */
    void play(Device device, String path, IResult result);

    void playUrl(String path, IResult result);

    void resume(IResult result);

    void getTransportState(IResult result);

    /**
     * The target is given in whole seconds, the same unit getPositionInfo reports back in the
     * module tests.
     */
    void seek(int targetPosTimeSeconds, IResult result);

    void getPositionInfo(IResult result);

    void getMediaDuration(IResult result);

    void setMute(boolean mute, IResult result);

    void getMute(IResult result);

    void setVolume(int volume, IResult result);

    void getVolume(IResult result);

    void pause(IResult result);

    void stop(IResult result);

    void next(IResult result);

    void previous(IResult result);

    interface PlayerMonitor {

        void onPreparing();

        void onGetMediaDuration(int time);

        void onMuteStatusChanged(boolean isMute);

        void onVolumeChanged(int volume);

        void onPlay();

        void onPause();

        void onStop();

        void onError(String error);

        void onProgressUpdated(int currentTime);

        void onSeekComplete();
    }

    interface IResult {

        void onSuccess(Object result);

        void onError(String error);
    }
}
