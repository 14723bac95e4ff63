/*
 * Dialog dismissal hook with two behaviours chosen by kind. Kind 0 drops the dismissed dialog from
 * the LicenseManager's activeDialogs. Any other kind cancels a coroutine scope and empties a map.
 * owner and target are cast per kind, so a mismatched pair throws ClassCastException.
 */
package app.activation;

import android.app.Dialog;
import android.content.DialogInterface;

import java.util.LinkedHashMap;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object owner;
    public final Object target;

    public DismissListener(Object owner, int kind, Object target) {
        this.kind = kind;
        this.owner = owner;
        this.target = target;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (this.kind) {
            case 0:
                LicenseManager billingManager = (LicenseManager) this.owner;
                Dialog dialog = (Dialog) this.target;
                // Removal keeps activeDialogs from still holding a dialog that has already closed.
                billingManager.activeDialogs.remove(dialog);
                break;
            default:
                // Other kinds pass owner to CoroutineScopeKt.cancel and then empty the map.
                CoroutineScopeKt.cancel((CoroutineScope) this.owner, null);
                ((LinkedHashMap) this.target).clear();
                break;
        }
    }
}
