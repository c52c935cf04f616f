/*
 * Begins ringback once per callActive cycle: it sets the flag, resets modeInitialized, applies the
 * audio mode, then picks how to start the tone. StopRingbackToneTask and
 * StartCallExceptionSoundTask clear callActive.
 */
package app.audio;

import android.util.Log;

import com.melridex.snailphone.SnailPhoneEngine;

public final class StartRingbackToneTask implements Runnable {

    public final AudioRouteManager manager;

    /**
     * When true, the direct path still sets the route but does not ask the engine for the local
     * ringback tone.
     */
    public final boolean playLocalTone;

    public StartRingbackToneTask(AudioRouteManager audioRouteManager, boolean playLocalTone) {
        this.manager = audioRouteManager;
        this.playLocalTone = playLocalTone;
    }

    @Override
    public final void run() {
        AudioRouteManager audioRouteManager = manager;
        if (!audioRouteManager.callActive) {
            audioRouteManager.callActive = true;
            audioRouteManager.modeInitialized = false;
            String audiomanager = ">> Current Audio Mode : ";
            Log.i("SnailPhoneManager", audiomanager + audioRouteManager.audioManager.getMode());
            AudioRouteManager.applyAudioMode(audioRouteManager);
            // With the earpiece selected and a Bluetooth route available, setRoute is skipped and
            // StartRingbackTask starts the tone without consulting playLocalTone.
            if (audioRouteManager.audioRoute == AudioRoute.EARPIECE && audioRouteManager.bluetoothController.isAudioRouteAvailable()) {
                // Start the ringback tone from a separate thread
                new Thread(new StartRingbackTask(this)).start();
            } else {
                // Reapplies the current route, passing false, before any tone plays.
                audioRouteManager.setRoute(audioRouteManager.audioRoute, false);
                if (!playLocalTone) {
                    SnailPhoneManager snailPhoneManager = audioRouteManager.context;
                    snailPhoneManager.engine.meControl(SnailPhoneEngine.MediaEngineControlType.AudioStartLocalRingbackTone, 0, 0, snailPhoneManager.ringbackTonePath);
                }
            }
        }
    }
}
