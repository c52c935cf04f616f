/*
 * Filter for search suggestions that works through its adapter, cast to f2. Filtering queries a
 * cursor through f2.g with the adapter's n and the constraint text, but only while the adapter's
 * view m_3 is shown. Publishing hands a new cursor to f2.b. Result strings come from f2.c.
 */
package app.cursor;

import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.Filter;

import h.f2;

public final class SuggestionsFilter extends Filter {
    public FilterOwner adapter;

    @Override
    public CharSequence convertResultToString(Object resultValue) {
        return ((f2) adapter).c((Cursor) resultValue);
    }

    @Override
    public FilterResults performFiltering(CharSequence constraint) {
        // A null constraint is queried as the empty prefix.
        String prefix = (constraint == null) ? "" : constraint.toString();
        Cursor cursor = null;
        View view = ((f2) adapter).m_3;
        // Zero is View.VISIBLE, so the query is skipped unless both the view and its window are
        // visible; otherwise the result is empty.
        if (view.getVisibility() == 0 && view.getWindowVisibility() == 0) {
            try {
                cursor = ((f2) adapter).g(((f2) adapter).n, prefix);
                if (cursor != null) {
                    // Counting inside the try means a failure while counting is also caught and
                    // logged, and the result falls back to empty.
                    cursor.getCount();
                }
            } catch (RuntimeException e) {
                Log.w("SuggestionsAdapter", "Search suggestions query threw an exception.", e);
                cursor = null;
            }
        }
        FilterResults result = new FilterResults();
        if (cursor != null) {
            result.count = cursor.getCount();
            result.values = cursor;
        } else {
            result.count = 0;
            result.values = null;
        }
        return result;
    }

    @Override
    public void publishResults(CharSequence constraint, FilterResults result) {
        FilterOwner owner = adapter;
        Cursor oldCursor = ((CursorHolder)owner).cursor;
        // An empty result leaves the current cursor in place, and getting the same cursor back
        // does not hand it over a second time.
        if (result.values != null && result.values != oldCursor) {
            ((f2)owner).b((Cursor)result.values);
        }
    }
}
