package c;

import app.audio.SnailPhoneManager;

/**
 * Holds the engine manager for code that reaches it through SnailPhoneManager.iterationHelper.
 */
public final class ManagerHolder {
    public final SnailPhoneManager manager;

    public ManagerHolder(SnailPhoneManager manager) {
        this.manager = manager;
    }
}
