package app.cursor;

import android.database.DataSetObserver;

import m.J0_2;
import m.f1_2;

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
        // A kind other than 0 requires target to be a J0_2, or the cast throws.
        switch (this.kind) {
            case 0:
                f1_2 adapter = (f1_2) this.target;
                adapter.dataValid = true;
                adapter.notifyDataSetChanged();
                break;
            default:
                J0_2 popup = (J0_2) this.target;
                // The popup is refreshed only while z reports it showing.
                if (popup.z.isShowing()) {
                    popup.j();
                }
                break;
        }
    }

    @Override // android.database.DataSetObserver
    public final void onInvalidated() {
        // Invalidation marks adapter data unusable, so getCount returns 0. A popup is dismissed
        // instead.
        switch (this.kind) {
            case 0:
                f1_2 adapter = (f1_2) this.target;
                adapter.dataValid = false;
                adapter.notifyDataSetInvalidated();
                break;
            default:
                J0_2 popup = (J0_2) this.target;
                popup.dismiss();
                break;
        }
    }
}
