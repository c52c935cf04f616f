/*
 * Starts SynapseService when the broadcast arrives, unless SynapseService.isReady() says it is
 * already up, in which case it only logs.
 */
package com.melridex.synapse.Utilities.BroadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.melridex.synapse.SynapseService;

public class BootReceiver extends BroadcastReceiver
{
    public static final String LOGTAG = "BootReceiver";

    //PUBLIC---------------------------------------------------------------------------------------

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.i(LOGTAG, "++++++++++++++++++++++++++ BootReceiver.onReceived ++++++++++++++++++++++++++");

        if (!SynapseService.isReady())
        {
            // The application context is passed because it outlives the receiver's own context,
            // which is only valid during onReceive.
            SynapseService.start(context.getApplicationContext(), false, false);
        }
        else
        {
            Log.i(LOGTAG, "SynapseService is already running...");
        }
    }
}
