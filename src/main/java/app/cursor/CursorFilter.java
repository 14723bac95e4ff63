/*
 * Turns typed text into a suggestions cursor on the Filter's worker thread and hands it to the
 * adapter when results are delivered. A query runs only while the search view and its window are
 * visible. A hidden view or a failed query yields no result, which leaves the adapter's current
 * cursor in place.
 */
package app.cursor;

import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.Filter;

import androidx.appcompat.widget.SuggestionsAdapter;

/**
 * Filter for a SuggestionsAdapter. performFiltering runs the suggestion query and publishResults hands
 * the cursor to swapCursor.
 */
public final class CursorFilter extends Filter {
    public CursorAdapter adapter;

    @Override // android.widget.Filter
    public final CharSequence convertResultToString(Object obj) {
        Cursor cursor = (Cursor) obj;
        return ((SuggestionsAdapter) this.adapter).convertToString(cursor);
    }

    @Override // android.widget.Filter
    public final Filter.FilterResults performFiltering(CharSequence charSequence) {
        SuggestionsAdapter suggestions = (SuggestionsAdapter) this.adapter;
        // A null constraint is queried as the empty string.
        String query = charSequence == null ? "" : charSequence.toString();
        View view = suggestions.mSearchView;
        Cursor cursor;
        // Both checks compare against View.VISIBLE, which is 0.
        if (view.getVisibility() == 0 && view.getWindowVisibility() == 0) {
            try {
                // Asks for at most 50 rows. Calling getCount inside the try forces the query to
                // run here, so a RuntimeException from it is logged and treated as no result.
                cursor = suggestions.getSearchManagerSuggestions(suggestions.mSearchable, query, 50);
                if (cursor != null) {
                    cursor.getCount();
                }
            } catch (RuntimeException e) {
                Log.w("SuggestionsAdapter", "Search suggestions query threw an exception.", e);
                cursor = null;
            }
        } else {
            cursor = null;
        }
        Filter.FilterResults filterResults = new Filter.FilterResults();
        if (cursor != null) {
            filterResults.count = cursor.getCount();
            filterResults.values = cursor;
        } else {
            filterResults.count = 0;
            filterResults.values = null;
        }
        return filterResults;
    }

    @Override // android.widget.Filter
    public final void publishResults(CharSequence charSequence, Filter.FilterResults filterResults) {
        CursorAdapter cursorAdapter = this.adapter;
        Cursor cursor = cursorAdapter.cursor;
        Object obj = filterResults.values;
        // Swaps only a non-null cursor that differs from the installed one, so a null result keeps
        // the previous suggestions showing.
        if (obj != null && obj != cursor) {
            ((SuggestionsAdapter) cursorAdapter).swapCursor((Cursor) obj);
        }
    }
}
