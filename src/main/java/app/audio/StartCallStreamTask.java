/*
 * Starts the call media stream on an AudioRouteManager at most once per ready cycle. If the
 * capturer is not yet marked ready, it marks it and enables the speakerphone for an active call.
 * It then reapplies mode, route and mute, and tells the engine to run the call stream session.
 */
package app.audio;

import com.melridex.snailphone.SnailPhoneEngine;

public final class StartCallStreamTask implements Runnable {
    public final AudioRouteManager session;

    public StartCallStreamTask(AudioRouteManager audioRouteManager) {
        this.session = audioRouteManager;
    }

    @Override
    public final void run() {
        AudioRouteManager session = this.session;
        if (!session.capturerReady) {
            session.capturerReady = true;
            if (session.callActive) {
                session.postSpeakerphone(true);
            }
            AudioRouteManager.applyAudioMode(session);
            session.setRoute(session.audioRoute, false);
            session.setMicMuted(session.micMuted);
            session.context.engine.meControl(
                    SnailPhoneEngine.MediaEngineControlType.RunCallStreamSession, 0, 0, null);
        }
    }
}
