/*
 * Creates one instance of each component and forwards every public call to one of them; the
 * methods add no logic of their own. The same FileManager is passed as local storage to the
 * scanners, the root checker and the pattern updater. One EngineController is shared by the
 * malware scanner, the remote app scanner and the root checker, and it also supplies the engine
 * version.
 */
package com.branovex.sdk.vguard3;

import android.content.Context;

import com.branovex.sdk.vguard3.data.DetectInfo;
import com.branovex.sdk.vguard3.data.RemoteAppInfo;
import com.branovex.sdk.vguard3.exception.InvalidFileException;
import com.branovex.sdk.vguard3.exception.RTCheckServiceNotRegisteredException;
import com.branovex.sdk.vguard3.listener.PatternUpdateStateListener;
import com.branovex.sdk.vguard3.listener.RootCheckListener;
import com.branovex.sdk.vguard3.listener.ScanStateListener;

import java.util.List;

class VGuardFacade {
    private final EngineController engineController;
    /**
     * Passed as the FileManager to every scan, update and pattern-version call, so all of them
     * work on the same local files.
     */
    private final FileManager localStore;
    private final RootChecker rootScanner;
    private final PatternUpdater patternUpdater;
    private final RemoteAppScanner appInfoScanner;
    private final MalwareScanner malwareScanner;

    public VGuardFacade() {
        engineController = new EngineController();
        localStore = new FileManager();
        rootScanner = new RootChecker();
        patternUpdater = new PatternUpdater();
        // Both scanners receive the EngineController created above, so engineController must be
        // assigned before this line.
        malwareScanner = new MalwareScanner(engineController);
        appInfoScanner = new RemoteAppScanner(engineController);
    }

    private EngineController getEngineController() {
        return engineController;
    }

    public List<DetectInfo> scanMalware(Context context, VGuard.MalwareScanOpt option) throws InvalidFileException {
        return malwareScanner.scanList(context, localStore, option);
    }

    public DetectInfo scanFile(Context context, String filePath) throws InvalidFileException {
        return malwareScanner.scanApp(context, localStore, filePath);
    }

    public int countMalware(Context context, VGuard.MalwareScanOpt option) {
        return malwareScanner.countScanList(context, localStore, option);
    }

    public void scanMalwareAsync(Context context, VGuard.MalwareScanOpt option, ScanStateListener listener) throws InvalidFileException {
        malwareScanner.scanWithProgress(context, localStore, option, listener);
    }

    /**
     * Forwards status, together with local storage, to the malware scanner's setScanStatus and
     * returns its int result.
     */
    public int getScanProgress(VGuard.ScanStatus status) {
        return malwareScanner.setScanStatus(localStore, status);
    }

    public int scanRoot(Context context, String licenseKey, VGuard.RootScanOpt option) throws InvalidFileException, RTCheckServiceNotRegisteredException {
        return rootScanner.checkRoot(context, localStore, getEngineController(), licenseKey, option);
    }

    public void scanRootAsync(Context context, String licenseKey, VGuard.RootScanOpt option, RootCheckListener listener) throws InvalidFileException, RTCheckServiceNotRegisteredException {
        rootScanner.checkRootWithListener(context, localStore, getEngineController(), licenseKey, option, listener);
    }

    /**
     * Returns the updater's PatternUpdateResult; updatePatternAsync returns nothing and reports
     * through its listener.
     */
    public VGuard.PatternUpdateResult updatePattern(Context context, String logValue, String licenseKey) throws InvalidFileException {
        return patternUpdater.updatePattern(context, localStore, logValue, licenseKey);
    }

    public void updatePatternAsync(Context context, String logValue, String licenseKey, PatternUpdateStateListener listener) throws InvalidFileException {
        patternUpdater.updatePatternWithListener(context, localStore, logValue, licenseKey, listener);
    }

    /**
     * The version string is whatever FileManager.loadPatterns returns for this context.
     */
    public String getLocalPatternVersion(Context context) throws InvalidFileException {
        return localStore.loadPatterns(context);
    }

    public List<RemoteAppInfo> queryRemoteApps(Context context, String[] pkgIDs) throws InvalidFileException {
        return appInfoScanner.runRemoteAppScan(context, localStore, pkgIDs);
    }

    public String getEngineVersion2() {
        return getEngineController().getEngineVersion();
    }
}
