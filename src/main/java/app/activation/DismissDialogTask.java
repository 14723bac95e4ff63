/*
 * Closes the stored AlertDialog, either when run as a Kotlin no-argument function, which returns
 * Unit, or when notified of a restore.
 */
package app.activation;

import androidx.appcompat.app.AlertDialog;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class DismissDialogTask implements Function0, RestoreCallback {
    public final int kind;
    public final AlertDialog dialog;

    @Override
    public final Object invoke() {
        int i = this.kind;
        AlertDialog dialog = this.dialog;
        // Every kind dismisses the dialog, so kind does not change the outcome.
        switch (i) {
            case 0:
                dialog.dismiss();
                break;
            default:
                dialog.dismiss();
                break;
        }
        return Unit.INSTANCE;
    }

    /** As a restore callback (BindDeviceClickListener's restore): the dialog closes once restored. */
    @Override
    public final void onRestored() {
        invoke();
    }

    public DismissDialogTask(AlertDialog dialog, int kind) {
        this.kind = kind;
        this.dialog = dialog;
    }
}
