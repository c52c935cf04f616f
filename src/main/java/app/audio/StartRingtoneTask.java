/*
 * Starts a looping ringtone through the manager's shared mediaPlayer, once per audioActive cycle.
 * A player is created only when none exists, so a player left by another task means no ringtone
 * starts.
 */
package app.audio;

import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

public final class StartRingtoneTask implements Runnable {

    public final AudioRouteManager manager;

    public StartRingtoneTask(AudioRouteManager audioRouteManager) {
        this.manager = audioRouteManager;
    }

    @Override
    public final void run() {
        AudioRouteManager audioRouteManager = manager;
        // audioActive is set before setup. If setDataSource or prepare throws, the method just
        // returns with the flag still set and the unprepared player still assigned;
        // StopCallSoundTask releases it.
        if (!audioRouteManager.audioActive) {
            audioRouteManager.audioActive = true;
            if (audioRouteManager.mediaPlayer == null) {
                audioRouteManager.mediaPlayer = new MediaPlayer();
                try {
                    // Looping ringtone from the app's raw resources
                    audioRouteManager.mediaPlayer.setDataSource(audioRouteManager.context.context, Uri.parse("android.resource://" + audioRouteManager.context.context.getPackageName() + "/2131492890"));
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                // Stream type 0 is the voice-call stream, the same one the exception sound uses.
                audioRouteManager.mediaPlayer.setAudioStreamType(0);
                try {
                    audioRouteManager.mediaPlayer.prepare();
                } catch (IOException e2) {
                    e2.printStackTrace();
                    return;
                }
                audioRouteManager.mediaPlayer.setLooping(true);
                audioRouteManager.mediaPlayer.start();
            }
        }
    }
}
