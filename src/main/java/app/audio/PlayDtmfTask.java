/*
 * Asks the engine to play DTMF twice with identical arguments, 300 ms apart, on whatever thread
 * runs the task.
 */
package app.audio;

import com.melridex.snailphone.SnailPhoneEngine;

public final class PlayDtmfTask implements Runnable {

    public final AudioRouteManager manager;

    public PlayDtmfTask(AudioRouteManager audioRouteManager) {
        this.manager = audioRouteManager;
    }

    @Override
    public final void run() {
        AudioRouteManager audioRouteManager2 = manager;
        audioRouteManager2.context.engine.meControl(SnailPhoneEngine.MediaEngineControlType.AudioPlayDTMF, 1, 0, null);
        try {
            // The sleep blocks the running thread. An interrupt only cuts the wait short, and the
            // second engine call still runs.
            Thread.sleep(300L);
        } catch (InterruptedException ignored) {
        }
        audioRouteManager2.context.engine.meControl(SnailPhoneEngine.MediaEngineControlType.AudioPlayDTMF, 1, 0, null);
    }
}
