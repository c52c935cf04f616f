/*
 * Chains the startup security checks. start() stores the context, builds three callbacks, and runs
 * a pattern update; its completion launches a root scan. A clean root result launches an
 * installed-app scan, and a clean app scan starts the realtime scanning service and reports
 * completion. If root is found, the chain stops after a toast. If malware is found, the detections
 * are stored and ScanResultActivity opens, and malwaresAllDeleted() later performs the final step.
 * All state is static, so another start() replaces the context and every callback.
 */
package com.melridex.vguard3;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.branovex.sdk.vguard3.VGuard;
import com.branovex.sdk.vguard3.data.DetectInfo;
import com.branovex.sdk.vguard3.exception.InvalidParamException;

import java.util.List;

public class AutoBackgroundProcedure {
    private static final String TAG = "[VGuard3 - Sample]" + "[AutoBackgroundProcedure] ";
    private static final VGuard.MalwareScanOpt mMalwareScanOpt = VGuard.MalwareScanOpt.NORMAL_APP_SCAN;
    private static final VGuard.RootScanOpt mRootScanOpt = VGuard.RootScanOpt.HIGH;
    /**
     * Kept static so that the callbacks and malwaresAllDeleted() can still use it after start()
     * has returned.
     */
    private static Context mContext = null;
    private static VG3TaskPatternUpdate.ThreadCompleteCallback updateCallback = null;
    private static VG3TaskRootScan.ThreadCompleteCallback rootScanCallback = null;
    private static VG3TaskInstalledAppListScan.ThreadCompleteCallback installedAppListScanCallback = null;
    private static ProcedureDoneCallback mProcedureDoneCallback = null;

    /**
     * Performs the chain's final step once detected malware is gone. It does nothing until start()
     * has set the done callback.
     */
    public static void malwaresAllDeleted() {
        if (mProcedureDoneCallback != null) {
            try {
                VGuard.getInstance().startRealtimeScanningService(mContext, RealtimeScanningService.class);
            } catch (InvalidParamException e) {
                e.printStackTrace();
            }
            mProcedureDoneCallback.onAutoProcedureDone();
        }
    }

    public static void start(Context context, ProcedureDoneCallback procedureDoneCallback) {
        mContext = context;

        // The callbacks must exist before the update task runs, because each stage's callback
        // launches the next stage through these fields.
        initialize(procedureDoneCallback);

        VG3TaskPatternUpdate vg3TaskPatternUpdate = new VG3TaskPatternUpdate(mContext, updateCallback);
        vg3TaskPatternUpdate.execute();
    }

    private static void initialize(final ProcedureDoneCallback procedureDoneCallback) {
        // rootScanCallback is read only when this callback fires, after initialize() has assigned
        // every field, so building the callbacks in this order is fine.
        updateCallback = new VG3TaskPatternUpdate.ThreadCompleteCallback() {
            @Override
            public void onUpdateComplete(VGuard.PatternUpdateResult updateResult) {
                //2. if pattern update complete, do root scan
                VG3TaskRootScan rootCheck = new VG3TaskRootScan(mContext, mRootScanOpt, rootScanCallback);
                rootCheck.execute();
            }
        };

        rootScanCallback = new VG3TaskRootScan.ThreadCompleteCallback() {
            @Override
            public void onRootCheckResult(int detectCount) {
                // The stage logs and shows a toast but starts no further task, so neither the
                // service nor the done callback is reached.
                if (detectCount > 0) {//3. if root exists, notify the user
                    System.out.println(TAG + "[rootCheckResult] detected : " + detectCount + "/ exit to this app");
                    Toast.makeText(mContext.getApplicationContext(), "루팅이 탐지되었습니다. 앱이 종료됩니다."+"("+detectCount+")", Toast.LENGTH_SHORT).show();
                } else {//4. if root not exist, do installed app scan
                    VG3TaskInstalledAppListScan installedAppListScan = new VG3TaskInstalledAppListScan(mContext, mMalwareScanOpt, installedAppListScanCallback);
                    installedAppListScan.execute();
                }
            }
        };

        installedAppListScanCallback = new VG3TaskInstalledAppListScan.ThreadCompleteCallback() {
            @Override
            public void onScanComplete(List<DetectInfo> detectedList) {
                // A null list is treated the same as an empty one, meaning nothing was detected.
                if (detectedList == null || detectedList.isEmpty()) {//5. if installed app scan result is none, start realtime scanning service
                    try {
                        // If the service fails to start, the exception is only printed and
                        // completion is still reported.
                        VGuard.getInstance().startRealtimeScanningService(mContext, RealtimeScanningService.class);
                    } catch (InvalidParamException e) {
                        e.printStackTrace();
                    }

                    if (mProcedureDoneCallback != null) {
                        mProcedureDoneCallback.onAutoProcedureDone();
                    }
                } else {//6. if installed app scan result is malicious, move to ScanResultActivity
                    System.out.println(TAG + "[InstalledAppListScanResult] detected : " + detectedList + "/ move to DetectedInfo Activity");
                    // The list is stored for ScanResultActivity to read, rather than being put in
                    // the intent.
                    ScanResultHelper.setLastDetectedList(detectedList);
                    Intent intent = new Intent(mContext, ScanResultActivity.class);
                    // NEW_TASK allows starting the activity from the stored context even when it
                    // is not an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("SCAN_MODE", 1);
                    mContext.startActivity(intent);
                }
            }
        };

        // Assigned last. While it is null, malwaresAllDeleted() returns without starting the
        // service.
        mProcedureDoneCallback = procedureDoneCallback;
    }

    public interface ProcedureDoneCallback {
        public void onAutoProcedureDone();
    }
}
