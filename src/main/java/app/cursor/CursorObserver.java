/*
 * Content observer that, when its owner has auto-requery enabled and holds an open cursor,
 * requeries that cursor and stores the outcome in the owner's dataValid flag.
 */
package app.cursor;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;

public final class CursorObserver extends ContentObserver {
    public final CursorHolder owner;

    public CursorObserver(CursorHolder owner) {
        // The no-argument Handler binds to the constructing thread's looper, so onChange runs on
        // that thread.
        super(new Handler());
        this.owner = owner;
    }

    @Override
    public boolean deliverSelfNotifications() {
        // Changes the observer's own code triggers are handled like any other change.
        return true;
    }

    @Override
    public void onChange(boolean selfChange) {
        if (owner.autoRequery) {
            Cursor c = owner.cursor;
            if (c != null && !c.isClosed()) {
                owner.dataValid = owner.cursor.requery();
            }
        }
    }
}
