/*
 * Runs the VGuard pattern update on a new thread and reports its PatternUpdateResult to the
 * callback on the main thread. Each execute call starts a separate update.
 */
package com.melridex.vguard3;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.branovex.sdk.vguard3.VGuard;
import com.branovex.sdk.vguard3.exception.InvalidFileException;
import com.branovex.sdk.vguard3.exception.InvalidParamException;
import com.branovex.sdk.vguard3.exception.LicenseErrorException;

public class VG3TaskPatternUpdate
{
    private final String TAG = "[VGuard3 - Sample][VG3TaskPatternUpdate] ";

    public interface ThreadCompleteCallback
    {
        void onUpdateComplete(VGuard.PatternUpdateResult result);
    }

    private final Context mContext;
    private final ThreadCompleteCallback mCallback;

    public VG3TaskPatternUpdate(Context context, ThreadCompleteCallback callback)
    {
        this.mContext = context;
        this.mCallback = callback;
    }

    public void execute()
    {
        new Thread(() -> runUpdate()).start();
    }

    private void runUpdate()
    {
        // Starting at FAIL means that any of the caught exceptions reaches the callback as FAIL.
        VGuard.PatternUpdateResult result = VGuard.PatternUpdateResult.FAIL;
        try { result = VGuard.getInstance().startPatternUpdate(mContext.getApplicationContext()); }
        catch (InvalidParamException e)
        { System.out.println(TAG + "[InvalidParamException]"+e.getMessage()); }
        catch (LicenseErrorException e)
        { System.out.println(TAG + "[LicenseErrorException]"+e.getMessage()); }
        catch (InvalidFileException e)
        { System.out.println(TAG + "[InvalidFileException]"+e.getMessage()); }

        System.out.println(TAG + "Finished");

        // Without a callback the update still runs, and only the log shows that it finished.
        if(mCallback != null)
        {
            // Copied into a final local because the lambda cannot capture result, which is
            // reassigned.
            VGuard.PatternUpdateResult finalResult = result;
            new Handler(Looper.getMainLooper()).post(
                    () -> deliverUpdateResult(finalResult)
            );
        }
    }

    /**
     * Package-private, and called on the main thread by the posted lambda.
     */
    void deliverUpdateResult(VGuard.PatternUpdateResult result)
    {
        mCallback.onUpdateComplete(result);
    }
};
