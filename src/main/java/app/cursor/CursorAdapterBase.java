/*
 * Abstract cursor holder adding position, count and layout inflater fields.
 */
package app.cursor;

import android.view.LayoutInflater;

public abstract class CursorAdapterBase extends CursorHolder {
    public int position;
    public int count;
    public LayoutInflater inflater;
}
