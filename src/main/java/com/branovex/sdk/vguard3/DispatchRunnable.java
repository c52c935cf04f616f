/*
 * Holds a target object and an opcode so that one Runnable type can forward to one of several
 * static handlers when it runs. Opcodes 0 to 4 go to EngineController handlers, and every other
 * value goes to PatternUpdateCallback.runInitialize.
 */
package com.branovex.sdk.vguard3;

/**
 * opcode 값에 따라 대상 객체의 해당 처리를 실행하는 Runnable.
 */
public final class DispatchRunnable implements Runnable {
    public final int opcode;
    public final Object target;

    public DispatchRunnable(Object target, int opcode) {
        this.opcode = opcode;
        this.target = target;
    }

    @Override
    public final void run() {
        int opcode = this.opcode;
        Object target = this.target;
        // The target is cast to match the opcode. If an EngineController opcode gets another
        // object type, or the default branch gets a non-PatternUpdateCallback, run() throws
        // ClassCastException.
        switch (opcode) {
            case 0:
                EngineController.dispatchCanceled((EngineController) target);
                return;
            case 1:
                EngineController.dispatchScanFinished((EngineController) target);
                return;
            case 2:
                EngineController.dispatchPaused((EngineController) target);
                return;
            case 3:
                EngineController.dispatchFinished((EngineController) target);
                return;
            case 4:
                EngineController.dispatchResumed((EngineController) target);
                return;
            default:
                PatternUpdateCallback.runInitialize((PatternUpdateCallback) target);
                return;
        }
    }
}
