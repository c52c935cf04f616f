/*
 * Stops the shared mediaPlayer, any Ringtone held by the manager, and the vibrator.
 */
package app.audio;

import android.media.MediaPlayer;
import android.media.Ringtone;

public final class StopCallSoundTask implements Runnable {

    public final AudioRouteManager mgr;

    public final boolean restoreAudio;

    public StopCallSoundTask(AudioRouteManager audioRouteManager, boolean restoreAudio) {
        this.mgr = audioRouteManager;
        this.restoreAudio = restoreAudio;
    }

    @Override
    public final void run() {
        AudioRouteManager audioRouteManager = mgr;
        MediaPlayer mediaPlayer = audioRouteManager.mediaPlayer;
        if (mediaPlayer != null) {
            // The player is stopped and released before its reference is dropped.
            mediaPlayer.stop();
            mediaPlayer.release();
            audioRouteManager.mediaPlayer = null;
            // SCO is stopped and speakerphone turned off only when restoreAudio is false and a
            // player was actually present.
            if (!restoreAudio) {
                audioRouteManager.bluetoothController.stopSco();
                audioRouteManager.setSpeakerphone(false);
            }
        }
        Ringtone ringtone = audioRouteManager.ringtone;
        if (ringtone != null) {
            ringtone.stop();
            audioRouteManager.ringtone = null;
        }
        // The vibrator is cancelled on every run, even when nothing was playing. Manager flags
        // such as audioActive and soundStopPending are left unchanged.
        audioRouteManager.vibrator.cancel();
    }
}
