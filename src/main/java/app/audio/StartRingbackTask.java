/*
 * Starts the engine's local ringback tone, using the manager's ringbackTonePath, for a
 * StartRingbackToneTask that handed the start off to a new thread.
 */
package app.audio;

import com.melridex.snailphone.SnailPhoneEngine;

public final class StartRingbackTask implements Runnable {

    public final StartRingbackToneTask handler;

    public StartRingbackTask(StartRingbackToneTask handler) {
        this.handler = handler;
    }

    @Override
    public final void run() {
        // The wrapped target is the StartRingbackToneTask that scheduled this delayed start
        Object target = handler;
        // callActive is checked again on the new thread, so a ringback stopped in the meantime is
        // not restarted.
        if (((StartRingbackToneTask) target).manager.callActive) {
            ((StartRingbackToneTask) target).manager.context.engine.meControl(SnailPhoneEngine.MediaEngineControlType.AudioStartLocalRingbackTone, 0, 0, ((StartRingbackToneTask) target).manager.context.ringbackTonePath);
        }
    }
}
