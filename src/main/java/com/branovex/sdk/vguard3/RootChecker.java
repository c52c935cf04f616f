/*
 * Runs a root check in two stages, the native engine check after the engine loads and then the
 * RTCheckService result, combined into one code. The synchronous path returns that code and
 * reports positive ones, while the listener path hands the engine output to a RootCheckRunner that
 * finishes asynchronously.
 */
package com.branovex.sdk.vguard3;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.branovex.sdk.vguard3.exception.InvalidFileException;
import com.branovex.sdk.vguard3.exception.RTCheckServiceNotRegisteredException;
import com.branovex.sdk.vguard3.listener.RootCheckListener;

/**
 * Root check: the native engine's device check ("flag,a,b,c,d,e", or '*' on error), combined with
 * the RTCheckService's own result through RootCheckUtil.parseScanCode (>0 rooted, 0 clean, <0 error).
 */
class RootChecker {

    public int checkRoot(Context context, FileManager fileManager, EngineController engine, String licenseKey, VGuard.RootScanOpt option) throws InvalidFileException, RTCheckServiceNotRegisteredException {
        String hash = runEngineCheck(context, fileManager, engine, licenseKey, option);
        int serviceResult = new RootCheckRunner(context, licenseKey, null).runSynchronousCheck();
        int code = RootCheckUtil.parseScanCode(hash, serviceResult);
        // Only a positive code, meaning rooted, is reported, so clean and error codes are returned
        // without a report.
        if (code > 0) {
            AsyncLogSender.submitRootDetectResult(licenseKey, context.getPackageName(), option, code);
        }
        return code;
    }

    public void checkRootWithListener(Context context, FileManager fileManager, EngineController engine, String licenseKey, VGuard.RootScanOpt option, RootCheckListener listener) throws InvalidFileException, RTCheckServiceNotRegisteredException {
        String hash = runEngineCheck(context, fileManager, engine, licenseKey, option);
        new RootCheckRunner(context, licenseKey, listener).runAsyncCheck(hash);
    }

    private String runEngineCheck(Context context, FileManager fileManager, EngineController engine, String licenseKey, VGuard.RootScanOpt option) throws InvalidFileException, RTCheckServiceNotRegisteredException {
        // The manifest check comes first, so a missing service fails before any engine files are
        // restored or loaded.
        if (RootCheckUtil.isServiceMissing(context)) {
            throw new RTCheckServiceNotRegisteredException("RTCheckService is not registered in AndroidManifest.xml");
        }
        // If restoring the root function fails, the short-circuit skips loadEngine and the
        // exception is thrown.
        if (!fileManager.restoreFunction(context, FileManager.FUNC_ROOT) || !fileManager.loadEngine(context)) {
            throw new InvalidFileException("VG3 Engine Load Failed");
        }
        return engine.getRootedCheck(context.getApplicationContext(), fileManager.getRootDir(context), licenseKey, option.ordinal());
    }

    /**
     * A code above zero counts as detected, and zero and negative error codes both report false.
     */
    public static void notifyRootResult(RootCheckListener listener, int code) {
        listener.onRootScanResult(code > 0, code);
    }
}
