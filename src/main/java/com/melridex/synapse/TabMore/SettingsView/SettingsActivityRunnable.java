/*
 * Runnable that shows a toast on the given SettingsActivity when run: mode 0 shows the
 * call-forward failure toast, and any other mode value shows the success toast.
 */
package com.melridex.synapse.TabMore.SettingsView;

public final class SettingsActivityRunnable
    implements Runnable
{

    public final void run()
    {
        switch(mode) {
        default:
            SettingsActivity.invokeCallForwardSuccessToast(activity);
            return;

        case 0:
            SettingsActivity.invokeCallForwardFailureToast(activity);
            break;
        }
    }

    public final int mode;
    public final SettingsActivity activity;

    public SettingsActivityRunnable(SettingsActivity settingsactivity, int i)
    {
        mode = i;
        activity = settingsactivity;
    }
}
