/*
 * Starts the listener-based VGuard pattern update on a new thread and returns nothing. Progress
 * and results are left to the PatternUpdateStateListener.
 */
package com.melridex.vguard3;

import android.content.Context;

import com.branovex.sdk.vguard3.VGuard;
import com.branovex.sdk.vguard3.exception.InvalidFileException;
import com.branovex.sdk.vguard3.exception.InvalidParamException;
import com.branovex.sdk.vguard3.exception.LicenseErrorException;
import com.branovex.sdk.vguard3.listener.PatternUpdateStateListener;

public class VG3TaskPatternUpdateAsync
{
    private final String TAG = "[VGuard3 - Sample][VG3TaskPatternUpdateAsync] ";

    private final Context mContext;
    private final PatternUpdateStateListener mListener;

    public VG3TaskPatternUpdateAsync(Context context, PatternUpdateStateListener listener)
    {
        this.mContext = context;
        this.mListener = listener;
    }

    public void execute()
    {
        // The listener is passed straight to the SDK, so this class does not move the listener's
        // calls onto the main thread.
        new Thread(() -> runUpdate()).start();
    }

    private void runUpdate()
    {
        // Each of the three caught exceptions is only logged; nothing here tells the listener
        // about it.
        try { VGuard.getInstance().startPatternUpdate(mContext.getApplicationContext(), mListener); }
        catch (InvalidParamException e)
        { System.out.println(TAG + "[InvalidParamException]"+e.getMessage()); }
        catch (LicenseErrorException e)
        { System.out.println(TAG + "[LicenseErrorException]"+e.getMessage()); }
        catch (InvalidFileException e)
        { System.out.println(TAG + "[InvalidFileException]"+e.getMessage()); }
    }
};
