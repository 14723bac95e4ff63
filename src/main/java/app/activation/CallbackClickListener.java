/*
 * Dialog click handler whose behaviour depends on mode: mode 0 runs the stored Kotlin callback,
 * and any other mode sets the stored flag to true.
 */
package app.activation;

import android.content.DialogInterface;

import java.util.concurrent.atomic.AtomicBoolean;
import kotlin.jvm.functions.Function0;

public final class CallbackClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object target;

    public CallbackClickListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override 
    public final void onClick(DialogInterface dialog, int which) {
        // target must match mode: a Function0 for mode 0 and an AtomicBoolean otherwise, or the
        // cast throws ClassCastException when the button is clicked.
        switch (this.mode) {
            case 0:
                ((Function0) this.target).invoke();
                return;
            default:
                ((AtomicBoolean) this.target).set(true);
                return;
        }
    }
}
