/*
 * Runs the VGuard root-device check on a new thread and posts its integer result to the callback
 * on the main thread. The meaning of the value comes from the SDK; this class only passes it on.
 */
package com.melridex.vguard3;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.branovex.sdk.vguard3.VGuard;
import com.branovex.sdk.vguard3.exception.InvalidFileException;
import com.branovex.sdk.vguard3.exception.InvalidParamException;
import com.branovex.sdk.vguard3.exception.LicenseErrorException;
import com.branovex.sdk.vguard3.exception.RTCheckServiceNotRegisteredException;

public class VG3TaskRootScan
{
    private final String TAG = "[VGuard3 - Sample][VG3TaskRootScan] ";

    public interface ThreadCompleteCallback
    {
        void onRootCheckResult(int retvalue);
    }

    private final Context mContext;
    private final VGuard.RootScanOpt mScanOpt;
    private final ThreadCompleteCallback mCallback;

    public VG3TaskRootScan(Context context, VGuard.RootScanOpt opt, ThreadCompleteCallback callback)
    {
        this.mContext = context;
        this.mScanOpt = opt;
        this.mCallback = callback;
    }

    public void execute()
    {
        new Thread(() -> runScan()).start();
    }

    private void runScan()
    {
        // Stays 0 when one of the four caught exceptions is thrown, so the callback then receives
        // 0.
        int retValue = 0;
        // Unlike the pattern update tasks, this passes on the context given to the constructor
        // unchanged.
        try { retValue = VGuard.getInstance().checkRootDevice(mContext, mScanOpt); }
        catch (InvalidParamException e)
        { System.out.println(TAG + "[InvalidParamException]"+e.getMessage()); }
        catch (LicenseErrorException e)
        { System.out.println(TAG + "[LicenseErrorException]"+e.getMessage()); }
        catch (InvalidFileException e)
        { System.out.println(TAG + "[InvalidFileException]"+e.getMessage()); }
        catch (RTCheckServiceNotRegisteredException e)
        { System.out.println(TAG + "[RTCheckServiceNotRegisteredException]"+e.getMessage()); }

        System.out.println(TAG + "Finished");

        // The check still runs without a callback, and its result then goes unused.
        if(mCallback != null)
        {
            int finalRetValue = retValue;  // 람다에서 사용하기 위한 final 복사본
            // Posting to the main looper lets the callback update views directly.
            new Handler(Looper.getMainLooper()).post(
                    () -> mCallback.onRootCheckResult(finalRetValue)
            );
        }
    }
};
