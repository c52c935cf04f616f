/*
 * Scans one APK for malware off the main thread and returns the outcome on the main thread.
 * execute starts a new thread whose TaskRunnable calls runScan. runScan asks the VGuard singleton
 * to scan the stored path, then posts a CallbackRunnable that carries this task and the result to
 * the main looper.
 */
package com.melridex.vguard3;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.branovex.sdk.vguard3.VGuard;
import com.branovex.sdk.vguard3.data.DetectInfo;
import com.branovex.sdk.vguard3.exception.InvalidFileException;
import com.branovex.sdk.vguard3.exception.InvalidParamException;
import com.branovex.sdk.vguard3.exception.LicenseErrorException;

import dispatch.CallbackRunnable;

// APK 한개 검사
public class VG3TaskSingleAppScan {
    private final String TAG = "[VGuard3 - Sample][VG3TaskSingleAppScan] ";
    private final Context mContext;
    private final String mScanTargetApkAbsPath;
    private final ThreadCompleteCallback mCallback;

    public VG3TaskSingleAppScan(Context context, String srcApkAbsPath, ThreadCompleteCallback callback) {
        mContext = context;
        mScanTargetApkAbsPath = srcApkAbsPath;
        mCallback = callback;
    }

    // 디스패치용 Runnable에서 호출되는 진입점입니다.
    public static void invokeDeliverResult(VG3TaskSingleAppScan task, DetectInfo di) {
        task.deliverResult(di);
    }

    public static void invokeRunScan(VG3TaskSingleAppScan task) {
        task.runScan();
    }
    
    private void deliverResult(DetectInfo di) {
        mCallback.onThreadComplete(di);
    }

    private void runScan() {
        VGuard vguard = VGuard.getInstance();
        
        //SDK 사용하면서 발생할 수 있는 여러가지 입력값 오류에 대한 예외입니다.
        DetectInfo di = null;
        // Each caught exception is only logged, so di stays null and the callback is still posted,
        // receiving null.
        try {
            di = vguard.startMalwareScan(mContext, mScanTargetApkAbsPath);
        } catch (InvalidParamException e){
            System.out.println(TAG + "[InvalidParamException]" + e.getMessage());
        } catch (LicenseErrorException e) {
            System.out.println(TAG + "[LicenseErrorException]" + e.getMessage());
        } catch (InvalidFileException e) {
            System.out.println(TAG + "[InvalidFileException]" + e.getMessage());
        }
        System.out.println(TAG + "Finished");

        // Without a callback nothing is posted and the result is dropped, because deliverResult
        // calls through mCallback.
        if (mCallback != null) {

            // Posting through a main-looper Handler moves delivery onto the main thread, whichever
            // thread ran the scan.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new CallbackRunnable(this, di, 3));
        }
    }

    public void execute() {
        // TaskRunnable passes this task to invokeRunScan, so the blocking scan runs on the new
        // thread, not the caller's.
        new Thread(new TaskRunnable(this, 6)).start();
    }

    public interface ThreadCompleteCallback {
        void onThreadComplete(DetectInfo di);
    }
}
