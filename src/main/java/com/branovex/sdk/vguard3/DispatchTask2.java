/*
 * Wraps one of two deferred notifications in a Runnable so it can be run later. The constructor
 * that is called sets mode, and run() uses mode to route the stored strings and payload to either
 * EngineController.dispatchDetected or AsyncLogSender.dispatchMalwareDetectList.
 */
package com.branovex.sdk.vguard3;

import java.util.List;

public final class DispatchTask2 implements Runnable {
    /**
     * Holds an EngineController when mode is 0 and a List when mode is 1, so its real type depends
     * on mode.
     */
    public final Object payload;
    public final String firstArg;
    public final String secondArg;
    public final String thirdArg;
    /**
     * Only the constructors set this, to 0 or 1.
     */
    public final int mode;

    public DispatchTask2(EngineController host, String firstArg, String secondArg, String thirdArg) {
        mode = 0;
        payload = host;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
        this.thirdArg = thirdArg;
    }

    public DispatchTask2(String fileName, String folder, String version, List detectedFiles) {
        mode = 1;
        firstArg = fileName;
        secondArg = folder;
        thirdArg = version;
        payload = detectedFiles;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // This cast is valid only because mode 0 is set solely by the constructor that
                // stores an EngineController in payload.
                EngineController.dispatchDetected((EngineController) payload, firstArg, secondArg, thirdArg);
                return;
            }
            default: {
                AsyncLogSender.dispatchMalwareDetectList(firstArg, secondArg, thirdArg, (List) payload);
            }
        }
    }
}
