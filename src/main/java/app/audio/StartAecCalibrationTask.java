/*
 * Starts AEC calibration when capturerReady is clear. It sets the flag, reapplies the audio mode,
 * routes audio to the earpiece with the mic unmuted, then asks the engine to calibrate using the
 * manager's tonePath. FinishAecCalibrationTask clears the flag.
 */
package app.audio;

import android.util.Log;

import com.melridex.snailphone.SnailPhoneEngine;

public final class StartAecCalibrationTask implements Runnable {

    public final AudioRouteManager mgr;

    public StartAecCalibrationTask(AudioRouteManager audioRouteManager) {
        this.mgr = audioRouteManager;
    }

    @Override
    public final void run() {
        AudioRouteManager audioRouteManager = mgr;
        if (!audioRouteManager.capturerReady) {
            audioRouteManager.capturerReady = true;
            // modeInitialized is reset before applyAudioMode runs, the same order
            // StartRingbackToneTask uses.
            audioRouteManager.modeInitialized = false;
            Log.i("SnailPhoneManager", ">> Current Audio Mode : " + audioRouteManager.audioManager.getMode());
            AudioRouteManager.applyAudioMode(audioRouteManager);
            audioRouteManager.setRoute(AudioRoute.EARPIECE, false);
            audioRouteManager.setMicMuted(false);
            SnailPhoneManager snailPhoneManager = audioRouteManager.context;
            snailPhoneManager.engine.meControl(SnailPhoneEngine.MediaEngineControlType.AudioStartAECCalibration, 0, 0, snailPhoneManager.tonePath);
        }
    }
}
