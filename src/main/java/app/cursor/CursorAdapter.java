/*
 * Adapts the rows of one Android Cursor to list views. swapCursor installs a cursor, moves both
 * observers onto it, sets dataValid and notifies listeners, and the observers later flip dataValid
 * as the cursor changes. getView, getItem and getItemId all reposition that single shared cursor
 * before reading it. getFilter links a CursorFilter back here, so filter results return through
 * swapCursor.
 */
package app.cursor;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;



import androidx.appcompat.widget.SuggestionsAdapter;

public abstract class CursorAdapter extends BaseAdapter implements Filterable {
    /**
     * Gates every read: while it is false, getCount returns 0 and getView throws.
     */
    public boolean dataValid;
    public boolean autoRequery;
    public Cursor cursor;
    /**
     * Index of the "_id" column, or -1 when no cursor is installed.
     */
    public int rowIdColumn;
    public CursorContentObserver changeObserver;
    public DataSetForwarder dataSetObserver;
    public CursorFilter cursorFilter;

    public abstract void bindView(View view, Cursor cursor);

    public abstract String convertToString(Cursor cursor);

    public abstract View newView(ViewGroup viewGroup);

    /**
     * Passing the installed cursor again changes and closes nothing. Passing null leaves no cursor
     * and sends notifyDataSetInvalidated instead of notifyDataSetChanged.
     */
    public void swapCursor(Cursor cursor) {
        Cursor oldCursor = this.cursor;
        if (cursor == oldCursor) {
            oldCursor = null;
        } else {
            if (oldCursor != null) {
                CursorContentObserver cursorContentObserver = this.changeObserver;
                if (cursorContentObserver != null) {
                    oldCursor.unregisterContentObserver(cursorContentObserver);
                }
                DataSetForwarder dataSetForwarder = this.dataSetObserver;
                if (dataSetForwarder != null) {
                    oldCursor.unregisterDataSetObserver(dataSetForwarder);
                }
            }
            this.cursor = cursor;
            if (cursor != null) {
                CursorContentObserver contentObserver = this.changeObserver;
                if (contentObserver != null) {
                    cursor.registerContentObserver(contentObserver);
                }
                DataSetForwarder forwarder = this.dataSetObserver;
                if (forwarder != null) {
                    cursor.registerDataSetObserver(forwarder);
                }
                // getColumnIndexOrThrow throws unless the new cursor has an "_id" column.
                this.rowIdColumn = cursor.getColumnIndexOrThrow("_id");
                this.dataValid = true;
                notifyDataSetChanged();
            } else {
                this.rowIdColumn = -1;
                this.dataValid = false;
                notifyDataSetInvalidated();
            }
        }
        // the replaced cursor is closed, never the one just passed in
        if (oldCursor != null) {
            oldCursor.close();
        }
    }

    @Override // android.widget.Adapter
    public final int getCount() {
        if (this.dataValid) {
            Cursor cursor = this.cursor;
            if (cursor != null) {
                return cursor.getCount();
            }
            return 0;
        }
        return 0;
    }

    @Override // android.widget.BaseAdapter, android.widget.SpinnerAdapter
    public View getDropDownView(int i, View view, ViewGroup viewGroup) {
        if (this.dataValid) {
            this.cursor.moveToPosition(i);
            if (view == null) {
                SuggestionsAdapter adapter = (SuggestionsAdapter) this;
                view = adapter.mInflater.inflate(adapter.mDropDownLayout, viewGroup, false);
            }
            bindView(view, this.cursor);
            return view;
        }
        return null;
    }

    @Override // android.widget.Filterable
    public final Filter getFilter() {
        if (this.cursorFilter == null) {
            CursorFilter cursorFilter = new CursorFilter();
            cursorFilter.adapter = this;
            this.cursorFilter = cursorFilter;
        }
        return this.cursorFilter;
    }

    @Override // android.widget.Adapter
    public final Object getItem(int i) {
        Cursor cursor;
        if (this.dataValid && (cursor = this.cursor) != null) {
            cursor.moveToPosition(i);
            return this.cursor;
        }
        return null;
    }

    @Override // android.widget.Adapter
    public final long getItemId(int i) {
        if (this.dataValid) {
            Cursor cursor = this.cursor;
            if (cursor != null && cursor.moveToPosition(i)) {
                return this.cursor.getLong(this.rowIdColumn);
            }
            return 0L;
        }
        return 0L;
    }

    @Override // android.widget.Adapter
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (!this.dataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (!this.cursor.moveToPosition(i)) {
            throw new IllegalStateException("couldn't move cursor to position " + i);
        }
        if (view == null) {
            view = newView(viewGroup);
        }
        bindView(view, this.cursor);
        return view;
    }
}
