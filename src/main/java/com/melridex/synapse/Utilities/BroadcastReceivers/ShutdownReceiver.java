/*
 * Logs the running service out of the phone engine on shutdown, then terminates the app. onReceive
 * registers this receiver as the logout listener, starts the logout and polls mIsLogoutDone.
 * onReceive returns only after onLogoutSuccess or onLogoutFailure sets the flag and removes the
 * listener.
 */
package com.melridex.synapse.Utilities.BroadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.melridex.snailphone.SnailPhoneEngine;
import com.melridex.synapse.SynapseApp;
import com.melridex.synapse.SynapseService;
import com.melridex.synapse.Utilities.SynapseUtils;

import app.audio.LogoutCallback;
import app.audio.SnailPhoneManager;

public class ShutdownReceiver extends BroadcastReceiver implements LogoutCallback
{
    public static final String LOGTAG = "ShutdownReceiver";

    private SnailPhoneManager mSPManager;
    /**
     * Volatile so the write made by the callback thread is seen by the polling loop in onReceive.
     */
    private volatile boolean mIsLogoutDone;

    //PUBLIC---------------------------------------------------------------------------------------

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.i(LOGTAG, "++++++++++++++++++++++++++ ShutdownReceiver.onReceived ++++++++++++++++++++++++++");

        if (SynapseService.isReady())
        {
            mSPManager = SnailPhoneManager.getInstance();
            // When hasAuthInfoNeeded() is true, the logout steps are skipped and the app is
            // terminated straight away.
            if (!mSPManager.hasAuthInfoNeeded())
            {
                mSPManager.engineListener.addListener(this);

                SynapseService service = SynapseService.getInstance();
                service.disableRegWorker();

                mSPManager.audioHelper.unregisterBlocking(4000);

                // Cleared before uamLogout, so a callback that fires during that call is not
                // overwritten.
                mIsLogoutDone = false;
                mSPManager.uamHelper.manager.engine.uamLogout(SnailPhoneEngine.LogoutType.PreserveAuthInfo, SynapseUtils.getDevKey(context));
                // Wait until the logout callback reports completion
                while (!mIsLogoutDone)
                {
                    // There is no timeout: the loop ends only when a callback runs on another
                    // thread, since this one stays busy here.
                    try { Thread.sleep(10); }
                    catch (InterruptedException e) { }
                }
            }

            ((SynapseApp) context.getApplicationContext()).terminate();
        }
    }

    @Override
    public void onLogoutSuccess()
    {
        Log.i(LOGTAG, "+ logout success.");
        // Only a successful logout marks auto-login as needed at boot.
        SynapseService.getInstance().enableAutoLoginNeededAtBootup(true);
        mIsLogoutDone = true;

        mSPManager.engineListener.removeListener(this);
    }

    @Override
    public void onLogoutFailure(SnailPhoneEngine.ErrorType errorType, SnailPhoneEngine.ReasonType reasonType, String s)
    {
        Log.i(LOGTAG, "+ logout failure.");
        mIsLogoutDone = true;

        mSPManager.engineListener.removeListener(this);
    }
}
