/*
 * Runs a VGuard malware scan on a new thread and hands the list of detections to the callback on
 * the main thread. Each execute call starts one more thread and one more scan.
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

import java.util.List;

public class VG3TaskInstalledAppListScan
{
    private final String TAG = "[VGuard3 - Sample][VG3TaskInstalledAppListScan] ";

    public interface ThreadCompleteCallback
    {
        void onScanComplete(List<DetectInfo> result);
    }

    private final Context mContext;
    private final VGuard.MalwareScanOpt mScanOpt;
    private final ThreadCompleteCallback mCallback;

    public VG3TaskInstalledAppListScan(Context context, VGuard.MalwareScanOpt opt, ThreadCompleteCallback callback)
    {
        this.mContext = context;
        this.mScanOpt = opt;
        this.mCallback = callback;
    }

    public void execute()
    {
        new Thread(() -> runScan()).start();
    }

    private void runScan() {
        List<DetectInfo> result = null;
        // If any of the three listed exceptions is thrown, result stays null and the callback is
        // still called with null.
        try { result = VGuard.getInstance().startMalwareScan(mContext, mScanOpt); }
        catch (InvalidParamException e)
        { System.out.println(TAG + "[InvalidParamException]"+e.getMessage()); }
        catch (LicenseErrorException e)
        { System.out.println(TAG + "[LicenseErrorException]"+e.getMessage()); }
        catch (InvalidFileException e)
        { System.out.println(TAG + "[InvalidFileException]"+e.getMessage()); }

        System.out.println(TAG + "Finished");

        // Without a callback the scan still runs, but its result is dropped.
        if(mCallback != null)
        {
            // Lambdas can capture only effectively final locals, and result is assigned twice, so
            // a final copy is made.
            List<DetectInfo> finalResult = result;
            // Posting to the main looper lets the callback work with views.
            new Handler(Looper.getMainLooper()).post(
                    () -> deliverScanResult(finalResult)
            );
        }
    }

    private void deliverScanResult(List result)
    {
        mCallback.onScanComplete(result);
    }
};
