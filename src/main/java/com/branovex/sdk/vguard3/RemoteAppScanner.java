package com.branovex.sdk.vguard3;

import android.content.Context;

import com.branovex.sdk.vguard3.data.RemoteAppInfo;
import com.branovex.sdk.vguard3.exception.InvalidFileException;

import java.util.ArrayList;
import java.util.List;

/**
 * Remote-app check: the engine loads the list file of the vg3rmc folder and tells, for each package
 * id asked about, whether the list names it.
 */
class RemoteAppScanner {
    private final EngineController engine;

    public RemoteAppScanner(EngineController engine) {
        this.engine = engine;
    }

    public List<RemoteAppInfo> runRemoteAppScan(Context context, FileManager fileManager, String[] pkgIDs) throws InvalidFileException {
        if (!fileManager.restoreFunction(context, FileManager.FUNC_RMC) || !fileManager.loadEngine(context)) {
            throw new InvalidFileException("VG3 Engine Load Failed");
        }
        List<RemoteAppInfo> result = new ArrayList<>();
        for (String pkgID : pkgIDs) {
            result.add(new RemoteAppInfo(pkgID, engine.loadRmcFile(fileManager.getRmcDir(context) + "/" + pkgID) > 0));
        }
        return result;
    }
}
