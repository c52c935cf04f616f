/*
 * Runnable that, when run, shows one of two warnings through static methods of
 * CallForwardDisableListener, picking by the int fixed at construction.
 */
package com.melridex.synapse.TabMore.SettingsView;

public final class CallForwardDisableWarningTask
    implements Runnable
{

    /**
     * Mode 0 shows the internal-number warning; any other mode shows the office-number warning.
     */
    public final void run()
    {
        switch(mode) {
        default:
            // Negative modes land here too; both fields are final, so each run of one task shows
            // the same warning.
            CallForwardDisableListener.showOfficeNumberWarning(owner);
            return;

        case 0:
            CallForwardDisableListener.showInternalNumberWarning(owner);
            break;
        }
    }

    public final int mode;
    public final CallForwardDisableListener owner;

    public CallForwardDisableWarningTask(CallForwardDisableListener owner, int i)
    {
        mode = i;
        this.owner = owner;
    }
}
