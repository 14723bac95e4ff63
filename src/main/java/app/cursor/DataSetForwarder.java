/*
 * Relays a Cursor's data-set events to one target. For kind 0 it mirrors them into a
 * SuggestionsAdapter's dataValid flag and its listeners; otherwise it drives a ListPopupWindow.
 */
package app.cursor;

import android.database.DataSetObserver;

import androidx.appcompat.widget.ListPopupWindow;
import androidx.appcompat.widget.SuggestionsAdapter;

public final class DataSetForwarder extends DataSetObserver {
    // 0 forwards to an adapter, anything else to a popup
    public final int kind;
    public final Object target;

    public DataSetForwarder(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.database.DataSetObserver
    public final void onChanged() {
        // A kind other than 0 requires target to be a ListPopupWindow, or the cast throws.
        switch (this.kind) {
            // Kind 0 needs target to be a SuggestionsAdapter.
            case 0:
                SuggestionsAdapter adapter = (SuggestionsAdapter) this.target;
                adapter.dataValid = true;
                adapter.notifyDataSetChanged();
                break;
            default:
                ListPopupWindow popup = (ListPopupWindow) this.target;
                // Only a popup already on screen is shown again to refresh it; a hidden one stays
                // hidden.
                if (popup.mPopup.isShowing()) {
                    popup.show();
                }
                break;
        }
    }

    @Override // android.database.DataSetObserver
    public final void onInvalidated() {
        switch (this.kind) {
            case 0:
                SuggestionsAdapter adapter = (SuggestionsAdapter) this.target;
                adapter.dataValid = false;
                adapter.notifyDataSetInvalidated();
                break;
            default:
                ListPopupWindow popup = (ListPopupWindow) this.target;
                // Invalidated data dismisses the popup outright rather than refreshing it.
                popup.dismiss();
                break;
        }
    }
}
