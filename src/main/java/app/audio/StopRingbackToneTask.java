/*
 * Stops the engine ringback tone when callActive is set, clearing the flag first so repeated runs
 * do nothing.
 */
package app.audio;

import com.melridex.snailphone.SnailPhoneEngine;

public final class StopRingbackToneTask implements Runnable {

    public final AudioRouteManager manager;

    public final boolean restoreAudio;

    public StopRingbackToneTask(AudioRouteManager audioRouteManager, boolean restoreAudio) {
        this.manager = audioRouteManager;
        this.restoreAudio = restoreAudio;
    }

    @Override
    public final void run() {
        AudioRouteManager audioRouteManager = manager;
        if (audioRouteManager.callActive) {
            audioRouteManager.callActive = false;
            audioRouteManager.context.engine.meControl(SnailPhoneEngine.MediaEngineControlType.AudioStopRingbackTone, 0, 0, null);
            // With restoreAudio false, SCO is also stopped and speakerphone turned off. With true,
            // both are left as they are.
            if (!restoreAudio) {
                audioRouteManager.bluetoothController.stopSco();
                audioRouteManager.setSpeakerphone(false);
            }
        }
    }
}
