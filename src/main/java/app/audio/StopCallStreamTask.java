/*
 * Undoes StartCallStreamTask. Only while the capturer is marked ready, it clears the flag, tells
 * the engine to stop the call stream session, ends Bluetooth SCO and turns the speakerphone off.
 */
package app.audio;

import com.melridex.snailphone.SnailPhoneEngine;

public final class StopCallStreamTask implements Runnable {
    public final AudioRouteManager session;

    public StopCallStreamTask(AudioRouteManager audioRouteManager) {
        this.session = audioRouteManager;
    }

    @Override
    public final void run() {
        AudioRouteManager session = this.session;
        if (session.capturerReady) {
            session.capturerReady = false;
            session.context.engine.meControl(
                    SnailPhoneEngine.MediaEngineControlType.StopCallStreamSession, 0, 0, null);
            session.bluetoothController.stopSco();
            session.setSpeakerphone(false);
        }
    }
}
