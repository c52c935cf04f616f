package com.melridex.synapse.TabMore.SettingsView;

public final class DelayedSettingsTask15
    implements Runnable
{

    /**
     * Mode 0 shows the internal-number warning; any other mode shows the office-number warning.
     */
    public final void run()
    {
        switch(mode) {
        default:
            SettingsActivity$15.showOfficeNumberWarning(owner);
            return;

        case 0:
            SettingsActivity$15.showInternalNumberWarning(owner);
            break;
        }
    }

    public final int mode;
    public final SettingsActivity$15 owner;

    public DelayedSettingsTask15(SettingsActivity$15 owner, int i)
    {
        mode = i;
        this.owner = owner;
    }
}
