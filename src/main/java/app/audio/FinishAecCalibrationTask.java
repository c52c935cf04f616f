/*
 * Ends the AEC calibration that StartAecCalibrationTask began. The manager's capturerReady flag
 * guards it, so it acts at most once per start.
 */
package app.audio;

import com.melridex.snailphone.SnailPhoneEngine;

public final class FinishAecCalibrationTask implements Runnable {

    public final AudioRouteManager mgr;

    public FinishAecCalibrationTask(AudioRouteManager audioRouteManager) {
        this.mgr = audioRouteManager;
    }

    @Override
    public final void run() {
        AudioRouteManager audioRouteManager = mgr;
        if (audioRouteManager.capturerReady) {
            // The flag is cleared before the engine call, so a second run finds it false and does
            // nothing. SCO is then stopped and speakerphone turned off.
            audioRouteManager.capturerReady = false;
            audioRouteManager.context.engine.meControl(SnailPhoneEngine.MediaEngineControlType.AudioFinishAECCalibration, 0, 0, null);
            audioRouteManager.bluetoothController.stopSco();
            audioRouteManager.setSpeakerphone(false);
        }
    }
}
