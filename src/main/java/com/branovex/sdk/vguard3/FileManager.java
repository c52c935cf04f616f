/*
 * Resolves the app's data directory and derives four subdirectory paths under it, then copies the
 * files accepted by fileFilter between that base directory and the subdirectories, checking each
 * copy with patternStore.verifyEngine. When a copy fails, it falls back to a restore step that
 * first asks patternStore.isEngineReady. It also reads the pattern file from the base directory,
 * decrypts and checks it through XCrypt, and returns its version. It loads the native engine at
 * most once through engineState. The path fields are shared state set by initPaths, which every
 * synchronized file method calls before using them; loadEngine does not call it.
 */
package com.branovex.sdk.vguard3;

import android.content.Context;

import com.branovex.sdk.vguard3.exception.InvalidFileException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Manages application-internal VG3 runtime files and the native engine lifecycle.
 */
class FileManager {
    /**
     * FUNC_* values pick the subdirectory that restoreFunction refreshes; any other value is
     * rejected.
     */
    public static final int FUNC_ROOT = 1;
    public static final int FUNC_MLSC = 2;
    public static final int FUNC_RMC = 3;
    public static final int FUNC_UPDT = 4;
    /**
     * Return codes of ensureUpdateFiles.
     */
    public static final int RESULT_COPIED = 0x00;
    public static final int RESULT_EXISTS = 0x01;

    private static final String LOG_PREFIX = "[VG3-SDK][FMNG] ";

    /**
     * Passed to listFiles in copyDirectory, so only entries this filter accepts are copied.
     */
    private final FilenameFilter fileFilter = new FileNameFilter();
    private final PackageFileManager patternStore = new PackageFileManager();
    private final EngineLoader engineState = new EngineLoader();

    private String basePath;
    private String rootDir;
    private String updateDir;
    private String mlscDir;
    private String rmcDir;

    public FileManager() {}

    /**
     * The match is a case-insensitive prefix test and ignores dir, e.g. "DexaCore.bin" matches but
     * "mydexa" does not.
     */
    private static boolean isDexaFile(File dir, String name) {
        return name.toLowerCase().startsWith("dexa");
    }

    public static boolean acceptDexaFile(File dir, String name) {
        return isDexaFile(dir, name);
    }

    /**
     * Copies the update directory's files into the base path. If that copy and its verification
     * succeed the result is RESULT_EXISTS; otherwise restore runs from base into the update
     * directory, and RESULT_COPIED is returned whether or not that restore succeeded.
     */
    public synchronized int ensureUpdateFiles(Context context) {
        initPaths(context);

        if (copyDirectory(updateDir, basePath))
            return RESULT_EXISTS;

        restoreDirectory(context, basePath, updateDir);
        return RESULT_COPIED;
    }

    public synchronized String loadPatterns(Context context) throws InvalidFileException {
        initPaths(context);

        // A null destination makes restoreDirectory run only the readiness check, so a failure
        // here throws instead of copying.
        if (!patternStore.verifyEngine(basePath)) {
            if (!restoreDirectory(context, basePath, null))
                throw new InvalidFileException("VG3 PatternFile Restore Failed");
        }

        // Null when the pattern file is missing, fails decryption or fails its hash check.
        return readPatternFile();
    }

    public synchronized boolean loadEngine(Context context) {
        // A later call returns true without reloading, even with a null context.
        if (engineState.isLoaded()) {
            System.out.println(LOG_PREFIX + "Engine is Already Loaded");
            return true;
        }

        if (context == null) {
            return false;
        }

        System.out.println(LOG_PREFIX + "Start to Engine Loading");

        String defaultEngine = engineState.prepareEnginePath(context);
        String targetEngine = patternStore.resolveEnginePath(context, defaultEngine);
        // Short-circuits, so a null path never reaches engineState.loadEngine.
        return targetEngine != null && engineState.loadEngine(targetEngine);
    }

    private void initPaths(Context context) {
        // basePath is resolved once and cached, but the subpaths are rebuilt from it on every
        // call, e.g. "<base>/vg3root".
        if (basePath == null || basePath.isEmpty()) {
            basePath = CommUtil.getDataDir(context);
        }

        rootDir = basePath + File.separator + "vg3root";
        updateDir = basePath + File.separator + "vg3updt";
        mlscDir = basePath + File.separator + "vg3mlsc";
        rmcDir = basePath + File.separator + "vg3rmc";
    }

    /**
     * Returns the vg3root directory path.
     */
    public String getRootDir(Context context) {
        // Before initPaths has run, the path is recomputed from the data directory each time and
        // not cached.
        return rootDir != null ? rootDir : CommUtil.getDataDir(context) + File.separator + "vg3root";
    }

    /**
     * Returns the vg3updt directory path.
     */
    public String getUpdateDir(Context context) {
        return updateDir != null ? updateDir : CommUtil.getDataDir(context) + File.separator + "vg3updt";
    }

    /**
     * Returns the vg3mlsc directory path.
     */
    public String getMlscDir(Context context) {
        return mlscDir != null ? mlscDir : CommUtil.getDataDir(context) + File.separator + "vg3mlsc";
    }

    /**
     * Returns the vg3rmc directory path.
     */
    public String getRmcDir(Context context) {
        return rmcDir != null ? rmcDir : CommUtil.getDataDir(context) + File.separator + "vg3rmc";
    }

    /**
     * A valid option first copies base into the matching subdirectory. Only if that fails does
     * restore run, which checks readiness and copies again. The result is true when either attempt
     * succeeds.
     */
    public synchronized boolean restoreFunction(Context context, int funcOpt) {
        initPaths(context);
        if (funcOpt == FUNC_ROOT) {
            if (!copyDirectory(basePath, rootDir) && !restoreDirectory(context, basePath, rootDir))
                return false;
        } else if (funcOpt == FUNC_MLSC) {
            if (!copyDirectory(basePath, mlscDir) && !restoreDirectory(context, basePath, mlscDir))
                return false;
        } else if (funcOpt == FUNC_RMC) {
            if (!copyDirectory(basePath, rmcDir) && !restoreDirectory(context, basePath, rmcDir))
                return false;
        } else if (funcOpt == FUNC_UPDT) {
            if (!copyDirectory(basePath, updateDir) && !restoreDirectory(context, basePath, updateDir))
                return false;
        } else {
            System.out.println(LOG_PREFIX + "funcOpt is invalid :[" + funcOpt + "]");
            return false;
        }
        return true;
    }

    private String readPatternFile() {
        String encryptedPatternInfo = PatternFileLoader.readPatternFile(basePath);
        if (encryptedPatternInfo == null) {
            return null;
        }
        String decryptedPatternInfo = XCrypt.decryptVerified(encryptedPatternInfo);
        if (decryptedPatternInfo == null) {
            return null;
        }
        return PatternFileLoader.getVersion(decryptedPatternInfo);

    }

    private boolean restoreDirectory(Context context, String srcDir, String dstDir) {
        if (!patternStore.isEngineReady(context, srcDir)) {
            return false;
        }
        return dstDir == null || copyDirectory(srcDir, dstDir);
    }

    /**
     * mkdir creates only the last path level, so dst's parent must already exist. Copying stops at
     * the first failed file, and files copied before it stay in place. With an empty source
     * nothing is copied and verifyEngine alone decides the result.
     */
    private boolean copyDirectory(String src, String dst) {
        File srcDir = new File(src);
        File dstDir = new File(dst);

        if (!dstDir.exists()) {
            if (!dstDir.mkdir()) {
                return false;
            }
        }

        File[] oFile = srcDir.listFiles(fileFilter);
        // listFiles yields null when src is missing or is not a directory.
        if (oFile == null) {
            return false;
        }

        boolean isError = false;
        for (File file : oFile) {
            if (!copyFile(file, new File(dst, file.getName()))) {
                isError = true;
                break;
            }
        }

        if (!isError) {
            return patternStore.verifyEngine(dst);
        } else {
            // isError is true on this branch, so the result is false.
            return !isError;
        }
    }

    /**
     * Overwrites out through file channels with a 64 KiB direct buffer; any IOException is logged
     * and gives false.
     */
    private boolean copyFile(File in, File out) {
        try {
            try (FileInputStream inStream = new FileInputStream(in);
                 FileOutputStream outStream = new FileOutputStream(out);
                 FileChannel inChannel = inStream.getChannel();
                 FileChannel outChannel = outStream.getChannel()) {
                ByteBuffer b = ByteBuffer.allocateDirect(1024 * 64);

                // flip turns the filled buffer into a readable region for write. The inner loop
                // repeats because one write may drain only part of it, and clear resets the buffer
                // for the next read.
                while (inChannel.read(b) != -1) {
                    ((Buffer) b).flip();

                    while (b.hasRemaining()) {
                        outChannel.write(b);
                    }

                    ((Buffer) b).clear();
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
