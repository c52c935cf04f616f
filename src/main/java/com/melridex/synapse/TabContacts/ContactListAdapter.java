/*
 * Contract for contact list adapters offering filtering, per-row and whole-list check state, and
 * filter-result callbacks to a registered listener.
 */
package com.melridex.synapse.TabContacts;

import android.widget.Filter;

public interface ContactListAdapter {
    /**
     * Ways the list can be sectioned, as reported by getSectionMode.
     */
    public enum SectionMode {
        Name,
        Group,
        OrgChart,
        None
    }

    public Filter getFilter();
    public void stopFilter();
    public void notifyDataSetChanged();
    public boolean isChecked(int position);
    public boolean isCheckedAll();
    public void setChecked(int position, boolean flag);
    public void setCheckedAll(boolean flag);
    public void toggleChecked(int position);
    public void setFilterResultListener(ContactFilterResultListener listener);
    public SectionMode getSectionMode();
}
