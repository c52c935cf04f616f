/*
 * Defers one EngineController callback that takes an int. Mode 0 calls dispatchError, and any
 * other mode calls dispatchStarted.
 */
package com.branovex.sdk.vguard3;

public final class EngineTask implements Runnable {
    public final EngineController engine;
    public final int value;
    public final int mode;

    public EngineTask(EngineController engine, int value, int mode) {
        this.mode = mode;
        this.engine = engine;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                EngineController.dispatchError(engine, value);
                return;
            }
            // Any mode other than 0, including negative values, reaches this branch.
            default: {
                EngineController.dispatchStarted(engine, value);
                return;
            }
        }
    }
}
