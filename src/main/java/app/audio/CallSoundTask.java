/*
 * Runs one call-sound or audio-route action on a shared AudioRouteManager, chosen by the integer
 * type given at construction. All cases read or write the manager's own fields (mediaPlayer,
 * ringtone, vibrator and several flags), so tasks posted for the same manager act on one player
 * and one ringtone. Type 5 starts ringing and vibration, and the default case stops them. Types 0
 * and 3 release the player, each behind its own flag, and types 1 and 4 reapply routing. The flags
 * make repeated stop tasks harmless, because the first one clears the flag.
 */
package app.audio;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;

import java.io.IOException;

public final class CallSoundTask implements Runnable {
    /**
     * Picks the action in run: 0 to 5 have their own cases, and any other value stops ringing and
     * vibration.
     */
    public final int type;
    public final AudioRouteManager session;

    public CallSoundTask(AudioRouteManager session, int type) {
        this.type = type;
        this.session = session;
    }

    @Override
    public final void run() {
        int type = this.type;
        AudioRouteManager session = this.session;
        switch(type) {
            case 0: {
                // Runs only once per pending stop: the flag is cleared first, so a second type 0
                // task finds it false and does nothing.
                if (session.soundStopPending) {
                    session.soundStopPending = false;
                    // Releasing and nulling the player also makes a ringing thread from case 5
                    // skip its start, because that thread compares session.mediaPlayer with the
                    // player it captured.
                    if (session.mediaPlayer != null) {
                        Log.i("SnailPhoneManager", ">> stopCallExceptionSound mMediaPlayer.stop()");
                        session.mediaPlayer.stop();
                        session.mediaPlayer.release();
                        session.mediaPlayer = null;
                    }
                    // After the exception sound is gone, Bluetooth SCO is ended and the
                    // speakerphone is turned off.
                    session.bluetoothController.stopSco();
                    session.setSpeakerphone(false);
                    // The listener is cleared after it is notified, so onCallExceptionSoundStopped
                    // fires at most once per registration.
                    if (session.exceptionSoundListener != null) {
                        session.exceptionSoundListener.onCallExceptionSoundStopped();
                        session.exceptionSoundListener = null;
                    }
                }
                break;
            }
            case 1: {
                // Reapplies the stored audio mode, route and mic mute state in the same order
                // StartCallStreamTask uses before it starts the stream.
                AudioRouteManager.applyAudioMode(session);
                session.setRoute(session.audioRoute, false);
                session.setMicMuted(session.micMuted);
                break;
            }
            case 2: {
                boolean capturerReady = session.capturerReady;
                break;
            }
            case 3: {
                // The audioActive flag is cleared first, so only the first type 3 task after it
                // was set stops and releases the player.
                if (session.audioActive) {
                    session.audioActive = false;
                    if (session.mediaPlayer != null) {
                        session.mediaPlayer.stop();
                        session.mediaPlayer.release();
                        session.mediaPlayer = null;
                    }
                }
                break;
            }
            case 4: {
                session.applyRoute(session.audioRoute);
                break;
            }
            case 5: {
                // The ringer mode decides both parts below. The log maps 1 to VIBRATE and 2 to
                // NORMAL, and sound plays only in mode 2.
                int mode = session.audioManager.getRingerMode();
                SnailPhoneManager manager = session.context;
                boolean isCallSoundUsed =
                        manager.config.getAppSettingsParser().getBoolean("call", "sound.b");
                boolean isCallVibrationUsed =
                        manager.config.getAppSettingsParser().getBoolean("call", "vibration.b");
                session.modeInitialized = false;
                AudioManager audioManager = session.audioManager;
                Log.i("SnailPhoneManager",
                      ">> Current Audio Mode : " + audioManager.getMode() + " ringerMode = " +
                              mode);
                // No second player is made while one exists, so repeated ring requests do not
                // stack players; the vibration block below still runs either way.
                if (isCallSoundUsed && mode == 2) {
                    if (session.mediaPlayer == null) {
                        boolean isBtavailable =
                                session.bluetoothController.isAudioRouteAvailable();
                        audioManager.setMode(1);
                        session.mediaPlayer = new MediaPlayer();
                        try {
                            // bell_sound defaults to "2". "0" picks the system default ringtone,
                            // and any other number N loads raw resource bellN; for example, "2"
                            // gives bell2, turned into an android.resource URI from the package
                            // name and the resource id.
                            String bellSound = manager.config
                                    .getAppSettingsParser()
                                    .getString("call", "bell_sound",
                                               "2");
                            if (Integer.valueOf(bellSound) == 0) {
                                Uri ringtoneUri = RingtoneManager.getDefaultUri(1);
                                // In this branch the new player gets no data source, and playback
                                // goes through session.ringtone instead.
                                session.ringtone = RingtoneManager.getRingtone(
                                        manager.context, ringtoneUri);
                            } else {
                                String resName = "bell" + Integer.valueOf(bellSound);
                                int selectedRingToneID =
                                        manager.context
                                                .getResources()
                                                .getIdentifier(
                                                        resName, "raw",
                                                        manager
                                                                .context
                                                                .getPackageName());
                                Uri selectedUri = Uri.parse(
                                        "android.resource://" +
                                                manager.context.getPackageName() + "/" +
                                                selectedRingToneID);
                                session.mediaPlayer.setDataSource(manager.context, selectedUri);
                                session.ringtone = null;
                            }
                        } catch (Exception e_1) {
                            e_1.printStackTrace();
                            break;
                        }
                        // Only the MediaPlayer path needs preparing; a Ringtone is played
                        // directly.
                        if (session.ringtone == null) {
                            session.mediaPlayer.setAudioStreamType(2);
                            try {
                                // prepare runs synchronously. An IOException leaves the case
                                // early, like the error above, and skips vibration.
                                session.mediaPlayer.prepare();
                            } catch (IOException err_1) {
                                err_1.printStackTrace();
                                break;
                            }
                            // Looping keeps the bell repeating until the default case or case 3
                            // stops it.
                            session.mediaPlayer.setLooping(true);
                        }
                        // When a Bluetooth route is available, routing and start move to a new
                        // thread, so the time applyRoute takes is spent off this task's thread.
                        if (isBtavailable) {
                            // The player and ringtone are captured so the thread can tell whether
                            // they were replaced or released in the meantime.
                            final MediaPlayer player = session.mediaPlayer;
                            final Ringtone ringtone = session.ringtone;
                            new Thread(() -> {
                                session.applyRoute(session.audioRoute);
                                // If a stop case nulled or replaced the player while the route was
                                // being applied, this ringing is abandoned.
                                if (session.mediaPlayer != player) {
                                    return;
                                }
                                try {
                                    if (ringtone == null) {
                                        player.start();
                                    } else {
                                        ringtone.play();
                                    }
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                }
                            }).start();
                        } else if (session.ringtone == null) {
                            session.mediaPlayer.start();
                        } else {
                            session.ringtone.play();
                        }
                    }
                }
                // The system vibrate_when_ringing setting, read with a default of 0, matters only
                // in ringer mode 2.
                int systemIsCallVibrationUsed =
                        Settings.System.getInt(manager.context.getContentResolver(),
                                               "vibrate_when_ringing",
                                               0);
                Log.i("SnailPhoneManager",
                      "isCallVibrationUsedFromSettings >>>>>>>>>>>>>>>>>> " +
                              systemIsCallVibrationUsed);
                Log.i("SnailPhoneManager",
                      " >>>> ringerMode =  " +
                              (mode == 1 ? "VIBRATE"
                                         : mode == 2 ? "NORMAL"
                                                     : "SILENCE") +
                              " >>>> isCallVibrationUsed = " + isCallVibrationUsed);
                // Because && binds tighter than ||, this vibrates in mode 1, or in mode 2 when the
                // system setting is 1, and only when the app's vibration.b is on. Any other ringer
                // mode never vibrates here.
                if (isCallVibrationUsed &&
                        (mode == 1 || mode == 2 && systemIsCallVibrationUsed == 1)) {
                    // The pattern is 0 ms off, 1000 ms on, then 1000 ms off. Repeat index 1 loops
                    // from the on step, giving one second on and one second off until cancel.
                    long[] pattern = new long[]{0, 1000, 1000};
                    int apilevel = Build.VERSION.SDK_INT;
                    Vibrator vibrator = session.vibrator;
                    // VibrationEffect exists from API 26; older releases use the long[] overload
                    // with the same pattern and repeat index.
                    if (apilevel >= 26) {
                        vibrator.vibrate(android.os.VibrationEffect.createWaveform(pattern, 1));
                    } else {
                        vibrator.vibrate(pattern, 1);
                    }
                }
                break;
            }
            default: {
                // Stops whichever source case 5 started. The player is stopped but kept in
                // session.mediaPlayer, and vibration is cancelled in both branches.
                if (session.ringtone == null) {
                    if (session.mediaPlayer != null) {
                        session.mediaPlayer.stop();
                    }
                } else {
                    session.ringtone.stop();
                }
                session.vibrator.cancel();
            }
        }
    }
}
