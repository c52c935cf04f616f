/*
 * Stops ringback if callActive is set, then plays a single non-looping sound chosen by soundType
 * through the manager's shared mediaPlayer, guarded by soundStopPending. On completion,
 * PlaybackCompletionListener posts a follow-up task. If setup fails, the flag and player are reset
 * and the listener is notified at once.
 */
package app.audio;

import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.ericssonlg.emc.R;
import com.melridex.snailphone.SnailPhoneEngine;

import java.io.IOException;

public final class StartCallExceptionSoundTask implements Runnable {

    /**
     * Picks the sound: 1 plays busy, 2 plays dnd, 3 plays end, and any other value plays timeout.
     */
    public final int soundType;

    public final AudioRouteManager manager;

    /**
     * Stored on the manager as exceptionSoundListener. It receives onCallExceptionSoundStopped if
     * the player cannot be set up.
     */
    public final CallExceptionSoundListener callback;

    public StartCallExceptionSoundTask(AudioRouteManager audioRouteManager, CallExceptionSoundListener audioRouteManager2, int i) {
        this.manager = audioRouteManager;
        this.callback = audioRouteManager2;
        this.soundType = i;
    }

    @Override
    public final void run() {
        AudioRouteManager audioRouteManager = manager;

        if (audioRouteManager.callActive) {
            audioRouteManager.callActive = false;
            audioRouteManager.context.engine.meControl(SnailPhoneEngine.MediaEngineControlType.AudioStopRingbackTone, 0, 0, null);
        }
        // While a sound is already pending, a run does nothing beyond stopping ringback.
        if (!audioRouteManager.soundStopPending) {
            audioRouteManager.soundStopPending = true;
            audioRouteManager.exceptionSoundListener = callback;
            // If a player already exists, for example one left by StartRingtoneTask, no new sound
            // starts but soundStopPending stays set.
            if (audioRouteManager.mediaPlayer == null) {
                audioRouteManager.mediaPlayer = new MediaPlayer();
                audioRouteManager.mediaPlayer.setOnCompletionListener(new PlaybackCompletionListener(this));
                int soundType = this.soundType;
                // Example: soundType 2 selects R.raw.call_dnd_sound, while 0 or 7 fall through to
                // R.raw.call_timeout_sound.
                int soundResId = soundType != 1
                        ? soundType != 2 ? soundType != 3 ? R.raw.call_timeout_sound : R.raw.call_end_sound : R.raw.call_dnd_sound
                        : R.raw.call_busy_sound;
                try {
                    audioRouteManager.mediaPlayer.setDataSource(audioRouteManager.context.context, Uri.parse("android.resource://" + audioRouteManager.context.context.getPackageName() + "/" + soundResId));
                } catch (Exception e) {
                    e.printStackTrace();
                    // The failure path clears the pending state so a later run can try again. The
                    // listener is called once and then cleared.
                    audioRouteManager.soundStopPending = false;
                    audioRouteManager.mediaPlayer = null;
                    if (audioRouteManager.exceptionSoundListener != null) {
                        audioRouteManager.exceptionSoundListener.onCallExceptionSoundStopped();
                        audioRouteManager.exceptionSoundListener = null;
                        return;
                    }
                    return;
                }
                // Stream type 0 is the voice-call stream in AudioManager.
                audioRouteManager.mediaPlayer.setAudioStreamType(0);
                try {
                    audioRouteManager.mediaPlayer.prepare();
                } catch (IOException e2) {
                    e2.printStackTrace();
                    audioRouteManager.soundStopPending = false;
                    audioRouteManager.mediaPlayer = null;
                    Log.e("SnailPhoneManager", ">> stopRingbackToneAndStartCallExceptionSound mMediaPlayer.prepare() try/catch  error");
                    if (audioRouteManager.exceptionSoundListener != null) {
                        audioRouteManager.exceptionSoundListener.onCallExceptionSoundStopped();
                        audioRouteManager.exceptionSoundListener = null;
                        return;
                    }
                    return;
                }
                Log.i("SnailPhoneManager", ">> stopRingbackToneAndStartCallExceptionSound mMediaPlayer.start()");
                audioRouteManager.mediaPlayer.start();
            }
        }
    }
}
