/*
 * Timer task that runs one engine iteration on the host's engine each time the timer fires.
 */
package app.audio;

import java.util.TimerTask;

public final class EngineIterateTask extends TimerTask {

    public final SnailPhoneManager host;

    public EngineIterateTask(SnailPhoneManager host) {
        this.host = host;
    }

    @Override
    public void run() {
        host.engine.iterateProc();
    }
}
