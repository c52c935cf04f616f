/*
 * When exception-sound playback completes, posts a CallSoundTask with argument 0 onto the
 * manager's handler rather than acting inside the MediaPlayer callback.
 */
package app.audio;

import android.media.MediaPlayer;

public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    public final StartCallExceptionSoundTask task;

    public PlaybackCompletionListener(StartCallExceptionSoundTask callExceptionSoundTask) {
        this.task = callExceptionSoundTask;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        AudioRouteManager manager = task.manager;
        manager.context.handler.post(new CallSoundTask(manager, 0));
    }
}
