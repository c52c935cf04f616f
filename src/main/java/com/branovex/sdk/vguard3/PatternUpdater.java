/*
 * Runs a pattern update through one PatternUpdateManager and turns its integer result into a
 * VGuard.PatternUpdateResult, or passes a listener on for progress instead.
 */
package com.branovex.sdk.vguard3;

import android.content.Context;

import com.branovex.sdk.vguard3.exception.InvalidFileException;
import com.branovex.sdk.vguard3.listener.PatternUpdateStateListener;

/** Pattern update through PatternUpdateManager, its result codes turned into PatternUpdateResult. */
class PatternUpdater {
    private final PatternUpdateManager manager = new PatternUpdateManager();

    public VGuard.PatternUpdateResult updatePattern(Context context, FileManager fileManager, String sdkVersion, String licenseKey) throws InvalidFileException {
        int result = manager.update(context, fileManager, sdkVersion, licenseKey);
        // LATEST_VERSION is checked first, and any code other than it or UPDATE_SUCCESS, failures
        // included, maps to FAIL.
        if (result == PatternUpdateManager.LATEST_VERSION) {
            return VGuard.PatternUpdateResult.LAST_VERSION;
        }
        return result == PatternUpdateManager.UPDATE_SUCCESS ? VGuard.PatternUpdateResult.SUCC : VGuard.PatternUpdateResult.FAIL;
    }

    /**
     * The outcome reaches the caller only through the listener's callbacks, since nothing is
     * returned here.
     */
    public void updatePatternWithListener(Context context, FileManager fileManager, String sdkVersion, String licenseKey, PatternUpdateStateListener listener) throws InvalidFileException {
        manager.updateWithListener(context, fileManager, sdkVersion, licenseKey, listener);
    }
}
