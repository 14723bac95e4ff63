/*
 * Requeries the owning adapter's cursor when its content changes, but only while autoRequery is on
 * and the cursor is open. It stores whether the requery succeeded in dataValid.
 */
package app.cursor;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;

import androidx.appcompat.widget.SuggestionsAdapter;

public final class CursorContentObserver extends ContentObserver {
    public final SuggestionsAdapter owner;

    @Override // android.database.ContentObserver
    public final boolean deliverSelfNotifications() {
        return true;
    }

    public CursorContentObserver(SuggestionsAdapter owner) {
        // Handler() binds to the constructing thread's Looper, so onChange runs on that thread.
        super(new Handler());
        this.owner = owner;
    }

    @Override // android.database.ContentObserver
    public final void onChange(boolean selfChange) {
        Cursor cursor;
        CursorAdapter cursorAdapter = this.owner;
        if (!cursorAdapter.autoRequery || (cursor = cursorAdapter.cursor) == null || cursor.isClosed()) {
            return;
        }
        cursorAdapter.dataValid = cursorAdapter.cursor.requery();
    }
}
