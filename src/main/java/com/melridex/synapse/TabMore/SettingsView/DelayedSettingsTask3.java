package com.melridex.synapse.TabMore.SettingsView;

public final class DelayedSettingsTask3
    implements Runnable
{

    /**
     * Mode 0 shows the internal-number warning; any other mode shows the office-number warning.
     */
    public final void run()
    {
        switch(mode) {
        default:
            SettingsActivity$3.showOfficeNumberWarning(owner);
            return;

        case 0:
            SettingsActivity$3.showInternalNumberWarning(owner);
            break;
        }
    }

    public final int mode;
    public final SettingsActivity$3 owner;

    public DelayedSettingsTask3(SettingsActivity$3 owner, int i)
    {
        mode = i;
        this.owner = owner;
    }
}
