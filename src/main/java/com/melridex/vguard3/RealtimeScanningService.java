package com.melridex.vguard3;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

import com.branovex.sdk.vguard3.VGuard;
import com.branovex.sdk.vguard3.data.DetectInfo;

/**
 * The realtime scanner, bound by VGuard.startRealtimeScanningService: while bound it scans each
 * newly installed app (AppInstallCompleteReceiver) and opens the result screen for a detection.
 */
public class RealtimeScanningService extends Service {
    private static RealtimeScanningService service;
    private final AppInstallCompleteReceiver installReceiver = new AppInstallCompleteReceiver();

    public static RealtimeScanningService getService() {
        return service;
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (VGuard.VG3_RTS_START_PARAM_VALUE.equals(intent.getStringExtra(VGuard.VG3_RTS_START_PARAM_NAME))) {
            service = this;
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            filter.addDataScheme("package");
            registerReceiver(installReceiver, filter, RECEIVER_EXPORTED);
        }
        return new Binder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (service == this) {
            unregisterReceiver(installReceiver);
            service = null;
        }
        return false;
    }

    /** Scans the APK of a newly installed app on a worker thread. */
    public void startInstalledAppScan(String apkPath) {
        new VG3TaskSingleAppScan(this, apkPath, new ScanResultCallbacks(this)).execute();
    }

    /** Shows a detection on the result screen; a clean scan (null, or no malware name) shows nothing. */
    public static void deliverResult(RealtimeScanningService service, DetectInfo info) {
        if (info == null || info.getDetectName() == null) {
            return;
        }
        Intent intent = new Intent(service, ScanResultActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(ScanResultActivity.SCAN_MODE_PARAM_NAME, ScanResultActivity.SCAN_MODE_REALTIME_SCAN_SERVICE_THREAD);
        intent.putExtra(ScanResultActivity.DETECTED_PARAM_NAME, info);
        service.startActivity(intent);
    }
}
