/*
 * A click listener that dismisses its dialog. The branches for mode 0, mode 1 and any other value
 * all do the same thing, so the mode never changes the outcome.
 */
package app.preview;

import android.app.Dialog;
import android.view.View;

public final class DismissClickListener implements View.OnClickListener {
    public final int mode;
    public final Dialog dialog;

    public DismissClickListener(Dialog dialog, int i) {
        this.mode = i;
        this.dialog = dialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                this.dialog.dismiss();
                return;
            case 1:
                this.dialog.dismiss();
                return;
            default:
                this.dialog.dismiss();
                return;
        }
    }
}
