package app.activation;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

/**
 * Both arguments are ignored. The button is re-enabled first, then the inviter view is refreshed.
 */
public final class ButtonStateListener implements n1.p_2 {
    public final MaterialButton button;
    public final BillingManager billingManager;
    public final TextView textView;
    public final LinearLayout layout;

    public ButtonStateListener(MaterialButton button, BillingManager billingManager, TextView textView, LinearLayout layout) {
        this.button = button;
        this.billingManager = billingManager;
        this.textView = textView;
        this.layout = layout;
    }

    @Override
    public final Object f(Object obj, Object obj2) {
        this.button.setEnabled(true);
        BillingManager.updateInviterView(this.billingManager, this.textView, this.layout);
        return Z0.j_2.a;
    }
}
