/*
 * Logs the number of an outgoing call when the broadcast arrives; it changes nothing and sets no
 * result.
 */
package com.melridex.synapse.Utilities.BroadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class OutCallReceiver extends BroadcastReceiver
{
    public static final String LOGTAG = "OutCallReceiver";

    //PUBLIC---------------------------------------------------------------------------------------

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.i("TEST", "++++++++++++++++++++++++++ OutCallReceiver.onReceived ++++++++++++++++++++++++++");


        // Result data set by an earlier receiver in the ordered broadcast takes precedence; the
        // intent's phone-number extra is used only when none was set.
        String num = getResultData();
        if (num == null)
        {
            num = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        }

        Log.i("TEST", "-------------> phone number: " + num);
    }
}
