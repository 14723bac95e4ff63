/*
 * Kotlin two-argument callback that ignores both of its arguments. It turns the stored button back
 * on, asks LicenseManager.updateInviterView to refresh the given text view and layout for the
 * stored manager, and returns Unit.
 */
package app.activation;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ButtonStateListener implements Function2 {
    public final MaterialButton button;
    public final LicenseManager billingManager;
    public final TextView textView;
    public final LinearLayout layout;

    public ButtonStateListener(MaterialButton button, LicenseManager billingManager, TextView textView, LinearLayout layout) {
        this.button = button;
        this.billingManager = billingManager;
        this.textView = textView;
        this.layout = layout;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // The button is enabled before the refresh call, so it stays enabled even if
        // updateInviterView throws.
        this.button.setEnabled(true);
        LicenseManager.updateInviterView(this.billingManager, this.textView, this.layout);
        return Unit.INSTANCE;
    }
}
