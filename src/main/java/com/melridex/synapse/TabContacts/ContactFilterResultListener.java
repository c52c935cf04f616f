/*
 * Callback interface that reports whether filtering succeeded, passing the adapter and a position.
 */
package com.melridex.synapse.TabContacts;

public interface ContactFilterResultListener
{
    public void onFilterResult(ContactFilterResultType resultType, ContactListAdapter adapter, int position);

    public enum ContactFilterResultType {
        RESULT_SUCCESS,
        RESULT_FAIL
    }
}
