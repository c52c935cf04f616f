/*
 * Starts the listener-based VGuard root check on a new thread and hands the options and the
 * RootCheckListener to the SDK, leaving the result to the listener. execute returns at once.
 */
package com.melridex.vguard3;

import android.content.Context;

import com.branovex.sdk.vguard3.VGuard;
import com.branovex.sdk.vguard3.exception.InvalidFileException;
import com.branovex.sdk.vguard3.exception.InvalidParamException;
import com.branovex.sdk.vguard3.exception.LicenseErrorException;
import com.branovex.sdk.vguard3.exception.RTCheckServiceNotRegisteredException;
import com.branovex.sdk.vguard3.listener.RootCheckListener;

public class VG3TaskRootScanAsync
{
    private final String TAG = "[VGuard3 - Sample][VG3TaskRootScanAsync] ";

    public interface ThreadCompleteCallback
    {
        void onRootCheckResult(int retvalue);
    }

    private final Context mContext;
    private final VGuard.RootScanOpt mScanOpt;
    /**
     * Passed straight to the SDK, so this class does no main-thread posting of its own.
     */
    private final RootCheckListener mListener;

    public VG3TaskRootScanAsync(Context context, VGuard.RootScanOpt opt, RootCheckListener listener)
    {
        this.mContext = context;
        this.mScanOpt = opt;
        this.mListener = listener;
    }

    public void execute()
    {
        // Each call starts its own thread and its own check, and nothing stops two checks from
        // running at once.
        new Thread(() -> runScan()).start();
    }

    private void runScan()
    {
        // The four caught exceptions are only logged, and nothing here reports them to the
        // listener.
        try { VGuard.getInstance().checkRootDevice(mContext, mScanOpt, mListener); }
        catch (InvalidParamException e)
        { System.out.println(TAG + "[InvalidParamException]"+e.getMessage()); }
        catch (LicenseErrorException e)
        { System.out.println(TAG + "[LicenseErrorException]"+e.getMessage()); }
        catch (InvalidFileException e)
        { System.out.println(TAG + "[InvalidFileException]"+e.getMessage()); }
        catch (RTCheckServiceNotRegisteredException e)
        { System.out.println(TAG + "[RTCheckServiceNotRegisteredException]"+e.getMessage()); }
    }
};
