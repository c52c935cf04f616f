/*
 * Routes a button press on a CallActivity dialog to one of two static CallActivity handlers. The
 * mode fixed at construction picks the handler, and the activity, dialog and button index pass
 * through unchanged.
 */
package com.melridex.synapse.MiscCallView;

import android.content.DialogInterface;

public final class CallActivityClickListener implements DialogInterface.OnClickListener
{
    public final int mode;
    public final CallActivity activity;
    
    public CallActivityClickListener(CallActivity activity, int mode)
    {
        this.mode = mode;
        this.activity = activity;
    }
    
    // mode selects which CallActivity dialog handler is run
    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        // Mode 0 declines the extra call; every other value, negatives included, accepts it.
        switch (mode)
        {
            case 0:
                CallActivity.declineExtraCall(activity, dialog, which);
                break;
            default:
                CallActivity.acceptExtraCall(activity, dialog, which);
        }
    }
}
